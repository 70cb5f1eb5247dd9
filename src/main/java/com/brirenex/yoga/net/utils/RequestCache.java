package com.brirenex.yoga.net.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.WeakHashMap;

/**
 * Keeps the CACHE_LIMIT (5) most recent urls; history drives eviction, oldest first.
 */
public class RequestCache {

	private static int CACHE_LIMIT = 5;

	private LinkedList<String> history = new LinkedList<String>();
	private Hashtable<String, String> cache = new Hashtable<String, String>();
	/**
	 * Entries here can disappear once their url string is no longer referenced elsewhere.
	 */
	private WeakHashMap<String, InputStream> inputStreamCache = new WeakHashMap<String, InputStream>();

	/**
	 * Putting the same url twice adds it to history twice. Evicting the older copy removes the
	 * entry even though the newer put is still in history. An evicted url leaves both maps.
	 */
	public void put(String url, String data) {
		history.add(url);
		if (history.size() > CACHE_LIMIT) {
			String old_url = history.poll();
			cache.remove(old_url);
			inputStreamCache.remove(old_url);
		}
		cache.put(url, data);
	}

	/**
	 * Shares history with string puts, and closes an evicted stream before dropping it.
	 */
	public void put(String url, InputStream data) {
		history.add(url);
		if (history.size() > CACHE_LIMIT && inputStreamCache != null) {
			String old_url = history.poll();

			InputStream old_data = inputStreamCache.get(old_url);
			if (old_data != null) {
				try {
					old_data.close();
				} catch (IOException e) {
					if (old_data != null) {
						try {
							old_data.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			inputStreamCache.remove(old_url);
			cache.remove(old_url);
		}
		inputStreamCache.put(url, data);
	}

	public String getStrData(String url) {
		return cache.get(url);
	}

	public InputStream getStreamData(String url) {
		return inputStreamCache.get(url);
	}

}
