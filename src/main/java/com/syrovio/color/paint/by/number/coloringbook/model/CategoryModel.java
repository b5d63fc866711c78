package com.syrovio.color.paint.by.number.coloringbook.model;

/**
 * A library tab as categories.json lists it: the tag names its page list, the title is shown.
 */
public class CategoryModel {
    /**
     * With no setters, values stay as categories.json gave them.
     */
    private String tag;
    private String title;

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }
}
