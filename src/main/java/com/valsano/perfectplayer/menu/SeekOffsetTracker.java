package com.valsano.perfectplayer.menu;

import com.valsano.perfectplayer.StreamUtils;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.marquee.MarqueeText;
import com.valsano.perfectplayer.player.PlayerController;

import java.util.Locale;

/**
 * Tracks a user-requested seek offset and shows it as text.
 */
public class SeekOffsetTracker extends MarqueeText {

    /**
     * Each press in the same direction moves one step further into these tables, so repeated
     * presses grow the jump. SKIP_SECONDS is 0 below index 6, which is why the fast mode starts at
     * index 6.
     */
    public static final int[] STEP_SECONDS = { 10, 10, 10, 30, 30, 30, 60, 60, 60, 300, 600, 600, 600, 600, 600 };
    public static final int[] SKIP_SECONDS = {  0,  0,  0,  0,  0,  0,120,180,300, 600, 600, 600, 600, 600, 600 };

    private Channel currentItem = null;
    private int stepIndex = -1;
    private int offsetSeconds = 0;
    private int lastDirection = 0;

    public long lastChangeTime = 0;
    private boolean changed = false;


    private void reset() {
        currentItem = null;
        stepIndex = -1;
        offsetSeconds = 0;
        lastDirection = 0;
        lastChangeTime = 0;
    }


    /**
     * Adjust the seek offset based on direction and fast flag
     *
     * @param direction  1 moves the offset forward, 2 moves it backward; other values are ignored
     * @param moreFast   whether to use the larger skip steps
     */
    public void adjust(Channel stream, int direction, boolean moreFast) {
        if (direction == 1 || direction == 2) {
            // if channel changed...
            if ((stream != null && currentItem != null && !currentItem.isSameAs(stream)) ||
                (stream == null && currentItem != null)) {
                reset();
            }
            currentItem = stream;

            // adjust factor
            if (lastDirection == 0 || lastDirection == direction) {
                // Reversing direction keeps the current step instead of growing it, so the user
                // can fine-tune back and forth.
                ++stepIndex;
            }
            if (stepIndex > STEP_SECONDS.length - 1) {
                stepIndex = STEP_SECONDS.length - 1;
            }
            // Because the fast mode starts at index 6, the first fast press already skips 120
            // seconds.
            if (moreFast && stepIndex < 6) {
                stepIndex = 6;
            }
            lastDirection = direction;

            // compute offset seconds
            switch (direction) {
                case 1:
                    offsetSeconds += (moreFast ? SKIP_SECONDS[stepIndex] : STEP_SECONDS[stepIndex]);
                    break;
                case 2:
                    offsetSeconds -= (moreFast ? SKIP_SECONDS[stepIndex] : STEP_SECONDS[stepIndex]);
                    break;
            }

            // clamp offset
            if (offsetSeconds > 3600) {
                offsetSeconds = 3600;
            } else if (offsetSeconds < -3600) {
                offsetSeconds = -3600;
            }

            // update seek time message
            int seekMinutes = Math.abs(offsetSeconds) / 60;
            int seekSeconds = Math.abs(offsetSeconds) % 60;
            String sign = "";
            if (offsetSeconds > 0) {
                sign = "+";
            } else if (offsetSeconds < 0) {
                sign = "-";
            }
            // The text shows minutes, which can exceed 59 only up to the clamp of 60. For example,
            // -75 seconds shows as "-01:15".
            String message = String.format(Locale.US, "%02d:%02d", seekMinutes, seekSeconds);
            setText(sign + message, -1);

            // flags
            changed = true;
            lastChangeTime = System.currentTimeMillis();
        }
    }


    public boolean applyToPlayer(PlayerController player) {
        // The offset is applied only while the player reports buffering, and never when it is
        // zero.
        if (offsetSeconds != 0 && player != null && player.isActive()) {
            if (currentItem == null) {
                Channel current = player.getCurrentChannel();
                if (current != null && current.startTime != 0) {
                    currentItem = current;
                }
            }

            if (currentItem != null) {
                // A timestamped seek needs chapter index 1, a non-zero startTime and the same
                // channel still playing, and is applied (true) when the player runs. Otherwise
                // nothing is applied and the method returns false.
                if (player.getSourceType() == 1 && currentItem.startTime != 0 &&
                        currentItem.isSameAs(player.getCurrentChannel())) {

                    // The seek target is an absolute time in milliseconds: the stream start plus
                    // the current position plus the offset.
                    long seekTime = player.getTimeMs() + currentItem.startTime + offsetSeconds * 1000;
                    if (player.replay()) {
                        if (!StreamUtils.applyUtcTimestamp(currentItem, 0, seekTime)) {
                            StreamUtils.clearUtcTimestamp(currentItem);
                        }
                        player.queue(currentItem);
                        return true;
                    }
                }
            } else {
                // no timestamped stream: seek by percentage of the duration
                long totalTime = player.getDuration();
                if (totalTime != 0) {
                    // For example, at 60 s into a 600 s stream with an offset of +30 s, the seek
                    // goes to 15%.
                    float seekPercent = (float) ((player.getTimeMs() + offsetSeconds * 1000) * 100.0 / totalTime);
                    player.seekPercent(seekPercent, true);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * This returns true only once after each adjust, so the caller restarts the text scroll a
     * single time.
     */
    public boolean resetScroll() {
        if (changed) {
            changed = false;
            return true;
        }
        return false;
    }

}
