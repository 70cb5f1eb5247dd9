package com.brirenex.yoga.model;

import org.json.JSONObject;

/**
 * An item of the live music channel.
 */
public class Yogamusic extends Yogatv {

	private static final long serialVersionUID = 1L;

	public Yogamusic(JSONObject o) {
		super(o);
	}
}
