/*
 * Image helpers exposed to JavaScript in a WebView: square thumbnails, reading an image's size and
 * type without decoding pixels, and downscaling to a file. Each method reports failure by
 * returning false or an error JSON rather than throwing into the page, and toThumbnail and resize
 * keep the last Throwable in lastError.
 */
package com.norteren.ab;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class JSBitmaps {
	private WebView webView;
	private Throwable lastError;

	public JSBitmaps(WebView webView) {
		this.webView = webView;
	}

	@JavascriptInterface
	public boolean toThumbnail(String src, String dst, int iconSize) {
		try {
			InputStream imageStream = new FileInputStream(src);
			Bitmap image = BitmapFactory.decodeStream(imageStream);
			imageStream.close();
			// extractThumbnail centre-crops to an iconSize square, and the result is written as
			// PNG whatever dst is called.
			Bitmap thumbnail = ThumbnailUtils.extractThumbnail(image,
					iconSize, iconSize);
			FileOutputStream fos = new FileOutputStream(dst);
			try {
				thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}
			return true;
		} catch (Throwable e) {
			Log.e("JSBitmaps", "error", e);
			lastError = e;
			return false;
		}
	}

	@JavascriptInterface
	public String decodeBounds(String file) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// With inJustDecodeBounds only the out fields are filled and no bitmap is returned;
			// org.json drops the mimeType key when it is null.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file, opts);
			JSONObject jo = new JSONObject();
			jo.put("height", opts.outHeight);
			jo.put("width", opts.outWidth);
			jo.put("mimeType", opts.outMimeType);
			return jo.toString();
		} catch (Throwable e) {
			Log.e("JSBitmaps", "error", e);
			try {
				JSONObject jo = new JSONObject();
				jo.put("error", e.toString());
				return jo.toString();
			} catch (Throwable th) {
				throw new Error(th);
			}
		}
	}

	/**
	 * Resize bitmap.
	 * 
	 * @param src
	 *            absolute path of the source bitmap
	 * @param dst
	 *            absolute path of the output bitmap
	 * @param sampleSize
	 *            Android SampleSize argument, values 1=original size, more than
	 *            1=decrease
	 * @param maxWidth
	 *            max image width
	 * @param maxHeight
	 *            max image height
	 * @return true if writing dst succeeded
	 */
	@JavascriptInterface
	public boolean resize(String src, String dst, int sampleSize,
			int maxWidth, int maxHeight, int quality) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(src, options);
			// The full decode below overwrites the out sizes, so the sizes used for scaling are
			// the sampled ones.
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeFile(src, options);
			// A 0 for either limit turns scaling off; otherwise the larger ratio wins, e.g.
			// 2000x1500 after sampling with limits 1000x1000 gives wScale 2.0 and hScale 1.5, so
			// the output is 1000x750.
			if (maxWidth != 0 && maxHeight != 0 && (options.outHeight > maxHeight || options.outWidth > maxWidth)) {
				// 0.1 stands in for an axis within its limit, so the other axis's ratio, which is
				// above 1 here, always wins.
				float 
					hScale = 0.1f, 
					wScale = 0.1f;
				if (options.outHeight > maxHeight)
					hScale = (float) options.outHeight / maxHeight;
				if (options.outWidth > maxWidth)
					wScale = (float) options.outWidth / maxWidth;
				int width, height;
				if (wScale > hScale) {
					width = maxWidth;
					height = (int) (options.outHeight / wScale);
				} else {
					height = maxHeight;
					width = (int) (options.outWidth / hScale);
				}
				Log.i("JSBitmaps", "width="+width+", height="+height);
				bm = Bitmap.createScaledBitmap(bm, width, height, false);
			}
			FileOutputStream fos = new FileOutputStream(dst);
			// Only a .png suffix, in any case, selects PNG; any other name is written as JPEG at
			// the given quality.
			boolean isPNG = dst.toLowerCase().endsWith(".png");
			try {
				bm.compress(isPNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, fos);
			} finally {
				fos.close();
			}
			return true;
		} catch (Throwable e) {
			Log.e("JSBitmaps", "error", e);
			lastError = e;
			return false;
		}
	}

}
