package com.valsano.perfectplayer.marquee.overlay;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.marquee.MarqueeText;

/**
 * List item that draws one scrolling text badge inside its paddings; the badge exists only while
 * there is text and a non-zero color. The text may run over several lines ('\n'), {braces} mark
 * the highlighted part, textScale is the line height (canvas heights) and gravity its alignment.
 */
public class TextItem extends ListItem {
  private MarqueeText badge = null;

  public String text = null;
  public int textColor = 0;
  public boolean animated = false;
  public String fallbackText = null;
  public float textScale = 0.04f;
  public int gravity = 0;

  @Override
  public int draw(Canvas canvas, RectF clip) {
    int ret = super.draw(canvas, clip);
    // -1 from the base draw means nothing should be drawn, so the badge is skipped too.
    if (ret == -1) {
      return ret;
    }

    // Paddings are fractions of canvas height, applied to all four sides.
    float padTop = canvas.getHeight() * paddings[0];
    float padLeft = canvas.getHeight() * paddings[1];
    float padBottom = canvas.getHeight() * paddings[2];
    float padRight = canvas.getHeight() * paddings[3];

    float textPadding = canvas.getHeight() * 0.01f;

    if (badge != null) {
      badge.setBounds(left, top - scrollY, width, height);
      badge.setOffsets(textPadding + padLeft, textPadding + padTop,
          -textPadding * 2 - (padLeft + padRight),
          -textPadding * 2 - (padTop + padBottom));
      badge.setAlpha(alpha);
      badge.drawClipped(canvas, clip);
    }

    return ret;
  }

  @Override
  public void update() {
    // A color of 0 disables the badge; the label is then dropped rather than drawn invisibly.
    if (((text == null && fallbackText == null) || textColor == 0)) {
      badge = null;
    } else {
      if (badge == null) {
        badge = new MarqueeText();
        // Scrolling and async settings are applied only when the label is first created, so
        // changing animated later has no effect on an existing badge.
        badge.setMode(2);
        badge.setScrolling(true, 4000, 3000);
        badge.setAsync(animated);
      }
      badge.setLineHeight(textScale);
      badge.setGravity(gravity);
      badge.setText(text != null ? text : fallbackText, textColor);
    }
  }

  @Override
  public void release() {
    super.release();
    if (badge != null) {
      badge.release();
    }
  }
}
