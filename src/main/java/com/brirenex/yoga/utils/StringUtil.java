package com.brirenex.yoga.utils;

public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * The last path segment of the url without its query: "http://h/a/b.mp3?x=1" gives "b.mp3".
	 */
	public static String convertUrlToFileName(String url) {
		int q = url.indexOf('?');
		if (q >= 0) {
			url = url.substring(0, q);
		}
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
