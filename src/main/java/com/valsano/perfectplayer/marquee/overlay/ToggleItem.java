/*
 * Draws a FileItem row, then a square check box at the row's end, filled with the indicator colour
 * while checked; the box is as high as the text line inside the top and bottom paddings.
 */
package com.valsano.perfectplayer.marquee.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.marquee.Painter;
import com.valsano.perfectplayer.overlay.FileItem;

/**
 * A FileItem with a check box at its end, filled while checked.
 */
public class ToggleItem extends FileItem {
  private boolean checked = false;
  private final RectF box = new RectF();
  private final Paint paint = new Paint();

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  public boolean isChecked() {
    return checked;
  }

  @Override
  public int draw(Canvas canvas, RectF clip) {
    float h = canvas.getHeight();
    float side = ((size > 0 ? size : height) - paddings[0] - paddings[2]) * h;
    // Set before super.draw so FileItem stops its text, badges and playlist number short of the
    // box; e.g. height 0.1, paddings 0.01, canvas 1000 px high: side 80, box 40 px after quarter
    // insets.
    endReserve = side;
    int ret = super.draw(canvas, clip);
    // A row that was not drawn, or no room, leaves the box out.
    if (ret == -1 || side <= 0) {
      return ret;
    }
    float inset = side * 0.25f;
    float x = OsdView.isRtlLayout ? rect.left + paddings[1] * h : rect.right - paddings[3] * h - side;
    float y = rect.top + paddings[0] * h;
    box.set(x + inset, y + inset, x + side - inset, y + side - inset);
    canvas.save();
    canvas.clipRect(getClipRect());
    paint.setAntiAlias(true);
    if (checked) {
      paint.setStyle(Paint.Style.FILL);
      Painter.applyColor(ThemeResources.optionIndicatorColor, alpha, paint);
      canvas.drawRect(box, paint);
    }
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1, side * 0.08f));
    Painter.applyColor(ThemeResources.optionNormalColor, alpha, paint);
    canvas.drawRect(box, paint);
    canvas.restore();
    return ret;
  }
}
