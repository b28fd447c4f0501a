/*
 * Provides one shared loader that places images into ImageViews through a cached ImageFetcher.
 * getInstance builds the loader lazily on its first call. The constructor sets 500x500 resize
 * bounds, a placeholder drawable and an ImageCache under BITMAP_CACHE. The remaining methods
 * forward to the fetcher, and clearCahe also clears a disk cache named http.
 */
package com.zalvazo.smartwristband.bitmapCache;

import android.content.Context;
import android.widget.ImageView;

import com.zalvazo.smartwristband.mobile.R;

public class ImageCacheLoader {
	
	private static ImageCacheLoader mInstance = null;
	private static final String IMAGE_CACHE_DIR = "BITMAP_CACHE";
	private ImageFetcher mImageLoad = null;
	private int mDefaultWidth = 500;
	private int mDefaultHeight = 500;
	private Context mContext;
	
	private ImageCacheLoader(Context context) {
		mContext = context;
		//  get cache params
		ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
		//mContext, mDefaultWidth, mDefaultHeigth是指从network读下来的图片要resize的大小
		mImageLoad = new ImageFetcher(mContext, mDefaultWidth, mDefaultHeight);
		//load simple image
		mImageLoad.setLoadingImage(R.drawable.empty_photo);
		mImageLoad.setImageCache(new ImageCache(mContext, imageCacheParams));
	}
	
	/**
	 * synchronized ensures concurrent first calls create a single instance. The context from the
	 * first call is kept, and later contexts are ignored.
	 */
	public synchronized static ImageCacheLoader getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ImageCacheLoader(context);
		}
		return mInstance;
	}
	
	/**
	 * 清除缓存的图片
	 */
	public void clearCahe() {
		ImageCache imageCache = mImageLoad.getImageCache();
		// Both the memory caches and the http disk cache are cleared only when a cache is attached
		// to the fetcher.
		if (imageCache != null) {
			mImageLoad.getImageCache().clearCaches();
			// 清除缓存
			DiskLruCache.clearCache(mContext, "http");
		}
	}
	

	/**
	 *  是否需要加载fade-in image
	 */
	public void setImageFadeIn(boolean fadeIn) {
		mImageLoad.setImageFadeIn(fadeIn);
	}
	
	/**
	 * 控制进程
	 */
	public void controlDownloadThread(boolean isExit) {
		// isExit is passed straight to the fetcher's exit-tasks-early flag.
		mImageLoad.setExitTasksEarly(isExit);
	}
	
	/**
	 * 加载图片
	 */
	public void loadImage(Object obj , ImageView imageView) {
		mImageLoad.loadImage(obj, imageView);
	}

}
