/*
 * Draws, over the base item, a vertical split line and the currently chosen option beside it.
 * Below the option it adds either a hint line or, when showHints is set without a hint, a
 * segmented bar marking the option's position. update, next and previous rebuild the labels from
 * options, hints and index. next and previous also start a 400 ms fade-in of the labels. Until
 * setFlash is called, the labels scroll only while the row is selected.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.marquee.MarqueeText;
import com.valsano.perfectplayer.marquee.Painter;

public class OptionSelector extends FileItem {
  private MarqueeText selectedLabel = null;
  private MarqueeText hintLabel = null;
  private long animStart = 0;

  public int index = 0;
  public String[] options = null;
  public int optionGravity = 1;
  public int optionColor = 0;
  public float highlightScale = 1f;
  public String[] hints = null;
  public int hintGravity = 1;
  public int hintColor = 0;
  public boolean showHints = false;

  public int normalColor = 0;
  public int selectedColor = 0;

  public int dividerColor = 0;
  public int indicatorColor = 0;

  private boolean flashing = false;
  private int flashDelay = -1;
  private int flashDuration = -1;
  private boolean defaultPulse = true;

  private RectF bounds = new RectF();
  private Paint paint = new Paint();

  public OptionSelector() {
    // The option text takes the half of the row after the split.
    setSplitPos(0.5f);
  }

  private void updateLabels() {
    // With no options or a zero option color, both labels are dropped, so draw shows neither the
    // labels nor the bar.
    if (options == null || options.length == 0 || optionColor == 0) {
      selectedLabel = null;
      hintLabel = null;
      return;
    }

    if (selectedLabel == null) {
      selectedLabel = new MarqueeText();
    }
    // An index past the end falls back to the first option here only; the field itself keeps its
    // value.
    int index = this.index >= options.length ? 0 : this.index;
    String option = options[index];
    // TextUtils.isEmpty covers both null and "", so a missing option is shown as a single space.
    selectedLabel.setText(TextUtils.isEmpty(option) ? " " : option, optionColor);
    selectedLabel.setGravity(optionGravity);
    // After setFlash, the stored flash settings are put on the labels here. Otherwise draw sets
    // scrolling on every frame.
    if (!defaultPulse) {
      selectedLabel.setScrolling(flashing, flashDelay, flashDuration);
    }

    // Hints are used only when there is exactly one per option. An empty hint for the current
    // option removes the hint label.
    if (options != null && hints != null && hints.length > 0 && options.length == hints.length) {
      if (!TextUtils.isEmpty(hints[index])) {
        if (hintLabel == null) {
          hintLabel = new MarqueeText();
        }
        hintLabel.setText(hints[index], hintColor);
        hintLabel.setGravity(hintGravity);
        if (!defaultPulse) {
          hintLabel.setScrolling(flashing, flashDelay, flashDuration);
        }
      } else {
        hintLabel = null;
      }
    } else {
      hintLabel = null;
    }
  }

  @Override
  public int draw(Canvas canvas, RectF clip) {
    int ret = super.draw(canvas, clip);
    if (ret == -1) {
      return ret;
    }

    float padTop = canvas.getHeight() * paddings[0];
    float padLeft = canvas.getHeight() * paddings[1];
    float padBottom = canvas.getHeight() * paddings[2];
    float padRight = canvas.getHeight() * paddings[3];

    float textPadding = canvas.getHeight() * 0.01f;
    // splitPadding is 15% of the row's height in pixels. For example, 0.1 × 1080 × 0.15 = 16.2 px
    // is trimmed from each end of the split line.
    float splitPadding = canvas.getHeight() * height * 0.15f;

    if (splitColor != 0 && splitPos != 0) {
      paint.setAntiAlias(true);
      if (clip != null) {
        // save and restore both happen only when clip is given, so the canvas state stays
        // balanced.
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(clip);
      }
      float startX = canvas.getWidth() * (left + width * splitPos);
      float startY = canvas.getHeight() * (top - scrollY) + padTop + splitPadding;
      float endX = canvas.getWidth() * (left + width * splitPos);
      float endY = canvas.getHeight() * (top - scrollY) - padBottom + canvas.getHeight() * height - splitPadding;
      Painter.applyColor(splitColor, alpha, paint);
      paint.setStyle(Paint.Style.STROKE);
      canvas.drawLine(startX, startY, endX, endY, paint);
      if (clip != null) {
        canvas.restore();
      }
    }

    float finalAlpha = alpha;
    if (selectedLabel != null) {
      // The labels fade from 0 to full alpha over 400 ms after next or previous. Once the fade is
      // done, animStart is cleared and later frames use alpha as is.
      if (animStart != 0) {
        float normalized = (System.currentTimeMillis() - animStart) / 400f;
        if (normalized >= 1) {
          animStart = 0;
          normalized = 1f;
        }
        finalAlpha = normalized * alpha;
      }

      // In RTL the option sits at the item's left edge rather than after the split, but it has the
      // same width either way. With a hint line or showHints, the label takes only highlightScale
      // of the height.
      if (OsdView.isRtlLayout) {
        selectedLabel.setBounds(left, top - scrollY, width - width * splitPos,
            hintLabel != null || showHints ? height * highlightScale : height);
        // RTL always gets padLeft because the label starts at the item's left edge. It gets
        // padRight only when splitPos is 0 and the label spans the whole row. With a hint below,
        // the label has no top text padding, and only padTop is taken off its bottom.
        selectedLabel.setOffsets(textPadding + padLeft, (hintLabel != null ? 0 : textPadding) + padTop,
            -2 * textPadding - (padLeft + (splitPos == 0 ? padRight : 0)),
            hintLabel != null ? -padTop : showHints ? -textPadding - padTop : -textPadding * 2 - (padTop + padBottom));
      } else {
        selectedLabel.setBounds(left + width * splitPos, top - scrollY, width - width * splitPos,
            hintLabel != null || showHints ? height * highlightScale : height);
        // The item's left padding applies only when splitPos is 0, which is the case where the
        // label begins at the item's left edge.
        selectedLabel.setOffsets(textPadding + (splitPos == 0 ? padLeft : 0), (hintLabel != null ? 0 : textPadding) + padTop,
            -2 * textPadding - ((splitPos == 0 ? padLeft : 0) + padRight),
            hintLabel != null ? -padTop : showHints ? -textPadding - padTop : -textPadding * 2 - (padTop + padBottom));
      }
      selectedLabel.setAlpha(finalAlpha);
      // The default pulse scrolls with a 2000 ms delay and duration while the row is selected and
      // is off otherwise. It is set again on every frame.
      if (defaultPulse) {
        if (selected) {
          selectedLabel.setScrolling(true, 2000, 2000);
        } else {
          selectedLabel.setScrolling(false, 0, 0);
        }
      }
      selectedLabel.drawClipped(canvas, clip);

      if (hintLabel != null) {
        if (OsdView.isRtlLayout) {
          // The hint fills the rest of the height under the option, starting at highlightScale of
          // the row.
          hintLabel.setBounds(left, top + height * highlightScale - scrollY, width - width * splitPos, height * (1 - highlightScale));
          hintLabel.setOffsets(textPadding + padLeft, 0,
              -2 * textPadding - (padLeft + (splitPos != 0 ? 0 : padRight)), -padBottom);
        } else {
          hintLabel.setBounds(left + width * splitPos, top + height * highlightScale - scrollY, width - width * splitPos, height * (1 - highlightScale));
          hintLabel.setOffsets(textPadding + (splitPos == 0 ? padLeft : 0), 0,
              -2 * textPadding - ((splitPos != 0 ? 0 : padLeft) + padRight), -padBottom);
        }
        hintLabel.setAlpha(finalAlpha);

        if (defaultPulse) {
          if (selected) {
            hintLabel.setScrolling(true, 2000, 2000);
          } else {
            hintLabel.setScrolling(false, 0, 0);
          }
        }
        hintLabel.drawClipped(canvas, clip);
      } else if (showHints && options != null && options.length > 0) {
        paint.setAntiAlias(true);

        if (clip != null) {
          canvas.save(Canvas.CLIP_SAVE_FLAG);
          canvas.clipRect(clip);
        }

        float x1;
        if (OsdView.isRtlLayout) {
          x1 = canvas.getWidth() * left + textPadding + padLeft;
        } else {
          x1 = canvas.getWidth() * (left + width * splitPos) + textPadding;
        }
        float y1 = canvas.getHeight() * (top + height * highlightScale - scrollY);
        float x2;
        if (OsdView.isRtlLayout) {
          x2 = canvas.getWidth() * (left + width * (1 - splitPos)) - textPadding;
        } else {
          x2 = canvas.getWidth() * (left + width) - textPadding - padRight;
        }
        // The bar runs from highlightScale of the height down to the row's bottom, minus the text
        // padding and bottom padding.
        float y2 = canvas.getHeight() * (top + height - scrollY) - textPadding - padBottom;
        bounds.set(x1, y1, x2, y2);
        Painter.applyColor(selected ? selectedColor : normalColor, alpha, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bounds, paint);

        // Each option gets an equal segment. With 3 options over x1 = 100 and x2 = 400, each
        // segment is 100 wide and index 1 lights 200 to 300.
        float segment = (x2 - x1) / options.length;
        // The centre divider is skipped when index is options.length / 2, because that segment
        // holds or starts at the midpoint. For 3 options, index 1 covers the midpoint 250; for 4
        // options, index 2 starts at it.
        if (dividerColor != 0 && options.length / 2 != index) {
          Painter.applyColor(dividerColor, alpha, paint);
          canvas.drawLine((x2 - x1)/2 + x1, y1, x1 + (x2 - x1)/2, y2, paint);
        }
        bounds.set(index * segment + x1, y1, (index + 1) * segment + x1, y2);
        Painter.applyColor(indicatorColor, alpha, paint);
        canvas.drawRect(bounds, paint);

        if (clip != null) {
          canvas.restore();
        }
      }
    }

    return ret;
  }

  @Override
  public void update() {
    super.update();
    updateLabels();
  }

  /**
   * Setup flash behavior for this option. If not set, it will animate selected items automatically
   */
  public void setFlash(boolean flashing, int delayMs, int scrollMs) {
    // These settings take effect on the next update, next or previous, when updateLabels applies
    // them. After this, defaultPulse stays off.
    this.flashing = flashing;
    flashDelay = delayMs;
    flashDuration = scrollMs;
    defaultPulse = false;
  }

  @Override
  public void release() {
    super.release();
    if (selectedLabel != null) {
      selectedLabel.release();
    }
    if (hintLabel != null) {
      hintLabel.release();
    }
  }

  public void next() {
    if (options.length == 0) {
      return;
    }
    // next wraps from the last option to the first. Both next and previous restart the fade and
    // rebuild the labels at once.
    index = (index + 1) % options.length;
    animStart = System.currentTimeMillis();
    updateLabels();
  }

  public void previous() {
    if (options.length == 0) {
      return;
    }
    index--;
    if (index < 0) {
      index = options.length - 1;
    }
    animStart = System.currentTimeMillis();
    updateLabels();
  }
}
