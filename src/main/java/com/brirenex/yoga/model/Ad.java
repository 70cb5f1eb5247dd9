package com.brirenex.yoga.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An ad tile: the small image shown on the tile and the big one shown over the tiles.
 */
public class Ad implements Serializable {

	private static final long serialVersionUID = 1L;

	private String small;
	private String big;

	public Ad(JSONObject o) {
		small = o.optString("small");
		big = o.optString("big");
	}

	public String getSmall() {
		return small;
	}

	public String getBig() {
		return big;
	}
}
