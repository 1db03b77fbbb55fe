/*
 * Renders a text label into a box placed by fractions of the canvas size plus pixel offsets.
 * Single-line mode uses one cached bitmap that is ellipsized or scrolled sideways; multi-line mode
 * word-wraps the text into lines, caches a bitmap per line and scrolls them vertically. Setters
 * only store values and raise the dirty, positionChanged or scrollModeChanged flags, and the
 * layout and rendering happen lazily inside draw or drawClipped, which must be called every frame
 * for scrolling to advance. Multi-line layout can run on an AsyncTask that shares lines,
 * lineBitmaps, textPaint and fontMetrics with drawing, while both modes share the scroll state
 * cleared by resetScroll.
 */
package com.valsano.perfectplayer.marquee;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Draws specified text with scaling and scrolling capabilities (for long texts)
 */
public class MarqueeText {
    /**
     * Fractions of the canvas width or height; each draw computes a pixel bound as canvas size
     * times fraction plus the matching offset, e.g. width 1920, leftFrac 0.1 and leftOffset 8 give
     * left 200.
     */
    private float leftFrac = 0.0f;
    private float widthFrac = 0.0f;
    private float topFrac = 0.0f;
    private float heightFrac = 0.0f;
    /**
     * Pixel offsets added to the fractional bounds; setOffsets changes them without raising any
     * flag.
     */
    private float leftOffset = 0f;
    private float widthOffset = 0f;
    private float topOffset = 0f;
    private float heightOffset = 0f;
    private int textColor = 0;
    private String text = null;
    private boolean bold = false;
    private boolean scrolling = false;
    /**
     * Pause lengths in milliseconds, compared with differences of System.currentTimeMillis at the
     * start and end of each scroll cycle.
     */
    private int startDelay = -1;
    private int endDelay = -1;
    /**
     * Single-line: horizontal shift in bitmap pixels, negative when aligning short text;
     * multi-line: vertical shift in unscaled font pixels. Exactly 0 means waiting out startDelay,
     * which is why a cycle leaves that state by setting 0.1.
     */
    private float scrollOffset = 0.0f;
    /**
     * Timestamps of the last scroll step and of the start and end pauses; 0 means not set.
     */
    private long lastScrollTime = 0;
    private long pauseStartTime = 0;
    private long pauseEndTime = 0;
    /**
     * Single-line render of lastDrawnText at font size; drawing scales it to the box.
     */
    private Bitmap bitmap = null;
    // 0 = left, 1 = centered, 2 = right
    private int gravity = 0;
    /**
     * String actually rendered into bitmap, possibly an ellipsized prefix; null makes
     * renderSingleLine measure from scratch.
     */
    private String lastDrawnText = null;
    private boolean ellipsized = false;
    private float left = 0.0f;
    private float top = 0.0f;
    private float width = 0.0f;
    private float height = 0.0f;
    private RectF bounds = new RectF();
    private RectF clipRect = null;
    /**
     * Time of the last re-ellipsize caused only by a position change while not scrolling; limits
     * such re-renders to one per 3000 ms.
     */
    private long lastInvalidateTime = 0;
    /**
     * Single-line only: scrolling was switched, so the width limit for ellipsizing changes.
     */
    private boolean scrollModeChanged = false;
    /**
     * The box width changed in single-line mode; only the ellipsis needs recomputing, not a full
     * re-render.
     */
    private boolean positionChanged = false;
    /**
     * Forces a full re-layout and re-render on the next draw.
     */
    private boolean dirty = false;
    /**
     * Canvas size seen at the last draw, used to detect size changes.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
    /**
     * Values below 1 override the fade computed at the end of a scroll cycle.
     */
    private float alpha = 1.0f;
    /**
     * Height of one line as a fraction of canvas height; multi-line mode draws nothing while it is
     * 0.
     */
    private float lineSpacing = 0.0f;
    /**
     * Longest line in characters plus one; the multi-line scroll speed divides by it.
     */
    private int maxLineLength = 0;
    private int lineCount = 0;
    private boolean shadow = false;
    /**
     * Wrapped lines, with per-line flags telling whether a line starts inside an open brace span,
     * and per-line bitmaps of the same length, null for lines not rendered.
     */
    private ArrayList<String> lines = null;
    private boolean[] lineHighlight = null;
    private Bitmap[] lineBitmaps = null;
    /**
     * Non-null while an asynchronous layout is pending; release cancels it instead of touching
     * lineBitmaps.
     */
    private LayoutTask layoutTask = null;
    /**
     * Multi-line drawing happens only when true.
     */
    private boolean layoutReady = false;
    private boolean async = false;
    // 1 = single line, 2 = multi line
    private int mode = 1;
    /**
     * bitmapPaint blits cached bitmaps with filtering and alpha; textPaint is configured by
     * layoutText and used by renderLines.
     */
    private Paint bitmapPaint = new Paint();
    private Paint textPaint = new Paint();
    /**
     * Metrics of textPaint at the layout text size; fontHeight is the unscaled height of one line,
     * the unit of multi-line scrolling.
     */
    Paint.FontMetrics fontMetrics = null;
    float fontHeight = 0;
    /**
     * When set, text is split only at newline characters, not wrapped, and braces are drawn
     * literally instead of toggling the highlight.
     */
    private boolean mirrored = false;

    /**
     * Runs layoutText and then renderLines off the UI thread, using the values captured at
     * construction, and publishes the result through layoutReady.
     */
    private class LayoutTask extends AsyncTask<Void, Void, Boolean> {
        private String text = null;
        private int color = 0;
        private boolean bold = false;
        private float lineHeight = 0;
        private boolean shadow = false;
        private int gravity = 0;
        private boolean mirrored = false;
        private int canvasHeight = 0;
        private float boxWidth = 0;
        private float boxHeight = 0;
        private float textSize = 0;

        public LayoutTask(String text, int color, boolean bold, float lineHeight,
                          boolean shadow, int gravity, boolean mirrored, int canvasHeight,
                          float boxWidth, float boxHeight, float textSize) {
            this.text = text;
            this.color = color;
            this.bold = bold;
            this.lineHeight = lineHeight;
            this.shadow = shadow;
            this.gravity = gravity;
            this.mirrored = mirrored;
            this.canvasHeight = canvasHeight;
            this.boxWidth = boxWidth;
            this.boxHeight = boxHeight;
            this.textSize = textSize;
        }

        /**
         * Returns false when layoutText reports cancellation; otherwise resets the scroll, asks
         * computeScroll only for the visible height so no timers move, and pre-renders the lines
         * inside that first window.
         */
        protected Boolean doLayout(Void... params) {
            Boolean result;

            if (!layoutText(text, bold, lineHeight, mirrored, canvasHeight, boxWidth, textSize, this)) {
                result = false;
            } else {
                resetScroll();

                float[] scroll = computeScroll(lineHeight, canvasHeight, boxHeight, true);
                float viewHeight = scroll[0];
                result = renderLines(color, shadow, gravity, mirrored, viewHeight, this);
            }

            return result;
        }

        /**
         * Called on the UI thread after a finished run; only a true result marks the layout ready,
         * and clearing layoutTask lets the next dirty draw start a new task.
         */
        protected void onLayoutDone(Boolean result) {
            if (isCancelled()) {
                cleanup(result);
            }

            if (result) {
                layoutReady = true;
            }

            layoutTask = null;
        }

        /**
         * layoutTask must be null before release, otherwise release would only cancel again; with
         * it cleared, release recycles the partly built line bitmaps and sets dirty so a later
         * draw lays out anew.
         */
        protected void cleanup(Boolean result) {
            layoutTask = null;
            release();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return doLayout(params);
        }

        @Override
        protected void onCancelled(Boolean result) {
            cleanup(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLayoutDone(result);
        }

        /**
         * Runs on the calling thread before the background work; clearing dirty stops the next
         * frame from cancelling this task, and clearing layoutReady keeps stale lines from being
         * drawn.
         */
        @Override
        protected void onPreExecute() {
            layoutReady = false;
            dirty = false;
        }
    }

    /**
     * Text stays null, so drawing does nothing until setText is called.
     */
    public MarqueeText() {}

	/**
	 * Constructs a new static label
	 *
	 * @param text to draw
	 * @param color text color
	 */

	public MarqueeText(final String text, final int color) {
		this.setText(text, color);
	}

	/**
	 * Constructs a new static label
	 *
	 * @param text to draw
	 * @param color text color
	 * @param bold bold font style
	 */
	public MarqueeText(final String text, final int color, final boolean bold) {
		this.setTextWithBold(text, color, bold);
	}

    /**
     * When only the position changed while scrolling, nothing is rebuilt because the bitmap is not
     * limited to the box width. When only the position changed while static, the ellipsis is
     * recomputed at most every 3000 ms; an early return leaves positionChanged set, so later
     * frames retry. Otherwise the text is measured at the box height and the bitmap rebuilt if the
     * chosen string changed.
     */
    private void renderSingleLine(float bitmapHeight, int maxBmWidth) {
        if (!dirty && !scrollModeChanged && scrolling && positionChanged) {
            positionChanged = false;
        } else {
            if (!dirty && !scrollModeChanged && !scrolling && positionChanged) {
                // Example: lastInvalidateTime 10000 and now 12000 give 13000 > 12000, so the
                // re-render waits.
                if (lastInvalidateTime != 0 && (lastInvalidateTime + 3000) > System.currentTimeMillis()) {
                    return;
                }

                lastInvalidateTime = System.currentTimeMillis();
            }

            // An empty box renders nothing and leaves the flags set.
            if (width > 0 && height > 0) {
                Paint paint = new Paint();
                int fullTextLength = 0;
                paint.setAntiAlias(true);
                paint.setColor(this.textColor);
                paint.setTypeface(Typeface.create(paint.getTypeface(), (this.bold ? Typeface.BOLD : Typeface.NORMAL)));
                // The text size is the box height in pixels, so the bitmap is roughly
                // screen-sized; its height is the font's top-to-bottom extent.
                paint.setTextSize(bitmapHeight);
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                float textHeight = fontMetrics.bottom - fontMetrics.top;

                if (!scrolling) {
                    // Static text must fit the box width converted to bitmap pixels, e.g. box
                    // 400x40 and textHeight 46 give round(400*46/40) = 460. While scrolling the
                    // limit stays at the canvas's maximum bitmap width so the whole text can
                    // scroll.
                    int newMb = Math.round(width * textHeight / height);

                    if (newMb < maxBmWidth) {
                        maxBmWidth = newMb;
                    }
                }

                // The previous string is kept if it still fits and is either the full text or an
                // ellipsized prefix that would overflow with one more character, so most redraws
                // skip the search below.
                String textToDraw = lastDrawnText;
                boolean wasCurrectAssumption = false;
                ellipsized = false;

                if (textToDraw != null) {
                    fullTextLength = Math.round(paint.measureText(textToDraw));

                    if (fullTextLength <= maxBmWidth || "\u2026".equals(textToDraw)) {
                        if (this.text.equals(textToDraw)) {
                            wasCurrectAssumption = true;
                        } else if (textToDraw.length() >= 1 && Math.round(
                                paint.measureText(textToDraw.substring(0, textToDraw.length() - 1) + this.text.charAt(textToDraw.length() - 1) + "\u2026"))
                                >= maxBmWidth) {
                            wasCurrectAssumption = true;
                            ellipsized = true;
                        }
                    }
                }

                if (!wasCurrectAssumption) {
                    textToDraw = this.text;
                    fullTextLength = Math.round(paint.measureText(textToDraw));

                    // Searches the longest prefix that fits with an ellipsis appended; if even the
                    // ellipsis alone does not fit, it is drawn by itself.
                    if (fullTextLength > maxBmWidth) {
                        ellipsized = true;
                        textToDraw = "\u2026";
                        float midWidth = paint.measureText("\u2026");

                        if (midWidth < maxBmWidth) {
                            // Bounds of the search: index 0 with just the ellipsis, and all but
                            // the last character plus the ellipsis.
                            int lowIndex = 0;
                            int highIndex = this.text.length() - 1;
                            int midIndex = 0;
                            float lowWidth = midWidth;
                            float highWidth = 0;

                            textToDraw = this.text.substring(0, highIndex) + "\u2026";
                            highWidth = paint.measureText(textToDraw);

                            // interpolate the cut position until the ellipsized text fits
                            while (highWidth > lowWidth) {
                                // Interpolates the cut by width instead of halving, e.g. highIndex
                                // 99, lowWidth 10, highWidth 1000, maxBmWidth 300 give
                                // round(99*290/990) = 29.
                                midIndex = Math.round(lowIndex + (highIndex - lowIndex) * (maxBmWidth - lowWidth)
                                        / (highWidth - lowWidth));
                                textToDraw = this.text.substring(0, midIndex) + "\u2026";
                                midWidth = paint.measureText(textToDraw);

                                // Once the guess hits a bound no progress is possible; one
                                // character is dropped if the result still overflows.
                                if (midIndex == lowIndex || midIndex == highIndex) {
                                    if (midWidth > maxBmWidth && midIndex > 0) {
                                        textToDraw = this.text.substring(0, midIndex - 1) + "\u2026";
                                        midWidth = paint.measureText(textToDraw);
                                    }

                                    break;
                                }

                                if (midWidth == maxBmWidth) {
                                    break;
                                }

                                if (midWidth < maxBmWidth) {
                                    lowIndex = midIndex;
                                    lowWidth = midWidth;
                                } else {
                                    highIndex = midIndex;
                                    highWidth = midWidth;
                                }
                            }
                        }
                        // The bitmap width becomes the width of the chosen string.
                        fullTextLength = Math.round(midWidth);
                    }
                }

                // release also sets dirty, which is cleared again below after the new bitmap
                // exists.
                if (dirty || !textToDraw.equals(lastDrawnText)) {
                    lastDrawnText = textToDraw;
                    release();
                    // The shadow is offset by 4.5% of the text height, e.g. 2 pixels for a
                    // 46-pixel text; only the bitmap width grows to make room.
                    float shadowOffset = shadow ? (0.045f * textHeight) : 0;

                    if (shadow) {
                        fullTextLength += Math.round(shadowOffset);
                    }

                    bitmap = Bitmap.createBitmap(fullTextLength, Math.round(textHeight), Bitmap.Config.ARGB_8888);
                    Canvas bmCanvas = new Canvas(bitmap);

                    if (shadow) {
                        int savedColor = paint.getColor();
                        paint.setColor(ThemeResources.shadowColor);
                        bmCanvas.drawText(textToDraw, shadowOffset, -paint.getFontMetrics().top + shadowOffset, paint);
                        paint.setColor(savedColor);
                    }

                    // Drawing at y = -top puts the font's top on the bitmap's first row.
                    bmCanvas.drawText(textToDraw, 0, -paint.getFontMetrics().top, paint);
                }

                // New content starts from the beginning with the full start delay.
                resetScroll();
                dirty = false;
                scrollModeChanged = false;
                positionChanged = false;
            }
        }
    }

    private boolean renderLines(int color, boolean shadow, int gravity, boolean mirrored, float viewHeight, LayoutTask task) {
        if (lines == null) {
            return false;
        }

        if (lineBitmaps == null) {
            lineBitmaps = new Bitmap[lineCount];
        }

        for (int index = 0; index < lineCount; index++) {
            if (task != null && task.isCancelled()) {
                return false;
            }

            float lineBottom = (index + 1) * fontHeight;
            float lineTop = index * fontHeight;

            if (!((lineBottom < scrollOffset) || (lineTop > (scrollOffset + viewHeight)))) {
                // Null or blank lines get no bitmap and are skipped when drawing.
                if ((lineBitmaps[index] == null) && (lines.get(index) != null) && (lines.get(index).trim().length() > 0)) {
                    String currentLineText = lines.get(index);
                    // Braces are markup outside mirrored mode, so they are left out of the width.
                    float fullTextWidth = textPaint.measureText(mirrored ? currentLineText : currentLineText.replaceAll("[{}]", ""));

                    if ((fullTextWidth <= 0) || (fontHeight <= 0)) {
                        continue;
                    }

                    lineBitmaps[index] = Bitmap.createBitmap(Math.round(fullTextWidth), Math.round(fontHeight), Bitmap.Config.ARGB_8888);
                    // A line continuing a span opened by '{' on an earlier line starts in the
                    // highlight color.
                    textPaint.setColor(lineHighlight[index] ? ThemeResources.highlightColor : color);

                    float partialWidth = 0;
                    float yStart = -fontMetrics.top;
                    float shadowOffset = fontHeight * 0.045f;

                    Canvas bmCanvas = new Canvas(lineBitmaps[index]);

                    // Mirrored lines are drawn in one call at x 0 in both directions, since in RTL
                    // the position is fullTextWidth minus fullTextWidth.
                    if (mirrored) {
                        if (OsdView.isRtlLayout) {
                            partialWidth += textPaint.measureText(currentLineText);
                        }

                        if (shadow) {
                            int savedColor = textPaint.getColor();
                            textPaint.setColor(ThemeResources.shadowColor);
                            bmCanvas.drawText(currentLineText, (OsdView.isRtlLayout ? (fullTextWidth - partialWidth) : partialWidth) + shadowOffset, shadowOffset + yStart, textPaint);
                            textPaint.setColor(savedColor);
                        }

                        bmCanvas.drawText(currentLineText, (OsdView.isRtlLayout ? (fullTextWidth - partialWidth) : partialWidth), yStart, textPaint);
                    } else {
                        // Splits the line at braces and draws each chunk in the current color; '{'
                        // then switches to highlight and '}' back to the base color. In RTL chunks
                        // are placed from the right edge, e.g. chunks of width 20 and 30 in a
                        // 50-wide line land at 30 and 0 instead of 0 and 20.
                        StringBuilder buffer = new StringBuilder();

                        for (int cIndex = 0; cIndex < currentLineText.length(); cIndex++) {
                            char currentChar = currentLineText.charAt(cIndex);

                            // The last character flushes the buffer, being appended first unless
                            // it is a brace.
                            if (currentChar == '{' || currentChar == '}' || cIndex == (currentLineText.length() - 1)) {
                                if ((currentChar != '{') && (currentChar != '}') && (cIndex == (currentLineText.length() - 1))) {
                                    buffer.append(currentChar);
                                }

                                if (buffer.length() > 0) {
                                    String chunk = buffer.toString();
                                    if (OsdView.isRtlLayout) {
                                        partialWidth += textPaint.measureText(chunk);
                                    }

                                    if (shadow) {
                                        int savedColor = textPaint.getColor();
                                        textPaint.setColor(ThemeResources.shadowColor);
                                        bmCanvas.drawText(chunk, (OsdView.isRtlLayout ? (fullTextWidth - partialWidth) : partialWidth) + shadowOffset, yStart + shadowOffset, textPaint);
                                        textPaint.setColor(savedColor);
                                    }

                                    bmCanvas.drawText(chunk, (OsdView.isRtlLayout ? (fullTextWidth - partialWidth) : partialWidth), yStart, textPaint);

                                    if (!OsdView.isRtlLayout) {
                                        partialWidth += textPaint.measureText(chunk);
                                    }
                                    buffer.setLength(0);
                                }

                                if (currentChar == '{') {
                                    textPaint.setColor(ThemeResources.highlightColor);
                                } else if (currentChar == '}') {
                                    textPaint.setColor(color);
                                }
                            } else {
                                buffer.append(currentChar);
                            }
                        }
                    }
                }
            } else if (lineBitmaps[index] != null) {
                lineBitmaps[index].recycle();
                lineBitmaps[index] = null;
            }
        }

        return true;
    }

    /**
     * Sets textPaint to the layout size and style, then splits the text into lines. scaleFactor
     * converts font pixels to screen pixels, e.g. canvasHeight 1080, lineHeight 0.05 and
     * fontHeight 60 give 0.9, so wrapping compares the scaled line width with boxWidth. Returns
     * false only when the task was cancelled.
     */
    private boolean layoutText(String text, boolean bold, float lineHeight, boolean mirrored, int canvasHeight, float boxWidth, float textSize, LayoutTask task) {
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), (bold ? Typeface.BOLD : Typeface.NORMAL)));
        textPaint.setTextSize(textSize);
        fontMetrics = textPaint.getFontMetrics();
        fontHeight = fontMetrics.bottom - fontMetrics.top;

        float scaleFactor = (canvasHeight * lineHeight) / fontHeight;

        if (!mirrored) {
            // Literal backslash-n pairs become newlines, and a space before each newline makes the
            // tokenizer attach it to the start of the next word, which marks a forced break.
            StringTokenizer toker = new StringTokenizer(text.replaceAll("\\\\n", "\n").replaceAll("\n", " \n").trim(), " ");
            lines = new ArrayList<String>();
            float maxWidth = 0;
            String word = null;
            String carry = null;
            boolean addWord = false;
            String line = "";

            while (toker.hasMoreTokens() || (word != null)) {
                if (task != null && task.isCancelled()) {
                    return false;
                }

                if (word == null) {
                    word = toker.nextToken();

                    if (word != null && word.contains("\n")) {
                        addWord = true;
                    }

                    if (word != null) {
                        word = word.trim();
                    }
                }

                // Each pass tries the word on the current line; if it fits, carry remembers the
                // line. On overflow or forced break, carry is emitted and the word retried on a
                // fresh line, or, with no carry, the word alone becomes a line. Example: "the
                // quick" at 250 fits a 300 box, "the quick brown" at 380 does not, so "the quick"
                // is emitted and "brown" starts the next line.
                line = line + (line.length() == 0 ? "" : " ") + word;
                float fullTextWidth = textPaint.measureText(line.replaceAll("[{}]", ""));
                maxWidth = (fullTextWidth > maxWidth) ? fullTextWidth : maxWidth;

                if (!(boxWidth <= (fullTextWidth * scaleFactor)) && !addWord) {
                    word = null;
                    carry = line;
                } else {
                    line = "";

                    if (carry == null) {
                        lines.add(word);
                        word = null;
                    } else {
                        lines.add(carry);
                        carry = null;
                    }
                }

                addWord = false;
            }

            // The last accepted line is still pending after the loop.
            if (line.length() > 0) {
                lines.add(line);
            }

            lineCount = lines.size();
            lineHighlight = new boolean[lineCount];
            boolean wasLastHighlightLine = false;
            String theLine = null;
            boolean stopLoop = false;

            // A line starts highlighted if the last brace in the preceding lines was '{'; lines
            // without braces pass the state on, e.g. "{a", "b", "c}" give false, true, true.
            for (int index = 0; index < lineCount; index++) {
                lineHighlight[index] = wasLastHighlightLine;
                theLine = lines.get(index);
                stopLoop = false;

                if (theLine != null) {
                    // the last brace of the line decides whether the next line starts highlighted
                    for (int cIndex = theLine.length() - 1; cIndex >= 0; cIndex--) {
                        if (theLine.charAt(cIndex) == '}') {
                            wasLastHighlightLine = false;
                            stopLoop = true;
                        } else if (theLine.charAt(cIndex) == '{') {
                            wasLastHighlightLine = true;
                            stopLoop = true;
                        }

                        if (stopLoop) {
                            stopLoop = false;
                            break;
                        }
                    }
                }
            }

            // Callers release older bitmaps before layout, so a fresh array replaces them.
            lineBitmaps = new Bitmap[lineCount];
            maxLineLength = 0;
            for (int index = 0; index < lineCount; index++) {
                int braceLessLength = lines.get(index).replaceAll("[{}]", "").length();
                maxLineLength = (braceLessLength > maxLineLength) ? braceLessLength : maxLineLength;
            }

            // The added one keeps the scroll-speed divisor above zero even when every line is
            // empty.
            maxLineLength += 1;
        } else {
            // StringTokenizer drops empty tokens, so blank lines vanish in mirrored mode; no
            // highlighting applies.
            StringTokenizer toker = new StringTokenizer(text, "\n");
            lines = new ArrayList<String>();
            maxLineLength = 1;
            String line;

            while (toker.hasMoreTokens()) {
                line = toker.nextToken();
                lines.add(line);
                maxLineLength = ((line != null) && (line.length() > maxLineLength)) ? line.length() : maxLineLength;
            }

            lineCount = lines.size();
            lineHighlight = new boolean[lineCount];
            for (int i = 0; i < lineHighlight.length; i++) {
                lineHighlight[i] = false;
            }
            lineBitmaps = new Bitmap[lineCount];
        }

        return true;
    }

    /**
     * Returns visible height in font pixels, scale from font to screen pixels, and fade alpha. The
     * scale reduces to lineHeight*canvasHeight/fontHeight, the factor layoutText used, e.g. 54/60
     * = 0.9; boxHeight 270 then shows 300 font pixels, five lines. With onlyForHeight no scroll
     * state changes.
     */
    private float[] computeScroll(float lineHeight, int canvasHeight, float boxHeight, boolean onlyForHeight) {
        float[] result = new float[3];
        // screenTextHeight is the total text height on screen; fontTextHeight is the same height
        // in unscaled font pixels. Their ratio is the draw scale.
        float screenTextHeight = lineCount * lineHeight * canvasHeight;
        // Using 1 before any layout avoids dividing by zero.
        float fontTextHeight = (fontHeight == 0 || (lines == null) || (lines.size() == 0)) ? 1 : fontHeight * (lines.size());
        float scaleFactor = screenTextHeight / fontTextHeight;
        float viewHeight = boxHeight / scaleFactor;
        float alphaValue = 1.0f;

        if (!onlyForHeight) {
            // Text that fits the box never scrolls.
            if (boxHeight >= screenTextHeight) {
                scrollOffset = 0;
            } else if (scrolling) {
                long currentTime = System.currentTimeMillis();

                // Each cycle waits startDelay at offset 0, steps to 0.1, advances with time,
                // clamps at the end and holds endDelay, then jumps back to 0.
                if (scrollOffset == 0) {
                    lastScrollTime = 0;

                    if (pauseStartTime == 0) {
                        pauseStartTime = currentTime;
                    }

                    if (currentTime - pauseStartTime > startDelay) {
                        pauseStartTime = 0;
                        scrollOffset = 0.1f;
                    }
                } else if (pauseEndTime > 0 || (scrollOffset + viewHeight >= fontTextHeight)) {
                    if (pauseEndTime == 0) {
                        pauseEndTime = currentTime;
                    }

                    if (currentTime - pauseEndTime > endDelay) {
                        pauseEndTime = 0;
                        scrollOffset = 0.0f;
                    }

                    if (alpha == 1 && (currentTime - pauseEndTime > (endDelay - 500))) {
                        // Fades out over the last 500 ms of the end pause, e.g. endDelay 2000:
                        // elapsed 1600 gives 0.8, elapsed 1900 gives 0.2, later values clamp to 0.
                        alphaValue = -(float) (currentTime - pauseEndTime - endDelay) / 500;

                        if (alphaValue < 0) {
                            alphaValue = 0;
                        } else if (alphaValue > 1) {
                            alphaValue = 1;
                        }
                    }
                } else {
                    if (lastScrollTime == 0) {
                        scrollOffset = (float) (scrollOffset + 0.1);
                    } else {
                        // Speed per elapsed millisecond is screen line height over maxLineLength
                        // over 35, e.g. 54/41/35 is about 0.038, so longer lines scroll slower.
                        scrollOffset += canvasHeight * lineHeight / maxLineLength / 35.0f * (currentTime - lastScrollTime);
                    }

                    // Clamping leaves the last line at the bottom of the box and starts the end
                    // pause.
                    if (scrollOffset + viewHeight > fontTextHeight) {
                        pauseEndTime = currentTime;
                        scrollOffset = fontTextHeight - viewHeight;
                    }

                    lastScrollTime = currentTime;
                }
            } else {
                scrollOffset = 0;
            }
        }

        result[0] = viewHeight;
        result[1] = scaleFactor;
        result[2] = alphaValue;

        return result;
    }

    /**
     * A height change forces a full re-render because the text size follows the box height.
     * Returns the drawn width in screen pixels, or 0 when nothing is drawn.
     */
    private float drawSingleLine(Canvas canvas, RectF clipRect) { //with reset, resize and draw
        float maxWidth = 0;

        if (text != null && text.length() != 0) {
            if (canvas.getHeight() != lastHeight) {
                lastHeight = canvas.getHeight();
                dirty = true;
            }
            // As in setBounds, a new width only asks for a new ellipsis.
            if (canvas.getWidth() != lastWidth) {
                lastWidth = canvas.getWidth();
                positionChanged = true;
            }

            //init bounds
            left = canvas.getWidth()  * leftFrac + leftOffset;
            top = canvas.getHeight() * topFrac + topOffset;
            width = canvas.getWidth() * widthFrac + widthOffset;
            height = canvas.getHeight() * heightFrac + heightOffset;
            // bounds also clips the drawing below.
            bounds.set(left, top, left + width, top + height);

            if (dirty || scrollModeChanged || positionChanged) {
                // The canvas's maximum bitmap width caps the bitmap when scrolling.
                renderSingleLine(height, canvas.getMaximumBitmapWidth());
            }

            if (bitmap != null) {
                // scale maps bitmap to screen pixels and longScrollLength is the box width in
                // bitmap pixels, e.g. height 40, bitmap height 46 and width 400 give scale 0.87
                // and 460.
                float scale = height / bitmap.getHeight();
                float longScrollLength = width / scale;
                float alphaValue = 1.0f;
                float adjustForRtl = 0;

                // Text that fits uses a negative offset to align it: ellipsized text only moves
                // right in RTL, otherwise gravity applies, e.g. a 300-wide bitmap in 460 centered
                // gets -80.
                if (longScrollLength >= bitmap.getWidth()) {
                    scrollOffset = 0;

                    if (ellipsized) {
                        if (OsdView.isRtlLayout) {
                            scrollOffset = - ( longScrollLength - bitmap.getWidth() );
                        }
                    } else if (gravity == 2) { // right
                        scrollOffset = -(longScrollLength - bitmap.getWidth());
                    } else if (gravity == 1) { // centered
                        scrollOffset = -(longScrollLength - bitmap.getWidth()) / 2;
                    }
                } else {
                    // Same cycle as computeScroll but horizontal, at 0.003 times the bitmap height
                    // per millisecond, e.g. 0.138 bitmap pixels per millisecond for a 46-pixel
                    // bitmap.
                    if (scrolling) {
                        long currentTime = System.currentTimeMillis();

                        if (scrollOffset == 0) {
                            lastScrollTime = 0;

                            if (pauseStartTime == 0) {
                                pauseStartTime = currentTime;
                            }

                            if (currentTime - pauseStartTime > startDelay) {
                                pauseStartTime = 0;
                                scrollOffset = 0.1f;
                            }
                        } else if (pauseEndTime > 0 || (scrollOffset + longScrollLength >= bitmap.getWidth())) {
                            if (pauseEndTime == 0) {
                                pauseEndTime = currentTime;
                            }

                            if (currentTime - pauseEndTime > endDelay) {
                                pauseEndTime = 0;
                                scrollOffset = 0.0f;
                            }

                            if (alpha == 1 && (currentTime - pauseEndTime > (endDelay - 500))) {
                                alphaValue = -(float) (currentTime - pauseEndTime - endDelay) / 500;

                                if (alphaValue < 0) {
                                    alphaValue = 0;
                                } else if (alphaValue > 1) {
                                    alphaValue = 1;
                                }
                            }
                        } else {
                            if (lastScrollTime == 0) {
                                scrollOffset += 0.1f;
                            } else {
                                scrollOffset = (float) (scrollOffset + bitmap.getHeight() * 0.003 * (currentTime - lastScrollTime));
                            }

                            if (scrollOffset + longScrollLength > bitmap.getWidth()) {
                                pauseEndTime = currentTime;
                                scrollOffset = bitmap.getWidth() - longScrollLength;
                            }

                            lastScrollTime = currentTime;
                        }
                    } else {
                        scrollOffset = 0;
                    }

                    // In RTL the start position shows the right end of the text, and scrolling
                    // uncovers it towards the left.
                    if (OsdView.isRtlLayout) {
                        adjustForRtl = bitmap.getWidth() - longScrollLength;
                    }
                }

                bitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // save and restore keep the caller's clip and transform unchanged.
                canvas.save();

                if (clipRect != null) {
                    canvas.clipRect(clipRect);
                }

                canvas.clipRect(bounds);
                // An explicit alpha below 1 overrides the scroll fade.
                bitmapPaint.setAlpha(Math.round(alpha < 1.0f ? (alpha * 255) : (alphaValue * 255)));

                if (adjustForRtl > 0) {
                    canvas.translate(left - ((adjustForRtl - scrollOffset) * scale), top);
                } else {
                    canvas.translate(left - (scrollOffset * scale), top);
                }

                canvas.scale(scale, scale);
                canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
                canvas.restore();

                //return maxWidth
                maxWidth = bitmap.getWidth() * scale;
            }
        }

        return maxWidth;
    }

    /**
     * Any canvas size change forces a full layout because wrapping depends on the width. Returns
     * the widest rendered line in screen pixels, or 0 when nothing is drawn.
     */
    private float drawMultiLine(Canvas canvas, RectF clipRect) {
        float maxWidth = 0;

        if (this.text != null && this.text.length() != 0 && lineSpacing != 0) {
            if (canvas.getHeight() != lastHeight || canvas.getWidth() != lastWidth) {
                lastHeight = canvas.getHeight();
                lastWidth = canvas.getWidth();
                dirty = true;
            }

            //init bounds
            left = canvas.getWidth() * leftFrac + leftOffset;
            top = canvas.getHeight() * topFrac + topOffset;
            width = canvas.getWidth() * widthFrac + widthOffset;
            height = canvas.getHeight() * heightFrac + heightOffset;

            // If a task is still pending when the text is dirty again, it is cancelled; dirty
            // stays set, and once onCancelled clears layoutTask a later frame starts a task with
            // current values.
            if (dirty) {
                if (async) {
                    if (layoutTask == null) {
                        release();
                        layoutTask = new LayoutTask(text, textColor, bold, lineSpacing, shadow, gravity, mirrored, canvas.getHeight(), width, height, lineSpacing * canvas.getHeight());
                        layoutTask.execute();
                    } else {
                        layoutTask.cancel(true);
                        layoutReady = false;
                    }
                } else {
                    // Only layout happens here; renderLines below creates the visible bitmaps.
                    release();
                    layoutText(text, bold, lineSpacing, mirrored, canvas.getHeight(), width, lineSpacing * canvas.getHeight(), null);
                    resetScroll();
                    dirty = false;
                    layoutReady = true;
                }
            }

            if (layoutReady) {
                // Called every frame, this advances the scroll.
                float[] scroll = computeScroll(lineSpacing, canvas.getHeight(), height, false);
                float viewHeight = scroll[0];
                bitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                canvas.save();
                bounds.set(left, top, left + width, top + height);

                if (clipRect != null) {
                    canvas.clipRect(clipRect);
                }

                canvas.clipRect(bounds);

                // Runs after computeScroll so the bitmaps match the new window.
                renderLines(this.textColor, shadow, this.gravity, mirrored, viewHeight, null);

                bitmapPaint.setAlpha(Math.round(alpha < 1.0f ? (alpha * 255) : (scroll[2] * 255)));

                float scale = scroll[1];
                // Drawing happens in font pixels; dividing a line's screen offset
                // index*lineSpacing*canvasHeight by scale gives index*fontHeight, matching
                // renderLines' window.
                canvas.scale(scale, scale);

                //max bitmap width
                int maxBmWidth = 0;
                float alignShift = 0;

                if (lineBitmaps != null) {
                    for (int index = 0; index < lineBitmaps.length; index++) {
                        if (lineBitmaps[index] != null) {
                            maxBmWidth = (lineBitmaps[index].getWidth() > maxBmWidth) ? (lineBitmaps[index].getWidth()) : maxBmWidth;

                            // Centered lines shift by half the free width, right or RTL lines by
                            // all of it, e.g. 500 units free width and a 300-wide line center at
                            // 100.
                            if (gravity == 1) { // centered
                                alignShift = -((width / scale) - lineBitmaps[index].getWidth()) / 2;
                            } else if (OsdView.isRtlLayout || gravity == 2) { // right
                                alignShift = - ( (width / scale) - lineBitmaps[index].getWidth() );
                            }
                            canvas.drawBitmap(lineBitmaps[index], left / scale - alignShift, ((top + index * lineSpacing * canvas.getHeight()) / scale) - scrollOffset, bitmapPaint);
                        }
                    }
                }

                canvas.restore();

                //return maxWidth
                maxWidth = maxBmWidth * scale;
            }
        }

        return maxWidth;
    }

    /**
     * The next frame starts the cycle over with the start-delay pause.
     */
    private void resetScroll() {
        scrollOffset = 0;
        lastScrollTime = 0;
        pauseStartTime = 0;
        pauseEndTime = 0;
    }

    public float draw(Canvas canvas) {
        return drawClipped(canvas, null);
    }

    /**
     * Any mode other than 1 or 2 draws nothing and returns 0.
     */
    public float drawClipped(Canvas canvas, RectF clipRect) {
        float drawResult = 0;

        switch (mode) {
            case 1: // single line
                drawResult = drawSingleLine(canvas, clipRect);
                break;
            case 2: // multi line
                drawResult = drawMultiLine(canvas, clipRect);
                break;
        }

        return drawResult;
    }

    /**
     * Frees the cached bitmaps and sets dirty so the next draw rebuilds them. While a layout task
     * runs, it is cancelled instead and its cleanup calls release again to recycle the line
     * bitmaps.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            dirty = true;
        }

        if (layoutTask != null) {
            layoutTask.cancel(true);
            dirty = true;
        } else if (lineBitmaps != null) {
            for (Bitmap bitmap : lineBitmaps) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                dirty = true;
            }

            lineBitmaps = null;
        }
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * In single-line mode a height change needs a full re-render but a width change only
     * re-ellipsizing; multi-line re-wraps on either. Only fractions are compared, not offsets.
     */
    public void setBounds(float left, float top, float width, float height) {
        switch (mode) {
            case 1: // single line
                if (this.heightFrac != height) {
                    dirty = true;
                } else if (this.widthFrac != width) {
                    positionChanged = true;
                }
                break;
            case 2: // multi line
                if (this.heightFrac != height || this.widthFrac != width) {
                    dirty = true;
                }
                break;
        }

        this.leftFrac = left;
        this.widthFrac = width;
        this.topFrac = top;
        this.heightFrac = height;
    }

    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            dirty = true;
        }
    }

    public void setText(final String text, final int color) {
		this.setTextWithBold(text, color, false);
	}

    /**
     * Clearing lastDrawnText makes the next single-line render measure the text from scratch.
     */
    public void setTextWithBold(final String text, final int color, final boolean bold) {
        if (!((this.text == null) ? text == null : this.text.equals(text)) || this.textColor != color || this.bold != bold) {
            dirty = true;
        }

        this.text = text;
        lastDrawnText = null;
        this.textColor = color;
        this.bold = bold;
    }

    public void setShadow(final boolean shadow) {
        if (this.shadow != shadow) {
            this.shadow = shadow;
            dirty = true;
        }
    }

    /**
     * Only single-line mode flags the mode change, because the width limit for ellipsizing depends
     * on it. While a layout task exists the scroll is left alone, since the task resets it.
     */
    public void setScrolling(final boolean scrolling, final int startDelay, final int endDelay) {
        if (this.scrolling != scrolling || this.startDelay != startDelay || this.endDelay != endDelay) {
            if (this.scrolling != scrolling && mode == 1) {
                scrollModeChanged = true;
            }

            this.scrolling = scrolling;
            this.startDelay = startDelay;
            this.endDelay = endDelay;

            if (!scrolling && layoutTask == null) {
                resetScroll();
            }
        }
    }

	/**
	 * @return ratio of the distance from the base line to the bottom of the text and the whole text height where the text is drawn with 0, 0 coordinates
	 */
    public float getBaselineRatio() {
		Paint p = new Paint();
		Paint.FontMetrics fm = p.getFontMetrics();

		return fm.bottom / (fm.bottom - fm.top);
	}

    /**
     * Fraction of canvas height per line; 0 stops multi-line drawing.
     */
    public void setLineHeight(float lineSpacing) {
        if (this.lineSpacing != lineSpacing) {
            this.lineSpacing = lineSpacing;
            dirty = true;
        }
    }

    /**
     * Take effect when the next draw computes its bounds; no flag is set.
     */
    public void setOffsets(float left, float top, float width, float height) {
        leftOffset = left;
        widthOffset = width;
        topOffset = top;
        heightOffset = height;
    }

    /**
     * 0 left, 1 centered, 2 right; read at each draw, so no flag is needed.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Only affects multi-line layouts started afterwards.
     */
    public void setAsync(boolean async) {
        this.async = async;
    }

    public void setMirrored(boolean mirrored) {
        if (this.mirrored != mirrored) {
            this.mirrored = mirrored;
            dirty = true;
        }
    }
}
