package com.syrovio.color.paint.by.number.coloringbook.model;

/**
 * One user action for the remote log: what was done (type), on which page, from which screen and
 * list position.
 */
public class BaseRemoteLog {
    public String type;
    public String id;
    public String from;
    /**
     * The item's place in the list on the screen named by from.
     */
    public int position;

    public BaseRemoteLog(String type, String id, String from, int position) {
        this.type = type;
        this.id = id;
        this.from = from;
        this.position = position;
    }
}
