/*
 * Shows an image fetched from a URL, placed below a band whose height, size, is set by update to
 * 0.975 of OsdView.cellUnit. setUrl creates the loader once, and passes it a URL only when the
 * string differs from the last one. draw then places the image and applies the item's alpha.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.marquee.RemoteImage;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Item showing an image loaded from a URL.
 */
public class UrlImageView extends FileItem {
  private RemoteImage imageLoader = null;
  private String url = null;

  @Override
  public int draw(Canvas canvas, RectF clip) {
    int ret = super.draw(canvas, clip);
    if (ret == -1) {
      return ret;
    }

    if (imageLoader != null) {
      // The image starts below the size band, minus the bottom padding, and loses a further 0.01
      // of height.
      imageLoader.setBounds(left, top + size - paddings[2] - scrollY, width, height - size - 0.01f);
      imageLoader.setAlpha(alpha);
      imageLoader.draw(canvas, clip);
    }
    return ret;
  }

  public void setUrl(String url) {
    if (imageLoader == null) {
      imageLoader = new RemoteImage(true);
      imageLoader.setPadding(new float[]{0.003f, 0, 0.003f, 0.006f});
      imageLoader.setShadow(false);
      imageLoader.setScaleType(1);
      imageLoader.setMirrored(true);
    }
    if (this.url == null || !this.url.equals(url)) {
      this.url = url;
      URL realUrl = null;
      // A malformed URL is passed on to the loader as null.
      try { realUrl = new URL(url); }
      catch (MalformedURLException ignored) { }
      imageLoader.setUrl(realUrl);
    }
  }

  @Override
  public void update() {
    super.update();
    baseSize = OsdView.cellUnit * 0.975f;
    size = baseSize;
  }

  @Override
  public void release() {
    super.release();
    if (imageLoader != null) {
      imageLoader.release();
    }
  }
}
