/*
 * Holds one video item parsed from a server JSON object; missing keys read as 0 or an empty
 * string.
 */
package com.brirenex.yoga.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A video on demand; timelength is in seconds.
 */
public class Vod implements Serializable {

	private static final long serialVersionUID = 1L;

	private int vid;
	private String title;
	private String path;
	private int timelength;

	public Vod(JSONObject o) {
		vid = o.optInt("vid");
		title = o.optString("title");
		path = o.optString("path");
		timelength = o.optInt("timelength");
	}

	public int getVid() {
		return vid;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Lets the path be replaced after parsing; the other fields stay as read.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public int getTimelength() {
		return timelength;
	}
}
