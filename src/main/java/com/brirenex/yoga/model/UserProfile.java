package com.brirenex.yoga.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The logged-in user's profile as the server sends it; the roles stay raw until
 * InnerUtils.parseRoleInfo reads them.
 */
public class UserProfile {

	private String username;
	private String email;
	private JSONArray roleInfo;

	public UserProfile(JSONObject o) {
		username = o.optString("username");
		email = o.optString("email");
		roleInfo = o.optJSONArray("roleinfo");
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	public JSONArray getRoleInfo() {
		return roleInfo;
	}
}
