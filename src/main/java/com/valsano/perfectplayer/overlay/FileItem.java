package com.valsano.perfectplayer.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.marquee.MarqueeText;
import com.valsano.perfectplayer.marquee.Painter;

import java.util.ArrayList;

/**
 * Row with an icon and a line of text (alignment 0 left, 1 centre, 2 right), optional badges and
 * a playlist number at its end, and a progress bar (progress 0..1; -1 none) along its bottom. The
 * text takes the first splitPos of the width (the last in a right-to-left layout); OptionSelector
 * shows its value in the rest. The text line is size high (0: the whole row), scaled by the text
 * scale. type, url, tag and playlistId tell the menus what the row stands for.
 */
public class FileItem extends ListItem {
  public String text = null;
  public int textColor = 0;
  public int alignment = 0;
  public Bitmap icon = null;
  public int type = 0;
  public float progress = -1;
  public int lineCount = 1;
  public String url = null;
  public String tag = null;
  public int playlistId = 0;
  // Height of the text line in canvas heights (0: the row's), and the line height the row was
  // made for, which the text scale applies to.
  public float size = 0;
  public float baseSize = 0;
  /**
   * A value of 1 gives the text the whole width and leaves no value area.
   */
  public float splitPos = 1;
  public int splitColor = 0;

  /**
   * Room kept at the row's end for what a subclass draws there, in pixels (set in its draw).
   */
  protected float endReserve = 0;

  private float textScale = 1;
  private boolean scrollingSet = false;
  private boolean scrolling = false;
  private int scrollDelay = 0;
  private int scrollEndDelay = 0;
  private ArrayList<Bitmap> badges = null;
  private MarqueeText label = null;
  private MarqueeText playlistLabel = null;
  private final RectF box = new RectF();
  private final Paint paint = new Paint();

  public void setIcon(Bitmap icon) {
    this.icon = icon;
  }

  public void setSplitPos(float splitPos) {
    this.splitPos = splitPos;
  }

  public void setTextScale(float scale) {
    textScale = scale;
    // size is recomputed at once from baseSize.
    update();
  }

  /**
   * Scrolls a text too long for the row; without this call only the selected row's scrolls.
   */
  public void setScrolling(boolean scrolling, int startDelay, int endDelay) {
    scrollingSet = true;
    this.scrolling = scrolling;
    scrollDelay = startDelay;
    scrollEndDelay = endDelay;
  }

  public void setBadges(ArrayList<Bitmap> badges) {
    this.badges = badges;
  }

  @Override
  public void update() {
    if (label == null) {
      label = new MarqueeText();
    }
    label.setMode(lineCount > 1 ? 2 : 1);
    // With baseSize 0, a size set directly is kept. Otherwise, for example, a baseSize of 0.05 at
    // scale 1.2 gives a size of 0.06.
    if (baseSize > 0) {
      size = baseSize * textScale;
    }
  }

  private void drawBitmap(Canvas canvas, Bitmap bitmap, float x, float y, float side) {
    if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
      return;
    }
    // The bitmap is fitted into a side x side square, keeping its shape, and centred. For example,
    // 64x32 into 40 scales by 0.625 to 40x20, placed 10 down.
    float scale = Math.min(side / bitmap.getWidth(), side / bitmap.getHeight());
    float bw = bitmap.getWidth() * scale;
    float bh = bitmap.getHeight() * scale;
    box.set(x + (side - bw) / 2, y + (side - bh) / 2, x + (side + bw) / 2, y + (side + bh) / 2);
    paint.setFilterBitmap(true);
    // The colour may still hold a progress colour from the last draw. Opaque white leaves only the
    // alpha acting on the bitmap.
    paint.setColor(0xFFFFFFFF);
    paint.setAlpha(Math.round(255 * alpha));
    canvas.drawBitmap(bitmap, null, box, paint);
  }

  @Override
  public int draw(Canvas canvas, RectF clip) {
    int ret = super.draw(canvas, clip);
    if (ret == -1) {
      return ret;
    }
    // The label is created lazily, so drawing before any update() still works.
    if (label == null) {
      update();
    }

    float h = canvas.getHeight();
    boolean rtl = OsdView.isRtlLayout;
    float textPadding = h * 0.01f;
    // size is in canvas heights. For example, 0.05 on a 1080 px canvas is 54 px.
    float lineHeight = (size > 0 ? size : height) * h;
    float y0 = rect.top + paddings[0] * h;
    // y1 is the bottom of the text line, which is above the row's bottom when size is smaller than
    // height.
    float y1 = rect.top + lineHeight - paddings[2] * h;
    float side = y1 - y0;
    // The text's part of the row: the first splitPos of it (the last in RTL), inside the paddings.
    float x0 = rtl ? rect.left + rect.width() * (1 - splitPos) : rect.left + paddings[1] * h;
    float x1 = rtl ? rect.right - paddings[3] * h : rect.left + rect.width() * splitPos;
    // At splitPos >= 1 the text spans the full width inside both paddings, in either direction.
    if (splitPos >= 1) {
      x0 = rect.left + paddings[1] * h;
      x1 = rect.right - paddings[3] * h;
    }
    // Nothing past the background is drawn (no icon, text or progress bar) when the split leaves
    // no width or the paddings leave no height.
    if (splitPos <= 0 || side <= 0) {
      return ret;
    }

    canvas.save();
    canvas.clipRect(getClipRect());
    if (icon != null) {
      // The icon is a side x side square at the text's start, and the text starts after it plus
      // one textPadding.
      drawBitmap(canvas, icon, rtl ? x1 - side : x0, y0, side);
      if (rtl) {
        x1 -= side + textPadding;
      } else {
        x0 += side + textPadding;
      }
    }

    // The row's end: room for a subclass, then the badges and the playlist number.
    float end = rtl ? x0 + endReserve : x1 - endReserve;
    if (badges != null) {
      // Each badge is 0.6 of the line side, centred vertically, and placed from the end inward.
      float badge = side * 0.6f;
      for (Bitmap bitmap : badges) {
        end += rtl ? 0 : -badge;
        drawBitmap(canvas, bitmap, end, y0 + (side - badge) / 2, badge);
        end += rtl ? badge : -textPadding;
      }
    }
    if (playlistId > 0) {
      if (playlistLabel == null) {
        playlistLabel = new MarqueeText();
      }
      float w = side * 1.2f;
      playlistLabel.setText(Integer.toString(playlistId), ThemeResources.accentTextColor);
      playlistLabel.setGravity(1);
      // MarqueeText bounds are fractions of the canvas width and height, hence the divisions.
      playlistLabel.setBounds((rtl ? end : end - w) / canvas.getWidth(), (y0 + side * 0.2f) / h,
          w / canvas.getWidth(), side * 0.6f / h);
      playlistLabel.setAlpha(alpha);
      playlistLabel.drawClipped(canvas, getClipRect());
      end += rtl ? w : -w;
    }
    // The text stops where the reserve, badges and playlist number end.
    if (rtl) {
      x0 = end;
    } else {
      x1 = end;
    }

    // No text is drawn when it is null, textColor is 0, or less than two paddings of width are
    // left.
    if (text != null && textColor != 0 && x1 - x0 > 2 * textPadding) {
      // For example, a 1000 px canvas gives a padding of 10, so side 50 at scale 1 gives a text
      // height of 30.
      float textHeight = (side - 2 * textPadding) * textScale;
      label.setText(text, textColor);
      label.setGravity(alignment);
      if (lineCount > 1) {
        label.setLineHeight(textHeight / lineCount / h);
      }
      label.setBounds((x0 + textPadding) / canvas.getWidth(), (y0 + (side - textHeight) / 2) / h,
          (x1 - x0 - 2 * textPadding) / canvas.getWidth(), textHeight / h);
      // Explicit setScrolling values win. Otherwise only the selected row scrolls, with 2000 as
      // both delays.
      if (scrollingSet) {
        label.setScrolling(scrolling, scrollDelay, scrollEndDelay);
      } else {
        label.setScrolling(selected, 2000, 2000);
      }
      label.setAlpha(alpha);
      label.drawClipped(canvas, getClipRect());
    }

    // Progress above 1 draws a full bar. The bar spans the whole row inside the paddings, ignoring
    // splitPos, along the bottom of the text line.
    if (progress >= 0) {
      // The bar is 0.6% of the canvas height.
      float barHeight = h * 0.006f;
      float left = rect.left + paddings[1] * h;
      float right = rect.right - paddings[3] * h;
      paint.setStyle(Paint.Style.FILL);
      Painter.applyColor(ThemeResources.progressBackgroundColor, alpha, paint);
      canvas.drawRect(left, y1 - barHeight, right, y1, paint);
      Painter.applyColor(ThemeResources.progressColor, alpha, paint);
      canvas.drawRect(left, y1 - barHeight, left + (right - left) * Math.min(1, progress), y1, paint);
    }
    canvas.restore();
    return ret;
  }

  @Override
  public void release() {
    super.release();
    if (label != null) {
      label.release();
    }
    if (playlistLabel != null) {
      playlistLabel.release();
    }
  }
}
