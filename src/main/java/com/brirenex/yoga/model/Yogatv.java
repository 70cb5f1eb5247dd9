package com.brirenex.yoga.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A programme of the live yoga TV channel, and the base of the FM and music channels' items:
 * starttime is "HH:mm", timelength is in seconds, ad is the text for the marquee.
 */
public class Yogatv implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String path;
	private String starttime;
	private int timelength;
	private String ad;

	public Yogatv(JSONObject o) {
		title = o.optString("title");
		path = o.optString("path");
		starttime = o.optString("starttime");
		timelength = o.optInt("timelength");
		ad = o.optString("ad");
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	public String getStarttime() {
		return starttime;
	}

	public int getTimelength() {
		return timelength;
	}

	public String getAd() {
		return ad;
	}
}
