/*
 * Holds one audio item parsed from a server JSON object; a missing key gives 0 or an empty string
 * instead of an error.
 */
package com.brirenex.yoga.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An audio on demand; timelength is in seconds, ad is the text for the marquee.
 */
public class Aod implements Serializable {

	private static final long serialVersionUID = 1L;

	private int aid;
	private String title;
	private String path;
	private int timelength;
	private String ad;

	public Aod(JSONObject o) {
		aid = o.optInt("aid");
		title = o.optString("title");
		path = o.optString("path");
		timelength = o.optInt("timelength");
		ad = o.optString("ad");
	}

	public int getAid() {
		return aid;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The only setter, so the path can be replaced after parsing while the other fields stay as
	 * read.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public int getTimelength() {
		return timelength;
	}

	public String getAd() {
		return ad;
	}
}
