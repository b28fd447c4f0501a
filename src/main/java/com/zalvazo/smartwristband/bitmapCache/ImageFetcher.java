package com.zalvazo.smartwristband.bitmapCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.zalvazo.smartwristband.mobile.common.HttpOperations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into ImageViews: from the ImageCache when it holds them, else downloaded over
 * HTTP (the server setting of HttpOperations applies) into the "http" disk cache, decoded at about
 * the requested size and added to the ImageCache. The view shows the loading image meanwhile.
 */
public class ImageFetcher {

	private static final String TAG = "ImageFetcher";
	/** disk cache folder of the downloaded files (ImageCacheLoader clears it by this name) */
	private static final String HTTP_CACHE_DIR = "http";
	private static final long HTTP_CACHE_SIZE = 10 * 1024 * 1024;
	private static final int FADE_IN_TIME = 200;

	private final Context mContext;
	private final int mImageWidth;
	private final int mImageHeight;
	private final DiskLruCache mHttpCache;
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/** the URL each view waits for (main thread only), so a late result doesn't replace a newer one */
	private final Map<ImageView, String> mPending = new WeakHashMap<ImageView, String>();

	private ImageCache mImageCache;
	private int mLoadingImageId;
	private boolean mFadeInBitmap = true;
	private volatile boolean mExitTasksEarly = false;

	/**
	 * @param imageWidth  width the downloaded images are decoded to, about
	 * @param imageHeight height the downloaded images are decoded to, about
	 */
	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		mContext = context.getApplicationContext();
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		mHttpCache = new DiskLruCache(DiskLruCache.getDiskCacheDir(mContext, HTTP_CACHE_DIR), HTTP_CACHE_SIZE);
	}

	/**
	 * The drawable shown while an image loads.
	 */
	public void setLoadingImage(int resId) {
		mLoadingImageId = resId;
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	/**
	 * Whether a loaded image fades in over the loading image.
	 */
	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * True: pending loads stop and set nothing; false: loads run again.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * Shows the image of data (its URL) in imageView. Call on the main thread.
	 */
	public void loadImage(Object data, final ImageView imageView) {
		if (data == null || imageView == null) {
			return;
		}
		final String url = String.valueOf(data);
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(url) : null;
		if (bitmap != null) {
			mPending.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		mPending.put(imageView, url);
		if (mLoadingImageId != 0) {
			imageView.setImageResource(mLoadingImageId);
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = mExitTasksEarly ? null : fetchBitmap(url);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!url.equals(mPending.get(imageView))) {
							return;
						}
						mPending.remove(imageView);
						if (result != null && !mExitTasksEarly) {
							setImageBitmap(imageView, result);
						}
					}
				});
			}
		});
	}

	// worker thread: disk cache, else download and decode
	private Bitmap fetchBitmap(String url) {
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromDiskCache(url) : null;
		if (bitmap != null) {
			return bitmap;
		}
		try {
			File file = mHttpCache.get(url);
			if (file == null) {
				file = download(url);
			}
			if (file == null || mExitTasksEarly) {
				return null;
			}
			bitmap = decodeSampledBitmap(file.getPath(), mImageWidth, mImageHeight);
		} catch (IOException e) {
			Log.i(TAG, "download failed " + url + ": " + e);
			return null;
		}
		if (bitmap != null && mImageCache != null) {
			mImageCache.addBitmapToCache(url, bitmap);
		}
		return bitmap;
	}

	private File download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(HttpOperations.applyServerSetting(url))
				.openConnection();
		try {
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(30 * 1000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.i(TAG, "download " + url + ": HTTP " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return mHttpCache.put(url, in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
		if (mFadeInBitmap) {
			TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), drawable });
			imageView.setImageDrawable(transition);
			transition.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}
}
