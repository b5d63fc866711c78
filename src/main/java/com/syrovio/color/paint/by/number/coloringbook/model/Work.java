package com.syrovio.color.paint.by.number.coloringbook.model;

/**
 * The user's coloring of one page: how far it is (0-100) and when it was last saved. A work is
 * keyed by its page's id, which also names its task file and picture.
 */
public class Work {
    private String workId;
    private int progress;
    private long lastModified;

    /**
     * Stores the values as given; progress is not clamped here, unlike in
     * RoundProgressView.setProgress.
     */
    public Work(String workId, int progress, long lastModified) {
        this.workId = workId;
        this.progress = progress;
        this.lastModified = lastModified;
    }

    public String getWorkId() {
        return workId;
    }

    /**
     * Returns the same stored id as getWorkId.
     */
    public String getRawId() {
        return workId;
    }

    public int getProgress() {
        return progress;
    }

    public long getLastModified() {
        return lastModified;
    }
}
