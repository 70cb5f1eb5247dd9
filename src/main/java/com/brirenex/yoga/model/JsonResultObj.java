package com.brirenex.yoga.model;

/**
 * The answer to a call that acts: whether it worked, the server's message, and its data (the
 * token, for a login).
 */
public class JsonResultObj {

	private boolean ok;
	private String msg;
	private String data;

	public JsonResultObj(boolean ok, String msg, String data) {
		this.ok = ok;
		this.msg = msg;
		this.data = data;
	}

	public boolean isOk() {
		return ok;
	}

	public String getMsg() {
		return msg;
	}

	public String getData() {
		return data;
	}
}
