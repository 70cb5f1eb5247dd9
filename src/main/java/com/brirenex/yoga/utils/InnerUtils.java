package com.brirenex.yoga.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.activity.LoginActivity;
import com.brirenex.yoga.activity.UpgradeActivity;
import com.brirenex.yoga.model.JsonResultObj;
import com.brirenex.yoga.model.RoleInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's own rules: time formats, the login and membership checks, and the server's general
 * answers.
 */
public class InnerUtils {

	/**
	 * 125 seconds give "02:05".
	 */
	public static String secondToMinute(int seconds) {
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * 3725 seconds give "01:02:05".
	 */
	public static String sencodToTime(int seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60,
				seconds % 60);
	}

	/**
	 * The end of a programme that starts at "HH:mm" and lasts timelength seconds, on a 24-hour
	 * clock: "23:30" and 3600 give "00:30".
	 */
	public static String getEndTimeString(String starttime, int timelength) {
		String[] hm = starttime.split(":");
		int minutes = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) + timelength / 60;
		return String.format(Locale.US, "%02d:%02d", minutes / 60 % 24, minutes % 60);
	}

	public static void showToast(String msg) {
		Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Without a token, sends the user to the login screen, which comes back to this screen, and
	 * closes this one.
	 */
	public static void checkLogin(Activity activity) {
		if (MyApplication.getInstance().getGlobalData().getToken() == null) {
			Intent i = new Intent(activity, LoginActivity.class);
			i.putExtra("redirect", activity.getClass().getSimpleName());
			activity.startActivity(i);
			activity.finish();
		}
	}

	/**
	 * True while the logged-in user holds a role that grants this content type and whose expiry
	 * date is today or later.
	 */
	public static boolean hasAuth(String type) {
		List<RoleInfo> roles = MyApplication.getInstance().getGlobalData().getRoleInfo();
		if (MyApplication.getInstance().getGlobalData().getToken() == null || roles == null) {
			return false;
		}
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		for (RoleInfo role : roles) {
			if (role.getAuth() != null && Arrays.asList(role.getAuth().split(",")).contains(type)
					&& role.getExpiry_date() != null && role.getExpiry_date().compareTo(today) >= 0) {
				return true;
			}
		}
		return false;
	}

	public static void showAuthCheckDialog(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle("会员内容")
				.setMessage("您还不是会员或会员已到期，升级会员后即可观看。")
				.setPositiveButton("升级", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, UpgradeActivity.class));
					}
				}).setNegativeButton("取消", null).show();
	}

	public static List<RoleInfo> parseRoleInfo(JSONArray ja) {
		List<RoleInfo> roles = new ArrayList<RoleInfo>();
		for (int i = 0; ja != null && i < ja.length(); i++) {
			JSONObject o = ja.optJSONObject(i);
			roles.add(new RoleInfo(o.optString("name"), o.optString("expiry_date"), o.optString("auth")));
		}
		return roles;
	}

	/**
	 * Reads {"ok":..,"msg":..,"data":..}; null when json is null or not such an object.
	 */
	public static JsonResultObj handleGeneralJsonResultObj(String json) {
		try {
			JSONObject o = new JSONObject(json);
			return new JsonResultObj(o.getBoolean("ok"), o.optString("msg"), o.optString("data"));
		} catch (Exception e) {
			return null;
		}
	}
}
