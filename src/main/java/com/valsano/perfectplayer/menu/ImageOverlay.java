/*
 * Shows a titled panel: a scrolling title in the header, one list row of subtitle text, and an
 * image in a quarter of the panel width beside that row. The image sits on the right, or on the
 * left for right-to-left layouts. Callers drive it through setTexts, which builds the header and
 * row on the first call, replaces each only when its text changes, and then passes the image URL
 * to loadImage. layoutChildren sizes the row around the image according to imageVisible, draw
 * paints the image over the list, and release recycles the image view.
 */
package com.valsano.perfectplayer.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.marquee.BadgeView;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.FileItem;
import com.valsano.perfectplayer.marquee.overlay.TextItem;
import com.valsano.perfectplayer.util.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ImageOverlay extends BaseList
{
    private FileItem titleItem = null;

    private TextItem subtitleItem = null;

    private BadgeView imageView = null;

    private boolean imageVisible = true;

    /**
     * URL of the last requested image; loadImage compares against it so repeated calls with the
     * same URL neither reload nor blank the image.
     */
    private String imageUrl = null;

    public ImageOverlay(OsdView osdView)
    {
        super(osdView, 0, 0, 0, 0, 0, 0, 0);

        // For right-to-left layouts the 0.006 entry moves from the last to the second position of
        // the padding and margin arrays, mirroring the inset.
        if (OsdView.isRtlLayout)
        {
            setPadding(new float[] {0.003f, 0.006f, 0.003f, 0f});
            setMargins(new float[] {0.003f, 0.006f, 0.003f, 0f});
        }
        else
        {
            setPadding(new float[] {0.003f, 0f, 0.003f, 0.006f});
            setMargins(new float[] {0.003f, 0f, 0.003f, 0.006f});
        }

        setScrollbarVisible(false);
        setSelectionVisible(false);
    }

    private void loadImage(String url)
    {
        // The image view is created on the first call only, at the same bounds layoutChildren
        // later assigns: x 0.75 (0 for RTL), width 0.25, starting 1/16 down.
        if (imageView == null)
        {
            imageView = new BadgeView(true);
            if (OsdView.isRtlLayout)
            {
                imageView.setBounds(0f, 1f / 16f, 0.25f, boundHeight - headerHeight);
                imageView.setPadding(new float[] {0.003f, 0.006f, 0.003f, 0f});
            }
            else
            {
                imageView.setBounds(0.75f, 1f / 16f, 0.25f, boundHeight - headerHeight);
                imageView.setPadding(new float[]{0.003f, 0f, 0.003f, 0.006f});
            }
            imageView.setBackgroundVisible(false);
            imageView.setScaleType(1);
        }

        // A null stored URL always takes this branch. A different URL clears the old bitmap first,
        // so the old image is not shown while the new one loads.
        if (imageUrl == null || !imageUrl.equals(url))
        {
            imageUrl = url;

            // Clear the previous image
            imageView.setBitmap(null);

            URL imgUrl = null;
            // A malformed URL leaves imgUrl null, and that null is what ImageLoader.load receives.
            try {
                imgUrl = new URL(url);
            } catch (MalformedURLException ignore) {}
            ImageLoader.load(imgUrl, imageView, 0, 0, true);
        }
    }

    public void setTexts(String title, String subtitle, String imageUrl)
    {
        boolean itemsChanged = false;

        // initialLoad makes the header and row get set on the first call even when the given text
        // is null.
        boolean initialLoad = titleItem == null;

        if (initialLoad)
        {
            titleItem = new FileItem();
            titleItem.backgroundColor = ThemeResources.titleBackgroundColor;
            titleItem.textColor = ThemeResources.titleTextColor;
            titleItem.alignment = 1;
            titleItem.setScrolling(true, 2000, 2000);
        }
        // A switch between null and text counts as a change; calling again with the same title
        // skips setHeader.
        if (title == null && titleItem.text != null ||
                title != null && !title.equals(titleItem.text) || initialLoad)
        {
            titleItem.text = title;
            setHeader(titleItem);
        }

        if (subtitleItem == null)
        {
            subtitleItem = new TextItem();
            subtitleItem.textColor = ThemeResources.textColor;
            subtitleItem.lineHeight = 0.035375f * OsdView.scaleFactors[OsdView.layoutMode];
        }
        if (initialLoad || subtitle == null && subtitleItem.text != null ||
                subtitle != null && !subtitle.equals(subtitleItem.text))
        {
            subtitleItem.text = subtitle;
            subtitleItem.update();

            itemsChanged = true;
        }

        // The row list holds only the subtitle item and is replaced only when the subtitle
        // changed.
        if (itemsChanged)
        {
            ArrayList<ListItem> rows = new ArrayList<ListItem>(1);
            rows.add(subtitleItem);

            setItems(rows);
        }

        loadImage(imageUrl);
    }

    @Override
    public int[] draw(Canvas canvas)
    {
        // The image is painted after the list so it lies on top; the list's result is returned
        // unchanged.
        int[] result = super.draw(canvas);

        if (imageVisible && imageView != null)
        {
            imageView.draw(canvas);
        }

        return result;
    }

    @Override
    public void layoutChildren()
    {
        // With no subtitle row there is nothing to size, so the image bounds are left as they are
        // too.
        if (items == null || items.size() <= 0)
        {
            return;
        }

        // The image takes a quarter of the width on the left (RTL) or right side
        if (OsdView.isRtlLayout)
        {
            ListItem item = items.get(0);
            // With the image shown and a panel width of 1.0, the row is 0.75 wide; in RTL it also
            // starts 0.25 further right, leaving x 0 to 0.25 for the image.
            item.setBounds(boundX + (imageVisible ? 0.25f : 0f), boundY + headerHeight,
                    boundWidth - (imageVisible ? 0.25f : 0f), boundHeight - headerHeight);
            if (imageView != null)
            {
                imageView.setBounds(0f, 1f / 16f, 0.25f, boundHeight - headerHeight);
            }
        }
        else
        {
            ListItem item = items.get(0);
            item.setBounds(boundX, boundY + headerHeight,
                    boundWidth - (imageVisible ? 0.25f : 0f), boundHeight - headerHeight);
            if (imageView != null)
            {
                imageView.setBounds(0.75f, 1f / 16f, 0.25f, boundHeight - headerHeight);
            }
        }
    }

    @Override
    public void release()
    {
        super.release();

        if (imageView != null)
        {
            imageView.recycle();
        }
    }

    /**
     * Only stores the flag; row width and image drawing follow it at the next layoutChildren and
     * draw calls.
     */
    public void setImageVisible(boolean imageVisible)
    {
        this.imageVisible = imageVisible;
    }

    /**
     * Returns null until setTexts has created the image view.
     */
    public Bitmap getBitmap()
    {
        return imageView != null ? imageView.getBitmap() : null;
    }
}
