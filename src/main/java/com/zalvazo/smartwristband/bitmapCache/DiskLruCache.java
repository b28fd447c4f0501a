package com.zalvazo.smartwristband.bitmapCache;

import android.content.Context;

import com.zalvazo.smartwristband.mobile.common.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A folder of cached files, one per key (its name a hash of the key). When the folder grows past its
 * size, the least recently used files are deleted.
 */
public class DiskLruCache {

	private final File mCacheDir;
	private final long mMaxSize;

	/**
	 * @param cacheDir the folder, created when missing
	 * @param maxSize  bytes kept at most
	 */
	public DiskLruCache(File cacheDir, long maxSize) {
		mCacheDir = cacheDir;
		mMaxSize = maxSize;
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
	}

	/**
	 * The cache folder uniqueName of the app (external cache dir, else internal).
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		return AppUtils.getExternalCacheDir(context, uniqueName);
	}

	/**
	 * Deletes every file of the cache folder uniqueName.
	 */
	public static void clearCache(Context context, String uniqueName) {
		deleteFiles(getDiskCacheDir(context, uniqueName));
	}

	/**
	 * The cached file of key, or null; a hit counts as a use.
	 */
	public synchronized File get(String key) {
		File file = fileOf(key);
		if (!file.exists()) {
			return null;
		}
		file.setLastModified(System.currentTimeMillis());
		return file;
	}

	/**
	 * Stores the stream's bytes as the file of key and returns it.
	 */
	public synchronized File put(String key, InputStream in) throws IOException {
		File file = fileOf(key);
		File temp = new File(mCacheDir, file.getName() + ".tmp");
		OutputStream out = new FileOutputStream(temp);
		try {
			byte[] buffer = new byte[8 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("cannot store " + file);
		}
		trimToSize();
		return file;
	}

	/**
	 * Deletes every file of this cache.
	 */
	public synchronized void clearCache() {
		deleteFiles(mCacheDir);
	}

	private File fileOf(String key) {
		return new File(mCacheDir, hashKey(key));
	}

	private void trimToSize() {
		File[] files = mCacheDir.listFiles();
		if (files == null) {
			return;
		}
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				long diff = a.lastModified() - b.lastModified();
				return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
			}
		});
		for (int i = 0; i < files.length && size > mMaxSize; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}

	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private static String hashKey(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		} catch (IOException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
