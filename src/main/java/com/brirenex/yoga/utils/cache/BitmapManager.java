/*
 * Keeps decoded bitmaps in a two-tier memory cache keyed by string id. New entries go into a
 * strongly held, access-ordered map. When that map grows past its capacity, the least recently
 * used entry moves into a map of soft references, which the garbage collector may clear. Lookups
 * check the strong map first, then the soft one.
 */
package com.brirenex.yoga.utils.cache;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapManager {
	private static int HARD_CACHE_CAPACITY = 18;
	private static boolean isset = false;
	
	/**
	 * Only the first call takes effect. The maps were already sized from the default of 18, so a
	 * new value changes only the eviction threshold.
	 */
	public static void setCapacity(int capacity){
		if(!isset){
			HARD_CACHE_CAPACITY = capacity;
			isset = true;
		}
	}
	
	/**
	 * The true flag orders entries by access, so the eldest entry is always the least recently
	 * used.
	 */
	private final static HashMap<String, Bitmap> sHardBitmapCache = new LinkedHashMap<String, Bitmap>(
			HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = -57738079457331894L;

		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
			if (size() > HARD_CACHE_CAPACITY) {
				sSoftBitmapCache.put(eldest.getKey(),
						new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			} else
				return false;
		}
	};

	private final static ConcurrentHashMap<String , SoftReference<Bitmap>> sSoftBitmapCache =
			new ConcurrentHashMap<String , SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);

	public static Bitmap getBitmap(String id) {
		synchronized (sHardBitmapCache) {
			final Bitmap bitmap = sHardBitmapCache.get(id);
			if (bitmap != null) {
				// Removing and re-adding the entry puts the id at the newest end of the order.
				sHardBitmapCache.remove(id);
				sHardBitmapCache.put(id, bitmap);

				return bitmap;
			}
		}

		SoftReference<Bitmap> bitmapReference = null;
		try{
			 bitmapReference = sSoftBitmapCache.get(id);
		}catch(Exception e){
			e.printStackTrace();
		}
		if (bitmapReference != null) {
			final Bitmap bitmap = bitmapReference.get();
			if (bitmap != null) {
				Log.d("bm", "--------------------retrive image from softReference map----------------------");
				return bitmap;
			} else {
				Log.d("bm", "--------------------Soft reference has been Garbage Collected----------------------");
			
				sSoftBitmapCache.remove(id);
			}
		}
		return null;
	}

	public static void putBitmap(String id, Bitmap bitmap) {
		synchronized (sHardBitmapCache) {
			sHardBitmapCache.put(id, bitmap);
		}
	}

	public static void cleanBitmap() {
		sSoftBitmapCache.clear();
		synchronized (sHardBitmapCache) {
			sHardBitmapCache.clear();
		}
		System.gc();
	}
}
