/*
 * Draws a header row of 27 keys: one "0" key that stands for every digit, then the letters A to Z.
 * One key is selected and shown in bold accent color; selectLetter, next and previous move the
 * selection, and currentLetter reports it.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.marquee.MarqueeText;

public class LetterIndex extends HeaderItem {
  //0..9 and A..Z
  private MarqueeText[] keys = new MarqueeText[27];
  private int selectedIndex = 0;

  private void initKeys() {
    for (int i = 0; i < keys.length; i++) {
      keys[i] = new MarqueeText();
    }
  }

  public LetterIndex() {
    super(false);
    initKeys();
  }

  @Override
  public int draw(Canvas canvas, RectF clip) {
    // The header's background goes first, the keys over it.
    int ret = super.draw(canvas, clip);
    if (ret == -1) {
      return ret;
    }
    float textPadding = canvas.getHeight() * 0.015f;
    float verticalPadding = canvas.getHeight() * 0.003f;
    // c advances only on letter keys, so key 1 is 'A' and key 26 is 'Z'.
    char c = 'A';
    for (int i = 0; i < keys.length; i++) {
      MarqueeText key = keys[i];
      String label;
      if (i==0) {
        label = "0";
      } else {
        label = Character.toString(c++);
      }
      key.setTextWithBold(label, i == selectedIndex ? ThemeResources.accentTextColor : ThemeResources.textColor, i == selectedIndex);
      key.setGravity(1);

      float keyWidth = 0.06f;
      // Each key is 0.06 wide and centred in its 1/27 share of the header. With width 0.9 a share
      // is about 0.0333, so each key starts about 0.0133 before its share and overlaps its
      // neighbours.
      key.setBounds(left + i * width/keys.length + (width/keys.length - keyWidth)/2, top, keyWidth, height);
      key.setOffsets(textPadding - verticalPadding, textPadding, -textPadding*2, -textPadding*2);
      key.drawClipped(canvas, getClipRect());
    }
    return ret;
  }

  /**
   * Select letter [A..Z] or [0..9]
   */
  public void selectLetter(char letter) {
    // All digits share key 0. A character that is neither a digit nor a letter a to z leaves the
    // selection unchanged.
    if (Character.isDigit(letter)) {
      selectedIndex = 0;
    } else {
      int idx = Character.toLowerCase(letter) - 'a';
      if (idx < 0 || idx > 'z'-'a') {
        return;
      }
      // Letters start at key 1, after the digit key; 'c' gives 2 + 1 = 3.
      idx++;

      selectedIndex = idx < 0 || idx >= keys.length ? 0 : idx;
    }
  }

  @Override
  public void release() {
    super.release();
    for (MarqueeText key : keys) {
      key.release();
    }
  }

  public void next() {
      selectedIndex = (selectedIndex + 1) % keys.length;
  }

  public void previous() {
    selectedIndex--;
    if (selectedIndex < 0) {
      selectedIndex = keys.length - 1;
    }
  }

  public char currentLetter() {
    // Letters come back in lower case, so key 3 returns 'c'.
    return (char) (selectedIndex == 0 ? '0' : 'a' + selectedIndex - 1);
  }
}
