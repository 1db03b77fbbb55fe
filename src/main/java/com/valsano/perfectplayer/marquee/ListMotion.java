package com.valsano.perfectplayer.marquee;

/**
 * Moves a list's selection row by row on its own, in the direction of the last drag (forward
 * until a drag says otherwise), a step each interval while the list is drawn. wrap lets it go
 * round past the ends.
 */
public class ListMotion {
    private final BaseList list;
    private boolean forward = true;
    private boolean wrap = false;
    private int steps = 0;
    private int interval = 0;
    private long lastStep = 0;

    ListMotion(BaseList list) {
        this.list = list;
    }

    void setDirection(boolean forward) {
        this.forward = forward;
    }

    private void start(int steps, int interval, boolean wrap) {
        this.steps = steps;
        this.interval = interval;
        this.wrap = wrap;
        // With lastStep at 0 the first step is due on the very next advance.
        lastStep = 0;
    }

    /**
     * Stops after at most steps more rows (0: at once).
     */
    public void stop(int steps) {
        // This can only shorten the run, never lengthen it, and a negative count means stop now.
        this.steps = Math.min(this.steps, Math.max(0, steps));
    }

    /**
     * Three pages, fast.
     */
    public void fling(boolean wrap) {
        // Steps scale with the visible rows. With 10 visible, a fling is 30 steps at 30 ms, about
        // 0.9 s.
        start(3 * list.visibleCount(), 30, wrap);
    }

    public void scrollFast(int pages, boolean wrap) {
        start(pages * list.visibleCount(), 80, wrap);
    }

    public void scrollSlow(int pages, boolean wrap) {
        start(pages * list.visibleCount(), 200, wrap);
    }

    /**
     * Takes the step that is due, if any; the list calls it each frame.
     */
    void advance() {
        long now = System.currentTimeMillis();
        // interval is in milliseconds. At most one step is taken per call, so slow frames slow the
        // motion.
        if (steps <= 0 || now - lastStep < interval) {
            return;
        }
        lastStep = now;
        steps--;
        int before = list.getSelectedIndex();
        if (forward) {
            if (wrap) {
                list.selectNextCyclic();
            } else {
                list.selectNext();
            }
        } else if (wrap) {
            list.selectPreviousCyclic();
        } else {
            list.selectPrevious();
        }
        // At an end without wrapping there is nowhere left to go.
        if (list.getSelectedIndex() == before) {
            steps = 0;
        }
    }
}
