package com.syrovio.color.paint.by.number.coloringbook.model;

/**
 * One entry of the old task file format: the index of a filled area.
 */
public class FillTask {
    /**
     * An index into the page's areas, unlike the area names later files store.
     */
    public int areaIndex;
}
