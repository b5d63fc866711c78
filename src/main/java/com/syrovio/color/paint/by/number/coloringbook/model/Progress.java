package com.syrovio.color.paint.by.number.coloringbook.model;

/**
 * One color number of a page as the number panel shows it: its color, how many areas it has and
 * how many of them are filled. Ordered by number.
 */
public class Progress implements Comparable<Progress> {
    private int number;
    private int color;
    private int total;
    private int done;

    public Progress(int number, int color, int total) {
        this.number = number;
        this.color = color;
        this.total = total;
    }

    public int getNumber() {
        return number;
    }

    public int getColor() {
        return color;
    }

    /**
     * Count of filled areas.
     */
    public void setDone(int done) {
        this.done = done;
    }

    public boolean isDone() {
        // A count above total still counts as done.
        return done >= total;
    }

    /**
     * Filled share in 0..1.
     */
    public float getPercent() {
        // A number with no areas shows as full. done is capped, so 5 of 4 gives 1 and 3 of 4 gives
        // 0.75.
        return total <= 0 ? 1f : Math.min(1f, (float) done / total);
    }

    @Override
    public int compareTo(Progress other) {
        return Integer.compare(number, other.number);
    }
}
