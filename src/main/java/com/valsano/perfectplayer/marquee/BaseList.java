package com.valsano.perfectplayer.marquee;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchState;

import java.util.ArrayList;

/**
 * A scrolling, selectable list of ListItems under an optional header, drawn on the OSD's canvas.
 * Its bounds are fractions of the canvas (x and width in canvas heights for kinds 2 and 3), the
 * header is OsdView.rowUnit high, rows are itemSize high with itemSpacing between them, inside
 * the padding ({top, left, bottom, right} in canvas heights). Keys move the selection
 * (selectNext, moveDown, pageDown...); each frame draw(Canvas) draws the list and reports what
 * the touch did.
 *
 * Touch: the main view records the touch in TouchState (setDownPoint and setLastPoint when a
 * finger goes down, setLastPoint as it moves, setLastPoint(-1, -1) when it lifts). A lifted
 * touch that started in the list is a tap (or a drag when it moved); the list uses it up with
 * TouchState.resetAll().
 */
public class BaseList {
    protected OsdView osd;
    protected ArrayList<ListItem> items = null;
    protected ListItem header = null;

    protected float boundX = 0;
    protected float boundY = 0;
    protected float boundWidth = 0;
    protected float boundHeight = 0;
    protected boolean xRelativeToHeight = false;
    protected boolean widthRelativeToHeight = false;

    protected float headerHeight = 0;
    protected float itemSize = OsdView.cellUnit;
    protected float itemSpacing = 0;
    public float alpha = 1;
    protected ListMotion motion = new ListMotion(this);

    private final int backgroundColor;
    private final int rowColor;
    private final int selectionColor;
    private int focusColor = 0;
    private float[] padding = new float[] { 0, 0, 0, 0 };
    private float[] margins = null;

    private boolean horizontal = false;
    private boolean centered = false;
    private boolean circular = false;
    private boolean scrollbarVisible = true;
    private boolean selectionVisible = true;
    private boolean borderVisible = false;
    private boolean scrollable = false;
    private boolean selectable = true;
    private boolean floating = false;
    private boolean touchable = true;
    private boolean visible = true;

    /**
     * -1: nothing selected.
     */
    private int selectedIndex = -1;
    /**
     * The top row in view; scrolling moves it and not the selection.
     */
    private int firstVisible = 0;
    private ItemListener listener = null;

    // The touch being followed: its down time and point, where it was last seen, the row under
    // it, and the first visible row when it went down (a scrollable list follows the drag).
    private long touchDownTime = 0;
    /**
     * The touch that last asked the listener to close, so one outside tap closes only once.
     */
    private long closedDownTime = 0;
    private float touchX = -1;
    private float touchY = -1;
    private float touchLastX = -1;
    private float touchLastY = -1;
    private int pressedIndex = -1;
    private int dragStartFirst = 0;

    /**
     * At least 1, so the unit conversions never divide by zero.
     */
    private int canvasWidth = 1;
    private int canvasHeight = 1;
    private final Paint paint = new Paint();
    private final RectF rect = new RectF();
    private final RectF clip = new RectF();

    /**
     * backgroundColor fills the list, rowColor each row, selectionColor the selected row; 0 draws
     * nothing.
     */
    public BaseList(OsdView osd, float x, float y, float width, float height,
                    int backgroundColor, int rowColor, int selectionColor) {
        this(osd, 0, x, y, width, height, backgroundColor, rowColor, selectionColor);
    }

    /**
     * kind 0: bounds are fractions of the canvas; 2 (the bottom bar) and 3 (the remote): x and
     * width are in canvas heights, and so are the rows'.
     */
    public BaseList(OsdView osd, int kind, float x, float y, float width, float height,
                    int backgroundColor, int rowColor, int selectionColor) {
        this.osd = osd;
        xRelativeToHeight = kind >= 2;
        widthRelativeToHeight = kind >= 2;
        boundX = x;
        boundY = y;
        boundWidth = width;
        boundHeight = height;
        this.backgroundColor = backgroundColor;
        this.rowColor = rowColor;
        this.selectionColor = selectionColor;
    }

    /**
     * Returns true when the bounds changed.
     */
    public boolean setBounds(float x, float y, float width, float height) {
        boolean changed = x != boundX || y != boundY || width != boundWidth || height != boundHeight;
        boundX = x;
        boundY = y;
        boundWidth = width;
        boundHeight = height;
        return changed;
    }

    // ---- items

    private void prepare(ListItem item) {
        if (margins != null) {
            // Each row gets its own copy, so changing one row's paddings leaves the others alone.
            item.paddings = margins.clone();
        }
        item.xRelativeToHeight = xRelativeToHeight;
        item.widthRelativeToHeight = widthRelativeToHeight;
        // The list owns the selection, so an item it takes starts unselected.
        item.selected = false;
        item.update();
    }

    /**
     * Shows items (null for none) from the top, the first selectable one selected.
     */
    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
        selectedIndex = -1;
        firstVisible = 0;
        pressedIndex = -1;
        // Everything is reset before step, so the step starts from the top.
        motion.stop(0);
        if (items != null) {
            for (ListItem item : items) {
                if (item != null) {
                    prepare(item);
                }
            }
        }
        // Selects the first selectable row. If there is none, nothing is selected.
        step(1, false);
    }

    public ArrayList<ListItem> getItems() {
        return items;
    }

    /**
     * Appends a row; the first one added is selected.
     */
    public void addItem(ListItem item) {
        if (items == null) {
            items = new ArrayList<ListItem>();
        }
        items.add(item);
        prepare(item);
        // Only while nothing is selected, so later rows leave the selection alone.
        if (selectedIndex < 0) {
            step(1, false);
        }
    }

    public void setHeader(ListItem header) {
        this.header = header;
        headerHeight = header != null ? OsdView.rowUnit : 0;
        if (header != null) {
            prepare(header);
        }
    }

    // ---- selection

    private boolean selectableAt(int index) {
        return items != null && index >= 0 && index < items.size() && items.get(index) != null
                && items.get(index).isSelectable();
    }

    private void changeSelection(int index) {
        if (index == selectedIndex) {
            return;
        }
        if (selectableAt(selectedIndex)) {
            items.get(selectedIndex).selected = false;
        }
        selectedIndex = index;
        if (index >= 0) {
            // Callers pass only a selectable index or -1.
            items.get(index).selected = true;
            ensureVisible(index);
        }
        // The subclass hears first, then the listener. For -1 the listener gets a null item.
        onSelectionChanged(index);
        if (listener != null) {
            listener.onItemSelected(getSelectedItem(), index);
        }
    }

    /**
     * Called after the selection moved to index (-1: none).
     */
    public void onSelectionChanged(int index) {
    }

    /**
     * Selects the row at index when it can be selected; a negative index clears the selection.
     * Returns false when nothing was selected.
     */
    public boolean selectItem(int index) {
        if (index < 0) {
            // Clearing always succeeds, even on a list without selection.
            changeSelection(-1);
            return true;
        }
        if (!selectable || !selectableAt(index)) {
            return false;
        }
        changeSelection(index);
        return true;
    }

    /**
     * Selects index, kept within the rows; -1 clears the selection.
     */
    public void setSelectedIndex(int index) {
        if (items == null || index < 0) {
            index = -1;
        } else if (index >= items.size()) {
            index = items.size() - 1;
        }
        selectItem(index);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public ListItem getSelectedItem() {
        return selectableAt(selectedIndex) ? items.get(selectedIndex) : null;
    }

    /**
     * Moves the selection by one selectable row in dir (1 or -1); at an end it wraps or stays.
     */
    private void step(int dir, boolean wrap) {
        if (!selectable || items == null || items.size() == 0) {
            return;
        }
        int count = items.size();
        // With nothing selected, it starts just outside an end, so the first step lands on row 0
        // (or the last row going back).
        int index = selectedIndex >= 0 ? selectedIndex : (dir > 0 ? -1 : count);
        // At most count steps, so a list with no selectable row ends the loop.
        for (int i = 0; i < count; i++) {
            index += dir;
            if (index < 0 || index >= count) {
                if (!wrap) {
                    return;
                }
                // Wraps -1 to count - 1 and count to 0.
                index = (index + count) % count;
            }
            if (selectableAt(index)) {
                changeSelection(index);
                return;
            }
        }
    }

    public void selectNext() {
        step(1, false);
    }

    public void selectPrevious() {
        step(-1, false);
    }

    public void selectNextCyclic() {
        step(1, true);
    }

    public void selectPreviousCyclic() {
        step(-1, true);
    }

    /**
     * The down key: the next row, wrapping round when the list is circular.
     */
    public void moveDown() {
        step(1, circular);
    }

    public void moveUp() {
        step(-1, circular);
    }

    /**
     * Moves the selection a page (the rows in view) down, stopping at the last row.
     */
    public void pageDown() {
        page(1);
    }

    public void pageUp() {
        page(-1);
    }

    private void page(int dir) {
        if (items == null || items.size() == 0) {
            return;
        }
        // Counts from row 0 when nothing is selected. For example, with 10 rows in view and row 3
        // selected, pageDown aims at 13.
        int target = Math.max(0, selectedIndex) + dir * visibleCount();
        target = Math.max(0, Math.min(items.size() - 1, target));
        // Backs off against dir until a row can be selected. Past the start nothing changes.
        while (target >= 0 && target < items.size() && !selectableAt(target)) {
            target -= dir;
        }
        if (target >= 0 && target < items.size()) {
            selectItem(target);
        }
    }

    /**
     * Scrolls the view a page on; the selection stays where it is.
     */
    public void scrollForward() {
        if (items != null) {
            // Stops where the last page fills the view: 25 rows with 10 in view keep firstVisible
            // at most 15.
            firstVisible = Math.max(0, Math.min(items.size() - visibleCount(), firstVisible + visibleCount()));
        }
    }

    public void scrollBack() {
        firstVisible = Math.max(0, firstVisible - visibleCount());
    }

    private void ensureVisible(int index) {
        int count = visibleCount();
        if (index < firstVisible) {
            firstVisible = index;
        } else if (index >= firstVisible + count) {
            // Scrolls the least it can: a row below the view becomes the last one in view.
            firstVisible = index - count + 1;
        }
    }

    /**
     * A press on the row at index (from draw's result): true when it lands on the selected row,
     * which confirms it; otherwise the row is selected. A list without selection takes every
     * press.
     */
    public boolean handlePress(int index) {
        if (items == null || index < 0 || index >= items.size()) {
            return false;
        }
        if (!selectable || index == selectedIndex) {
            return true;
        }
        // A first press only selects. A second press on the same row confirms.
        selectItem(index);
        return false;
    }

    public void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    // ---- layout

    private float unitX() {
        return xRelativeToHeight ? canvasHeight : canvasWidth;
    }

    private float unitW() {
        return widthRelativeToHeight ? canvasHeight : canvasWidth;
    }

    /**
     * The rows' area {x, y, width, height}, in the list's units, inside the header and padding.
     */
    private float[] rowsArea() {
        // Padding is in canvas heights and toW turns it into width units. For example, kind 0 on
        // 1920x1080 gives 0.5625, and kinds 2 and 3 give 1.
        float toW = canvasHeight / unitW();
        float x = boundX + padding[1] * canvasHeight / unitX();
        // y units are always canvas heights, so the padding adds directly.
        float y = boundY + headerHeight + padding[0];
        float w = boundWidth - (padding[1] + padding[3]) * toW;
        float h = boundHeight - headerHeight - padding[0] - padding[2];
        return new float[] { x, y, w, h };
    }

    /**
     * How many rows fit in the rows' area (at least one).
     */
    int visibleCount() {
        float[] area = rowsArea();
        float pitch = itemSize + itemSpacing;
        if (pitch <= 0) {
            return 1;
        }
        float room = horizontal ? area[2] : area[3];
        // Adds one spacing, since the last row needs none after it. The small bias keeps an exact
        // fit from truncating one short. For example, room 0.5, size 0.1 and spacing 0.025 give
        // 0.525 / 0.125 = 4.2, so 4 rows.
        return Math.max(1, (int) ((room + itemSpacing) / pitch + 0.0001f));
    }

    /**
     * Places the rows in the rows' area, one after the other from the first visible row (side by
     * side when horizontal, centred when they leave room and the list is centred).
     */
    public void layoutChildren() {
        if (items == null) {
            return;
        }
        float[] area = rowsArea();
        float pitch = itemSize + itemSpacing;
        float offset = 0;
        if (centered) {
            // No spacing follows the last row.
            float total = items.size() * pitch - itemSpacing;
            float room = horizontal ? area[2] : area[3];
            if (total < room) {
                // Centred only when every row fits; otherwise the rows start at the top.
                offset = (room - total) / 2;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item == null) {
                continue;
            }
            if (horizontal) {
                // Horizontal rows are placed from firstVisible. Vertical rows keep their place and
                // scrollY moves them when drawn.
                item.setBounds(area[0] + offset + (i - firstVisible) * pitch, area[1], itemSize, area[3]);
                item.scrollY = 0;
            } else {
                item.setBounds(area[0], area[1] + offset + i * pitch, area[2], itemSize);
                item.scrollY = firstVisible * pitch;
            }
        }
    }

    // ---- touch

    /**
     * Whether the touch's down point lies in the rectangle (fractions of the canvas width for x
     * and w, of its height for y and h).
     */
    public boolean hitTest(float x, float y, float w, float h) {
        // Uses the down point, so a tap is judged where it started.
        return touchX >= x * canvasWidth && touchX < (x + w) * canvasWidth
                && touchY >= y * canvasHeight && touchY < (y + h) * canvasHeight;
    }

    private boolean hitItem(ListItem item) {
        // Row x and width are in the list's units, while hitTest wants fractions of the canvas
        // width.
        float toX = unitX() / canvasWidth;
        float toW = unitW() / canvasWidth;
        // top minus scrollY is where the row is drawn.
        return hitTest(item.left * toX, item.top - item.scrollY, item.width * toW, item.height);
    }

    private int rowAt() {
        if (items == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            // Rows scrolled out of the area can't be hit, except on a floating list.
            if (item != null && hitItem(item) && (floating || !hitOutsideRows())) {
                return i;
            }
        }
        return -1;
    }

    private boolean hitOutsideRows() {
        float[] area = rowsArea();
        return !hitTest(area[0] * unitX() / canvasWidth, area[1], area[2] * unitW() / canvasWidth, area[3]);
    }

    /**
     * Follows the touch; returns {tapped row or -1, swipe code, tapped cell or -1, 1 when a tap
     * hit the list but no row, swipe direction}. The swipe code of a drag along the list is 100
     * (slow), 200 (fast) or 300 (fling) plus the rows it covered; its direction is 1 towards the
     * later rows (the finger moved up, or left), 2 towards the earlier ones.
     */
    private int[] followTouch() {
        int[] result = new int[] { -1, 0, -1, 0, 0 };
        float x = TouchState.getDownX();
        float y = TouchState.getDownY();
        long downTime = TouchState.getDownTime();
        // No down point means no touch, and any pressed row is released.
        if (x < 0 || y < 0) {
            touchDownTime = 0;
            setPressed(-1);
            return result;
        }
        touchX = x;
        touchY = y;
        boolean lifted = TouchState.getLastX() < 0;
        // A touch that went down outside the bounds is not the list's. Once lifted, it asks the
        // listener to close.
        if (!hitTest(boundX * unitX() / canvasWidth, boundY, boundWidth * unitW() / canvasWidth, boundHeight)) {
            // The list does not reset an outside touch, so closedDownTime keeps the close to one
            // per touch.
            if (lifted && listener != null && closedDownTime != downTime) {
                closedDownTime = downTime;
                listener.onClose();
            }
            return result;
        }
        TouchState.setGestureActive(true);
        // A new down time is a new touch. It is followed from its down point, and firstVisible is
        // remembered for a drag.
        if (touchDownTime != downTime) {
            touchDownTime = downTime;
            touchLastX = x;
            touchLastY = y;
            dragStartFirst = firstVisible;
        }
        // 3% of the canvas height, 32.4 px on a 1080 px canvas. Less movement counts as a tap.
        float slop = 0.03f * canvasHeight;
        // The pitch in pixels: vertical rows are in canvas heights, horizontal ones in width
        // units.
        float pitch = (itemSize + itemSpacing) * (horizontal ? unitW() : canvasHeight);
        if (!lifted) {
            touchLastX = TouchState.getLastX();
            touchLastY = TouchState.getLastY();
            boolean still = Math.abs(touchLastX - x) < slop && Math.abs(touchLastY - y) < slop;
            // A held finger marks the row under it. Any movement drops the mark.
            setPressed(still ? rowAt() : -1);
            if (scrollable && !still && pitch > 0 && items != null) {
                // The rows covered since the down point. For example, a 100 px pitch and a finger
                // 260 px up give -3, so firstVisible grows by 3.
                int rows = Math.round(((horizontal ? touchLastX - x : touchLastY - y)) / pitch);
                firstVisible = Math.max(0, Math.min(items.size() - visibleCount(), dragStartFirst - rows));
            }
            return result;
        }

        setPressed(-1);
        // The lift is used up here, so it is not handled again on the next frame.
        TouchState.resetAll();
        touchDownTime = 0;
        float moved = horizontal ? touchLastX - x : touchLastY - y;
        // A tap must stay within the slop on both axes. A swipe counts only the list's axis.
        if (Math.abs(touchLastX - x) < slop && Math.abs(touchLastY - y) < slop) {
            result[0] = rowAt();
            if (result[0] >= 0) {
                ListItem row = items.get(result[0]);
                // cellAt takes x in the list's units.
                result[2] = row.cellAt(touchX / unitX());
            } else {
                // A tap in the list that hit no row.
                result[3] = 1;
            }
        } else if (Math.abs(moved) >= slop && pitch > 0) {
            float rows = Math.abs(moved) / pitch;
            // At least 50 ms, so a very quick lift cannot give an endless speed.
            float seconds = Math.max(0.05f, (System.currentTimeMillis() - downTime) / 1000f);
            float speed = rows / seconds;
            // For example, 6 rows in 0.5 s is 12 rows/s, so code 206. The row count is kept to
            // 1..99.
            result[1] = (speed < 5 ? 100 : speed < 15 ? 200 : 300) + Math.max(1, Math.min(99, Math.round(rows)));
            // moved < 0 means the finger went up or left, towards the later rows.
            result[4] = moved < 0 ? 1 : 2;
            motion.setDirection(moved < 0);
        }
        return result;
    }

    private void setPressed(int index) {
        pressedIndex = index;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) != null) {
                    items.get(i).pressed = i == index;
                }
            }
        }
    }

    // ---- drawing

    /**
     * Draws the list and follows the touch (see followTouch for the result); null while hidden.
     */
    public int[] draw(Canvas canvas) {
        // Read even while hidden, so touch and layout math between draws use this canvas.
        canvasWidth = Math.max(1, canvas.getWidth());
        canvasHeight = Math.max(1, canvas.getHeight());
        if (!visible) {
            return null;
        }
        motion.advance();
        // Laid out before following the touch, so hit tests see this frame's rows.
        layoutChildren();
        int[] result = touchable ? followTouch() : null;

        float h = canvasHeight;
        // x and width in their own units, y and height in canvas heights, all turned into pixels.
        rect.set(boundX * unitX(), boundY * h, boundX * unitX() + boundWidth * unitW(), (boundY + boundHeight) * h);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        if (backgroundColor != 0) {
            Painter.applyColor(backgroundColor, alpha, paint);
            canvas.drawRect(rect, paint);
        }

        if (header != null) {
            // The header spans the top of the bounds, outside the padding.
            header.setBounds(boundX, boundY, boundWidth, headerHeight);
            header.scrollY = 0;
            header.alpha = alpha;
            header.draw(canvas, rect);
        }

        float[] area = rowsArea();
        // The rows' area in pixels. Rows are clipped to it unless the list is floating.
        clip.set(area[0] * unitX(), area[1] * h, area[0] * unitX() + area[2] * unitW(), (area[1] + area[3]) * h);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ListItem item = items.get(i);
                if (item == null) {
                    continue;
                }
                item.alpha = alpha;
                drawRow(canvas, item, i);
            }
            drawScrollbar(canvas, area);
        }

        if (borderVisible) {
            paint.setStyle(Paint.Style.STROKE);
            // 0.2% of the canvas height, at least 1 px.
            paint.setStrokeWidth(Math.max(1, h * 0.002f));
            Painter.applyColor(ThemeResources.frameColor, alpha, paint);
            canvas.drawRect(rect, paint);
        }
        return result;
    }

    /**
     * Draws a row: the row colour, the item (which marks itself when selected), and a frame in
     * the focus colour while a finger is held on it.
     */
    private void drawRow(Canvas canvas, ListItem item, int index) {
        float h = canvasHeight;
        // A new RectF for each row, as intersect changes it.
        RectF row = new RectF(item.left * unitX(), (item.top - item.scrollY) * h,
                item.left * unitX() + item.width * unitW(), (item.top - item.scrollY + item.height) * h);
        // intersect trims the row to the visible part. A row outside the area gets neither fill
        // nor frame.
        boolean shown = floating || row.intersect(clip);
        if (rowColor != 0 && shown) {
            paint.setStyle(Paint.Style.FILL);
            Painter.applyColor(rowColor, alpha, paint);
            canvas.drawRect(row, paint);
        }
        // 0 hides the mark while the row still counts as selected.
        item.setHighlight(selectionVisible ? selectionColor : 0);
        item.draw(canvas, floating ? null : clip);
        if (index == pressedIndex && focusColor != 0 && shown) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, h * 0.004f));
            Painter.applyColor(focusColor, alpha, paint);
            canvas.drawRect(row, paint);
        }
    }

    private void drawScrollbar(Canvas canvas, float[] area) {
        int count = visibleCount();
        // Only a vertical, non-floating list with more rows than fit gets a scrollbar.
        if (!scrollbarVisible || horizontal || floating || items.size() <= count) {
            return;
        }
        float h = canvasHeight;
        float barWidth = h * 0.004f;
        float right = (area[0] * unitX()) + area[2] * unitW();
        float top = area[1] * h;
        float length = area[3] * h;
        paint.setStyle(Paint.Style.FILL);
        Painter.applyColor(ThemeResources.frameColor, alpha, paint);
        // The thumb spans the visible share. For example, 100 rows, 10 in view and firstVisible 45
        // draw it from 45% to 55% of the area.
        canvas.drawRect(right - barWidth, top + length * firstVisible / items.size(), right,
                top + length * Math.min(items.size(), firstVisible + count) / items.size(), paint);
    }

    // ---- settings

    /**
     * The padding every row (and the header) gets, {top, left, bottom, right} in canvas heights.
     */
    public void setMargins(float[] margins) {
        this.margins = margins;
        if (items != null) {
            for (ListItem item : items) {
                if (item != null) {
                    // margins must not be null while there are rows or a header.
                    item.paddings = margins.clone();
                }
            }
        }
        if (header != null) {
            header.paddings = margins.clone();
        }
    }

    /**
     * The space between the list's bounds and its rows, {top, left, bottom, right} in canvas
     * heights.
     */
    public void setPadding(float[] padding) {
        this.padding = padding;
    }

    public void setSpacing(float spacing) {
        itemSpacing = spacing;
    }

    public void setItemHeight(float height) {
        itemSize = height;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    public void setScrollbarVisible(boolean visible) {
        scrollbarVisible = visible;
    }

    public void setSelectionVisible(boolean visible) {
        selectionVisible = visible;
    }

    public void setBorderVisible(boolean visible) {
        borderVisible = visible;
    }

    /**
     * Whether a drag scrolls the list.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * The frame drawn round the row a finger is held on.
     */
    public void setFocusColor(int color) {
        focusColor = color;
    }

    /**
     * A list without selection only reports presses.
     */
    public void setSelectable(boolean selectable) {
        if (!selectable) {
            changeSelection(-1);
        }
        this.selectable = selectable;
    }

    /**
     * A floating list's rows are placed by the list itself anywhere in its bounds, and are not
     * clipped to the rows' area.
     */
    public void setFloating(boolean floating) {
        this.floating = floating;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Shown with a row selected.
     */
    public boolean isFocused() {
        return visible && selectedIndex >= 0;
    }

    /**
     * Stops the motion, forgets the touch and scrolls back to the first row; the selection
     * stays.
     */
    public void reset() {
        motion.stop(0);
        touchDownTime = 0;
        setPressed(-1);
        firstVisible = 0;
    }

    /**
     * Frees what the rows and the header hold for drawing.
     */
    public void release() {
        if (items != null) {
            for (ListItem item : items) {
                if (item != null) {
                    item.release();
                }
            }
        }
        if (header != null) {
            header.release();
        }
    }
}
