package com.brirenex.yoga;

import com.brirenex.yoga.model.RoleInfo;
import com.brirenex.yoga.model.UserProfile;

import java.util.List;

/**
 * What the app keeps while it runs: the logged-in user's token, profile and roles, and the
 * online number the server last gave.
 */
public class GlobalData {

	private UserProfile userProfile;
	private List<RoleInfo> roleInfo;
	private String token;
	private int onlineNumber;

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	public List<RoleInfo> getRoleInfo() {
		return roleInfo;
	}

	public void setRoleInfo(List<RoleInfo> roleInfo) {
		this.roleInfo = roleInfo;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getOnlineNumber() {
		return onlineNumber;
	}

	public void setOnlineNumber(int onlineNumber) {
		this.onlineNumber = onlineNumber;
	}
}
