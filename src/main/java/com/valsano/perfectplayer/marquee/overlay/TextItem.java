package com.valsano.perfectplayer.marquee.overlay;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.marquee.MarqueeText;

/**
 * List item that draws one scrolling text label inside its paddings; the label exists only while
 * there is text and a non-zero color. The text may run over several lines ('\n'), {braces} mark
 * the highlighted part, lineHeight is the height of a line (canvas heights) and gravity its alignment.
 */
public class TextItem extends ListItem {
  private MarqueeText label = null;

  public String text = null;
  public int textColor = 0;
  public boolean animated = false;
  public String fallbackText = null;
  public float lineHeight = 0.04f;
  public int gravity = 0;

  @Override
  public int draw(Canvas canvas, RectF clip) {
    // A result of 1 (tap taken) is passed on only after the label has been drawn.
    int ret = super.draw(canvas, clip);
    // -1 from the base draw means nothing should be drawn, so the label is skipped too.
    if (ret == -1) {
      return ret;
    }

    // Paddings are fractions of canvas height, applied to all four sides.
    float padTop = canvas.getHeight() * paddings[0];
    float padLeft = canvas.getHeight() * paddings[1];
    float padBottom = canvas.getHeight() * paddings[2];
    float padRight = canvas.getHeight() * paddings[3];

    float textPadding = canvas.getHeight() * 0.01f;

    if (label != null) {
      label.setBounds(left, top - scrollY, width, height);
      // Offsets are in pixels. With no paddings on a 1080 canvas, the text starts 10.8 px in and
      // the label shrinks by 21.6 px each way.
      label.setOffsets(textPadding + padLeft, textPadding + padTop,
          -textPadding * 2 - (padLeft + padRight),
          -textPadding * 2 - (padTop + padBottom));
      label.setAlpha(alpha);
      label.drawClipped(canvas, clip);
    }

    return ret;
  }

  @Override
  public void update() {
    // A color of 0 disables the label; it is then dropped rather than drawn invisibly.
    if (((text == null && fallbackText == null) || textColor == 0)) {
      label = null;
    } else {
      if (label == null) {
        label = new MarqueeText();
        // Scrolling and async settings are applied only when the label is first created, so
        // changing animated later has no effect on an existing label.
        label.setMode(2);
        label.setScrolling(true, 4000, 3000);
        label.setAsync(animated);
      }
      label.setLineHeight(lineHeight);
      label.setGravity(gravity);
      label.setText(text != null ? text : fallbackText, textColor);
    }
  }

  @Override
  public void release() {
    super.release();
    // The label object itself is kept, not set to null.
    if (label != null) {
      label.release();
    }
  }
}
