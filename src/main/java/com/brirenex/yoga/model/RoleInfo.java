package com.brirenex.yoga.model;

import java.io.Serializable;

/**
 * A membership role: auth lists the content types it grants ("vod,aod"), expiry_date is
 * "yyyy-MM-dd", the last day it is valid.
 */
public class RoleInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String expiry_date;
	private String auth;

	public RoleInfo(String name, String expiry_date, String auth) {
		this.name = name;
		this.expiry_date = expiry_date;
		this.auth = auth;
	}

	public String getName() {
		return name;
	}

	public String getExpiry_date() {
		return expiry_date;
	}

	public String getAuth() {
		return auth;
	}
}
