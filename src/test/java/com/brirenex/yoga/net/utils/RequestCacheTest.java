package com.brirenex.yoga.net.utils;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class RequestCacheTest {

	/** Interned literals: the stream cache holds its keys weakly. */
	private static final String[] URLS = { "u0", "u1", "u2", "u3", "u4", "u5" };

	@Test
	public void keepsTheFiveMostRecentStrings() {
		RequestCache cache = new RequestCache();
		for (int i = 0; i < URLS.length; i++)
			cache.put(URLS[i], "d" + i);
		assertNull(cache.getStrData("u0"));
		for (int i = 1; i < URLS.length; i++)
			assertEquals("d" + i, cache.getStrData(URLS[i]));
	}

	@Test
	public void closesAndDropsTheOldestOfSixStreams() {
		RequestCache cache = new RequestCache();
		final boolean[] closed = new boolean[URLS.length];
		InputStream[] streams = new InputStream[URLS.length];
		for (int i = 0; i < URLS.length; i++) {
			final int n = i;
			streams[i] = new ByteArrayInputStream(new byte[0]) {
				@Override
				public void close() {
					closed[n] = true;
				}
			};
			cache.put(URLS[i], streams[i]);
		}
		assertNull(cache.getStreamData("u0"));
		assertTrue(closed[0]);
		for (int i = 1; i < URLS.length; i++) {
			assertSame(streams[i], cache.getStreamData(URLS[i]));
			assertFalse(closed[i]);
		}
	}
}
