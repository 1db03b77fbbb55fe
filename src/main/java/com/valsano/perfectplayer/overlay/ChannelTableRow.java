/*
 * Lays cells out side by side in equal shares of the row's width and draws them over the row's
 * background, handing on the row's scroll, alpha and highlight each frame. It keeps one selected
 * cell index that moves only onto non-null selectable cells.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.marquee.ListItem;

import java.util.ArrayList;

/**
 * A row of cells side by side, equally wide; a null cell is an empty place at the row's end.
 * One cell is selected (shown when the row is).
 */
public class ChannelTableRow extends ListItem {
  private final ArrayList<ListItem> cells;
  private int selectedCell = -1;
  private int cellHighlight = 0;

  public ChannelTableRow(ArrayList<ListItem> cells) {
    this.cells = cells;
    // The first non-null selectable cell starts selected; with none, selectedCell stays -1.
    for (int i = 0; cells != null && i < cells.size() && selectedCell < 0; i++) {
      if (isCell(i)) {
        selectedCell = i;
      }
    }
  }

  private boolean isCell(int index) {
    return cells != null && index >= 0 && index < cells.size() && cells.get(index) != null
        && cells.get(index).isSelectable();
  }

  public ArrayList<ListItem> getCells() {
    return cells;
  }

  public ListItem getSelectedCell() {
    return isCell(selectedCell) ? cells.get(selectedCell) : null;
  }

  public int getSelectedCellIndex() {
    return selectedCell;
  }

  /**
   * Selects the cell at index when it is there and selectable.
   */
  public void selectCell(int index) {
    // An unselectable or null neighbour blocks selectNextCell and selectPreviousCell instead of
    // being skipped.
    if (isCell(index)) {
      selectedCell = index;
    }
  }

  public void selectNextCell() {
    selectCell(selectedCell + 1);
  }

  public void selectPreviousCell() {
    selectCell(selectedCell - 1);
  }

  @Override
  public void setBounds(float left, float top, float width, float height) {
    super.setBounds(left, top, width, height);
    if (cells != null && cells.size() > 0) {
      // Null places still take their share: 4 places in width 0.8 give cells 0.2 wide at left,
      // left+0.2, left+0.4 and left+0.6.
      float cellWidth = width / cells.size();
      for (int i = 0; i < cells.size(); i++) {
        if (cells.get(i) != null) {
          cells.get(i).setBounds(left + i * cellWidth, top, cellWidth, height);
        }
      }
    }
  }

  /**
   * The row is not marked itself: its selected cell is.
   */
  @Override
  public void setHighlight(int color) {
    cellHighlight = color;
  }

  @Override
  public int cellAt(float x) {
    if (cells == null || cells.size() == 0 || width <= 0) {
      return -1;
    }
    // e.g. left 0.1, width 0.8, 4 cells, x 0.55: 0.45 / 0.2 = 2.25, truncated to cell 2.
    int index = (int) ((x - left) / (width / cells.size()));
    return index >= 0 && index < cells.size() && cells.get(index) != null ? index : -1;
  }

  @Override
  public void update() {
    if (cells != null) {
      for (ListItem cell : cells) {
        if (cell != null) {
          cell.update();
        }
      }
    }
  }

  @Override
  public int draw(Canvas canvas, RectF clip) {
    int ret = super.draw(canvas, clip);
    if (ret == -1 || cells == null) {
      return ret;
    }
    for (int i = 0; i < cells.size(); i++) {
      ListItem cell = cells.get(i);
      if (cell != null) {
        cell.scrollY = scrollY;
        cell.alpha = alpha;
        // A cell is marked only while the row itself is selected.
        cell.selected = selected && i == selectedCell;
        cell.setHighlight(cellHighlight);
        // Passing the row's clip rect keeps each cell inside the row's visible part.
        cell.draw(canvas, getClipRect());
      }
    }
    return ret;
  }

  @Override
  public void release() {
    if (cells != null) {
      for (ListItem cell : cells) {
        if (cell != null) {
          cell.release();
        }
      }
    }
  }
}
