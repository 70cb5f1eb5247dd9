package com.brirenex.yoga.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A programme of the live yoga TV channel: starttime is "HH:mm", timelength is in seconds.
 */
public class Yogatv implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String path;
	private String starttime;
	private int timelength;

	public Yogatv(JSONObject o) {
		title = o.optString("title");
		path = o.optString("path");
		starttime = o.optString("starttime");
		timelength = o.optInt("timelength");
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
}
