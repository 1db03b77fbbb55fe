package com.valsano.perfectplayer.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

import com.valsano.perfectplayer.marquee.ListItem;

/**
 * A picture button: the bitmap inside the paddings, stretched (scaleMode 0) or fitted keeping its
 * shape (scaleMode 1, or centered, which also puts it in the middle of the height rather than at
 * the top), placed by alignment (0 left, 1 centre, 2 right); tinted by tintColor (multiplied, 0
 * none). pressedColor replaces the background while a finger is held on it.
 */
public class BitmapMenuItem extends ListItem {
  public Bitmap bitmap = null;
  public int scaleMode = 0;
  public int tintColor = 0;
  public int pressedColor = 0;
  public boolean centered = false;
  public int alignment = 0;

  private final RectF box = new RectF();
  private final Paint paint = new Paint();

  @Override
  public void update() {
    // The filter is built only here, so a new tintColor shows after the next update(). A tintColor
    // of 0 removes the filter.
    paint.setColorFilter(tintColor != 0 ? new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY) : null);
  }

  @Override
  protected int currentBackground() {
    // A pressedColor of 0 keeps the normal background while pressed.
    return pressed && pressedColor != 0 ? pressedColor : backgroundColor;
  }

  @Override
  public int draw(Canvas canvas, RectF clip) {
    int ret = super.draw(canvas, clip);
    // A missing, recycled or empty bitmap draws nothing more, but the row drawn by super stays.
    if (ret == -1 || bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
      return ret;
    }
    float h = canvas.getHeight();
    box.set(rect.left + paddings[1] * h, rect.top + paddings[0] * h, rect.right - paddings[3] * h, rect.bottom - paddings[2] * h);
    // Paddings that take the whole row leave no room, so nothing is drawn.
    if (box.width() <= 0 || box.height() <= 0) {
      return ret;
    }
    if (scaleMode == 1 || centered) {
      // For example, a 200x100 bitmap in a 100x100 box scales by 0.5 to 100x50. When centered, it
      // starts 25 down from the box top.
      float scale = Math.min(box.width() / bitmap.getWidth(), box.height() / bitmap.getHeight());
      float w = bitmap.getWidth() * scale;
      float bh = bitmap.getHeight() * scale;
      // Any alignment other than 0 or 2 is treated as centre.
      float x = alignment == 0 ? box.left : (alignment == 2 ? box.right - w : box.centerX() - w / 2);
      float y = centered ? box.centerY() - bh / 2 : box.top;
      box.set(x, y, x + w, y + bh);
    }
    canvas.save();
    canvas.clipRect(getClipRect());
    paint.setFilterBitmap(true);
    paint.setAlpha(Math.round(255 * alpha));
    // A null source rect draws the whole bitmap into box.
    canvas.drawBitmap(bitmap, null, box, paint);
    canvas.restore();
    return ret;
  }
}
