package com.zalvazo.smartwristband.bitmapCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * The decoded images: in a memory LruCache (an eighth of the heap) and, as PNG files, in a disk
 * cache folder named by ImageCacheParams.
 */
public class ImageCache {

	private static final String TAG = "ImageCache";
	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

	private final LruCache<String, Bitmap> mMemoryCache;
	private final DiskLruCache mDiskCache;

	/**
	 * Where the cache keeps its files.
	 */
	public static class ImageCacheParams {
		private final String mUniqueName;

		/**
		 * @param uniqueName name of the disk cache folder
		 */
		public ImageCacheParams(String uniqueName) {
			mUniqueName = uniqueName;
		}
	}

	public ImageCache(Context context, ImageCacheParams cacheParams) {
		int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024 + 1;
			}
		};
		mDiskCache = new DiskLruCache(DiskLruCache.getDiskCacheDir(context, cacheParams.mUniqueName),
				DISK_CACHE_SIZE);
	}

	/**
	 * Keeps bitmap under key in memory and on disk.
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		mMemoryCache.put(key, bitmap);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		try {
			mDiskCache.put(key, new ByteArrayInputStream(out.toByteArray()));
		} catch (IOException e) {
			Log.i(TAG, "disk cache write failed: " + e);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * The bitmap of key from the disk cache (then also kept in memory), or null. Not on the main
	 * thread.
	 */
	public Bitmap getBitmapFromDiskCache(String key) {
		File file = mDiskCache.get(key);
		if (file == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * Empties the memory and the disk cache.
	 */
	public void clearCaches() {
		mMemoryCache.evictAll();
		mDiskCache.clearCache();
	}
}
