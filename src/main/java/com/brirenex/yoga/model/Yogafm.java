package com.brirenex.yoga.model;

import org.json.JSONObject;

/**
 * An item of the live FM channel.
 */
public class Yogafm extends Yogatv {

	private static final long serialVersionUID = 1L;

	public Yogafm(JSONObject o) {
		super(o);
	}
}
