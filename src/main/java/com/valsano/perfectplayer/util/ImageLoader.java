/*
 * Loads bitmaps into BadgeView widgets off the main thread, using a shared static LRU memory cache
 * and a map that holds the running task for each view. loadFile and load both go through
 * loadInternal, which cancels the view's previous task, answers from the cache when it can, and
 * otherwise starts a BitmapLoadTask. The task decodes a downsampled bitmap in the background. Back
 * on the main thread it pads the bitmap or replaces it with a drawn character, sets it on the
 * view, updates the cache and removes itself from the map.
 */
package com.valsano.perfectplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.marquee.BadgeView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class ImageLoader {
	
	private static boolean cacheActive = false; 
	private static HashMap<BadgeView, BitmapLoadTask> pendingTasks = new HashMap<BadgeView, BitmapLoadTask>();
	/**
	 * Created lazily by the first loadInternal call that has caching on. Keys are URL strings for
	 * decoded images and the character's string for placeholders.
	 */
	private static LruCache<String, Bitmap> memoryCache = null;

	public static void clearCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}
	}
	
	/**
	 * Loads a local image file into the given BadgeView; when no image can be
	 * loaded, the given character is drawn instead.
	 * 
	 * @param filename - path of the image, may be null
	 * @return true if the image was taken from the memory cache, false otherwise
	 */
	public static boolean loadFile(String filename, BadgeView v, int w, int h, 
			boolean enableCache, Character text) {
		URL url = null;
		// A null filename, or a path that can't become a URL, leaves url null, so only the
		// character placeholder can be shown.
		if (filename != null) {
			File f = new File(filename);
			try {
				url = f.toURI().toURL();
			} catch (MalformedURLException e) {
			}
		}
		return loadInternal(url, v, w, h, enableCache, true, text);
	}
	
	public static boolean load(URL url, BadgeView v, int w, int h, 
			boolean enableCache) {
		return loadInternal(url, v, w, h, enableCache, false, null);
	}
	
	public static void cancelLoad(BadgeView v) {
		if (v != null) {
			BitmapLoadTask task = pendingTasks.get(v);
			if (task != null) {
				task.cancel(true);
				pendingTasks.remove(v);
			}
		}
	}
	
	private static class BitmapLoadTask extends AsyncTask<Integer, Void, Bitmap> {
		
		private URL url = null;
		private BadgeView target = null;
		private Character text = null;
		/**
		 * Taken from the view's fit-inside setting. It decides whether decodeSampled keeps halving
		 * while either side exceeds the request or only while both sides do.
		 */
		private boolean anyDimension = true;
		private boolean usedPlaceholder = false;
		private boolean cacheEnabled;
		private boolean padToSquare;
		private boolean fromCache = false;
		/**
		 * Set to the larger requested side when decoding fails. createPlaceholder draws nothing
		 * while it is 0, for example when both sides were requested as 0.
		 */
		private int fallbackSize = 0;
		
		public BitmapLoadTask(URL url, BadgeView target, boolean enableCache, 
				boolean padToSquare, Character text) {
			this.url = url;
			this.target = target;
			this.cacheEnabled = enableCache;
			this.padToSquare = padToSquare;
			this.text = text;
			if (target != null) {
				anyDimension = target.isFitInside();
			}
		}
		
		private Bitmap createPlaceholder() {
			Bitmap result = null;
			
			if ((text != null) && fallbackSize > 0) {
				usedPlaceholder = true;
				
				if (cacheEnabled && memoryCache != null) {
					Bitmap b = memoryCache.get(text.toString());
					if (b != null) {
						fromCache = true;
						result = b;
					}
				}
				
				if (result == null) {
					// The text size is 80% of the side, and the square bitmap is then 1.2 times
					// the font's line height; for a side of 100 the text size is 80.
					int px = fallbackSize <= 0 ? 48 * 3 : fallbackSize;
					
					// Adjust font size
					px = px * 80 / 100;
					
					Paint p = new Paint();
					p.setAntiAlias(true);
					p.setColor(ThemeResources.logoTextColor);
					p.setTextSize(px);
					
					Paint.FontMetrics fm = p.getFontMetrics();
					float fh = fm.bottom - fm.top;
					px = Math.round(fh * 1.2f);
					
					Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(bmp);
					c.drawColor(ThemeResources.logoBackgroundColor);
					
					String st = text.toString();
					
					float px_bw = p.measureText(text.toString());
					float px_left = (px - px_bw) / 2;
					float px_top = (px - fh) / 2;
					
					// Places the baseline so the line box is centered vertically and split in the
					// ratio of ascent to descent.
					float px_y = px_top + (fh * (-fm.ascent) / (-fm.ascent + fm.descent));
					c.drawText(st, px_left, px_y, p);
					
					result = bmp;
				}
			}
			
			return result;
		}
		
		private Bitmap decodeSampled(int w, int h) {
			Bitmap result = null;
			
			if (url == null) {
				return null;
			} else if (w <= 0 || h <= 0) {
				try (InputStream in = url.openStream()) {
					result = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					Log.w("BitmapLoadTask", "Can't load image: " + url);
				}
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the image size. Each pass opens the URL again, because
				// decoding consumes the stream.
				options.inJustDecodeBounds = true;
				
				try (InputStream in = url.openStream()) {
					BitmapFactory.decodeStream(in, null, options);
				} catch (IOException e) {
					Log.w("BitmapLoadTask", "Can't get image stream: " + url);
					return null;
				}
				
				final int height = options.outHeight;
				final int width = options.outWidth;
				
				if (width < 1 || height < 1) { 
					Log.w("BitmapLoadTask", "Can't get image data: " + url);
					return null;
				}
	
				int inSampleSize = 1;
				
	            // Example: a 1000x600 image with a 200x200 request halves to 500x300. With
	            // anyDimension the factor grows 1, 2, 4 and stops when 125x75 fits. When both
	            // sides must exceed the request, it stops at 2, because 150 no longer exceeds 200.
	            if (height > h || width > w) {
	                final int halfHeight = height / 2;
	                final int halfWidth = width / 2;

	                // Double the power-of-2 sample size while the halved image still exceeds
	                // the requested size (in either or in both dimensions).
	                while (anyDimension ? ((halfHeight / inSampleSize) > h 
	        				|| (halfWidth / inSampleSize) > w) : 
	        					((halfHeight / inSampleSize) > h
	        					&& (halfWidth / inSampleSize) > w)) {
	                    inSampleSize *= 2;
	                }
	            }
				
				options.inSampleSize = inSampleSize;
				options.inJustDecodeBounds = false;
				
				try (InputStream in = url.openStream()) {
					result = BitmapFactory.decodeStream(in, null, options);
				} catch (IOException e) {
					Log.w("BitmapLoadTask", "Can't load image: " + url);
				}
			}
			
			return result;
		}
		
		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap result = null;
			
			if (isCancelled()) {
				return null;
			} else {
				int w = params[0];
				int h = params[1];
				
				result = decodeSampled(w, h);
				
				if (result == null && text != null) {
					fallbackSize = Math.max(w, h);
				}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A superseded or cancelled task leaves the view untouched.
			if (isCancelled()) {
				return;
			}

			// A landscape image whose four corners share one nonzero color is padded to a square
			// of its width in that color and drawn vertically centered. A 200x100 image lands at
			// y=50 in a 200x200 bitmap, and the original is recycled.
			if (padToSquare && result != null && result.getWidth() > result.getHeight()) {
				int pixel = result.getPixel(0, 0);
				if (pixel != 0 
						&& result.getPixel(result.getWidth() - 1, 0) == pixel
						&& result.getPixel(0, result.getHeight() - 1) == pixel
						&& result.getPixel(result.getWidth() - 1, result.getHeight() - 1) == pixel) {
					Bitmap b = Bitmap.createBitmap(result.getWidth(), result.getWidth(), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(b);
					c.drawColor(pixel);
					Paint p = new Paint();
					p.setAntiAlias(true);
					c.drawBitmap(result, 0, (result.getWidth() - result.getHeight()) / 2, p);
					
					result.recycle();
					result = b;
				}
			} else if (result == null) {
				result = createPlaceholder();
			}

			target.setBitmap(result);
			
			if (cacheEnabled) {
				// A decoded image is stored under its URL. A failed decode removes the URL key so
				// the next load tries again, and a freshly drawn placeholder is stored under its
				// character.
				if (url != null && !usedPlaceholder) {
					if (result != null) {
						memoryCache.put(url.toString(), result);
					} else {
						memoryCache.remove(url.toString());
					}
				} else {
					if (text != null && usedPlaceholder && !fromCache && result != null) {
						memoryCache.put(text.toString(), result);
					}
					if (url != null) {
						memoryCache.remove(url.toString());
					}
				}
			}
			
			pendingTasks.remove(target);
		}
		
		
	};
	
	private static boolean loadInternal(URL url, BadgeView v, int w, int h, 
			boolean enableCache, boolean padToSquare, Character text) {
		if (v == null) {
			return false;
		}

		if (pendingTasks.containsKey(v)) {
			BitmapLoadTask task = pendingTasks.get(v);
			task.cancel(true);
		}
		
		if (enableCache && memoryCache == null) {
			// The cache holds a tenth of the maximum heap counted in KiB, and entries are sized in
			// KiB, so a 256 MiB heap gives a 26214 KiB cache.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			final int cacheSize = maxMemory / 10;
			
			memoryCache = new LruCache<String, Bitmap>(cacheSize) {
				
				protected int sizeOfBitmap(String key, Bitmap value) {
					return value.getByteCount() / 1024;
				}

				@Override
				protected int sizeOf(String key, Bitmap value) {
					return sizeOfBitmap(key, value);
				}
			};
		}

		// A hit is set on the view synchronously and reported by returning true. When there is a
		// URL, only the URL key is checked, so a cached placeholder is used only when no URL is
		// given.
		if (enableCache && (url != null || text != null)) {
			Bitmap b = memoryCache.get(url != null ? url.toString() : text.toString());
			if (b != null) {
				v.setBitmap(b);
				return true;
			}
		}

		BitmapLoadTask task = new BitmapLoadTask(url, v, enableCache, padToSquare, text);
		pendingTasks.put(v, task);
		task.execute(w, h);
		
		return false;
	}
	
	public static void enableCache() {
		cacheActive = true;
	}
	
	public static void disableCache() {
		if (cacheActive) {
			clearCache();
			cacheActive = false;
		}
	}
}
