package com.brirenex.yoga.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An item of the live FM channel: starttime is "HH:mm", timelength is in seconds.
 */
public class Yogafm implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String path;
	private String starttime;
	private int timelength;
	private String ad;

	public Yogafm(JSONObject o) {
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
