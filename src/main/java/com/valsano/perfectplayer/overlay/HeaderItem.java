package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.marquee.MarqueeText;
import com.valsano.perfectplayer.marquee.Painter;

/**
 * A list's title row: a FileItem that shows the selected row's number at its end and, when made
 * with a spinner, a turning arc while its list loads, with the progress bar telling how far.
 */
public class HeaderItem extends FileItem {
  private final boolean spinner;
  private boolean loading = false;
  private int counter = -1;
  private MarqueeText counterLabel = null;
  private final RectF arc = new RectF();
  private final Paint paint = new Paint();

  public HeaderItem(boolean spinner) {
    this.spinner = spinner;
  }

  /**
   * Shows index + 1, the number of the selected row (-1: none).
   */
  public void setCounter(int index) {
    counter = index;
  }

  public void setLoading(boolean loading) {
    this.loading = loading;
  }

  /**
   * How far the loading got, in percent (-1: no bar).
   */
  public void setProgress(int percent) {
    // For example, 40 gives 0.4 and 150 is capped at 1.0. Any negative value hides the bar.
    progress = percent < 0 ? -1 : Math.min(100, percent) / 100f;
  }

  @Override
  public int draw(Canvas canvas, RectF clip) {
    float h = canvas.getHeight();
    // The same side as FileItem's text line, so the spinner and counter match the icon size.
    float side = ((size > 0 ? size : height) - paddings[0] - paddings[2]) * h;
    boolean busy = spinner && loading;
    // The counter is drawn in textColor, so a textColor of 0 hides it.
    boolean counted = counter >= 0 && textColor != 0;
    // Set before super.draw so the text stops short: 1.5 sides for the counter, one side for the
    // spinner. For example, a 40 px side reserves 100 px.
    endReserve = (counted ? side * 1.5f : 0) + (busy ? side : 0);
    int ret = super.draw(canvas, clip);
    if (ret == -1 || side <= 0) {
      return ret;
    }

    boolean rtl = OsdView.isRtlLayout;
    // This draws from the row's end inward: the spinner outermost, then the counter.
    float end = rtl ? rect.left + paddings[1] * h : rect.right - paddings[3] * h;
    float top = rect.top + paddings[0] * h;
    if (busy) {
      float inset = side * 0.15f;
      float x = rtl ? end : end - side;
      arc.set(x + inset, top + inset, x + side - inset, top + side - inset);
      paint.setAntiAlias(true);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(side * 0.1f);
      Painter.applyColor(textColor, alpha, paint);
      // The start angle follows the clock, one full turn per second (1000 ms x 0.36 = 360
      // degrees). It moves only while the view keeps being redrawn.
      canvas.drawArc(arc, (System.currentTimeMillis() % 1000) * 0.36f, 270, false, paint);
      end += rtl ? side : -side;
    }
    if (counted) {
      if (counterLabel == null) {
        counterLabel = new MarqueeText();
      }
      float w = side * 1.5f;
      counterLabel.setText(Integer.toString(counter + 1), textColor);
      // The number is aligned toward the row's end.
      counterLabel.setGravity(rtl ? 0 : 2);
      counterLabel.setBounds((rtl ? end : end - w) / canvas.getWidth(), (top + side * 0.2f) / h,
          w / canvas.getWidth(), side * 0.6f / h);
      counterLabel.setAlpha(alpha);
      counterLabel.drawClipped(canvas, getClipRect());
    }
    return ret;
  }

  @Override
  public void release() {
    super.release();
    if (counterLabel != null) {
      counterLabel.release();
    }
  }
}
