/*
 * Builds request URLs from a shared base address, sends them through Caller and turns the JSON
 * answers into model objects. List calls go through list, which throws WSError on text that is not
 * an array. Single-object calls go through getObject, which swallows every failure and answers
 * null. The ad, online-number and send-code calls also catch WSError and answer null or 0, so only
 * the list, category, user-info and login calls make their callers handle it.
 */
package com.brirenex.yoga.net;

import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.exception.WSError;
import com.brirenex.yoga.model.Ad;
import com.brirenex.yoga.model.Aod;
import com.brirenex.yoga.model.JsonResultObj;
import com.brirenex.yoga.model.UserProfile;
import com.brirenex.yoga.model.Vod;
import com.brirenex.yoga.model.Yogafm;
import com.brirenex.yoga.model.Yogamusic;
import com.brirenex.yoga.model.Yogatv;
import com.brirenex.yoga.net.utils.Caller;
import com.brirenex.yoga.utils.InnerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The calls to the content server. Requests go through Caller against the base address that
 * MyApplication reads at start; answers are parsed from JSON. The calls whose callers do not catch
 * WSError answer null when the server cannot be reached.
 */
public class Api<T> {

	/**
	 * Static, so every Api instance shares it; it stays null until MyApplication.onCreate calls
	 * setBaseUrl.
	 */
	private static String baseUrl;

	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public String BuildUrl(String suffix) {
		return baseUrl + suffix;
	}

	public String doGet(String url, boolean isCache) throws WSError {
		return Caller.getStrByGet(url, isCache);
	}

	/**
	 * Passes false for the cache flag, so none of the calls built here asks for the request cache.
	 */
	private String get(String suffix, HashMap<String, String> params) throws WSError {
		return Caller.getStrByGet(BuildUrl(suffix), params, false);
	}

	/**
	 * Takes alternating keys and values: params("vid", "7") gives {vid=7}. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
	 */
	private HashMap<String, String> params(String... keyValues) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * The object the server answers, or null when it is empty, unreachable or not JSON.
	 */
	private JSONObject getObject(String suffix, HashMap<String, String> params) {
		try {
			JSONObject o = new JSONObject(get(suffix, params));
			// An empty object {} counts as no answer, so callers return null rather than a model
			// with only default fields.
			return o.length() == 0 ? null : o;
		} catch (Exception e) {
			// Catches parse errors, including the one a null answer raises. WSError needs its own
			// catch because it is not an Exception.
			return null;
		} catch (WSError e) {
			return null;
		}
	}

	private ArrayList<JSONObject> list(String suffix, HashMap<String, String> params) throws WSError {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		String json = get(suffix, params);
		try {
			// A null answer becomes an empty list, while text that is not a JSON array is rethrown
			// as WSError.
			JSONArray ja = json == null ? new JSONArray() : new JSONArray(json);
			for (int i = 0; i < ja.length(); i++) {
				list.add(ja.optJSONObject(i));
			}
		} catch (JSONException e) {
			throw new WSError(e);
		}
		return list;
	}

	/**
	 * limit and offset are sent as decimal strings, for example "20" and "40".
	 */
	private HashMap<String, String> page(String cid, String keywords, int limit, int offset) {
		return params("cid", cid, "keywords", keywords, "limit", String.valueOf(limit), "offset",
				String.valueOf(offset));
	}

	public ArrayList<Vod> getVodList(String cid, String keywords, int limit, int offset) throws WSError {
		ArrayList<Vod> result = new ArrayList<Vod>();
		for (JSONObject o : list("api/vodList", page(cid, keywords, limit, offset))) {
			result.add(new Vod(o));
		}
		return result;
	}

	public ArrayList<Aod> getAodList(String cid, String keywords, int limit, int offset) throws WSError {
		ArrayList<Aod> result = new ArrayList<Aod>();
		for (JSONObject o : list("api/aodList", page(cid, keywords, limit, offset))) {
			result.add(new Aod(o));
		}
		return result;
	}

	public Vod getNextVod(String vid) {
		JSONObject o = getObject("api/nextVod", params("vid", vid));
		return o == null ? null : new Vod(o);
	}

	public Aod getNextAod(String aid) {
		JSONObject o = getObject("api/nextAod", params("aid", aid));
		return o == null ? null : new Aod(o);
	}

	public Yogatv getCurrentTV() {
		JSONObject o = getObject("api/currentTV", params());
		return o == null ? null : new Yogatv(o);
	}

	public Yogafm getCurrentFM() {
		JSONObject o = getObject("api/currentFM", params());
		return o == null ? null : new Yogafm(o);
	}

	public Yogamusic getCurrentMusic() {
		JSONObject o = getObject("api/currentMusic", params());
		return o == null ? null : new Yogamusic(o);
	}

	public ArrayList<Yogatv> getYogatvPlayList() throws WSError {
		ArrayList<Yogatv> result = new ArrayList<Yogatv>();
		for (JSONObject o : list("api/tvPlayList", params())) {
			result.add(new Yogatv(o));
		}
		return result;
	}

	public ArrayList<Yogafm> getYogafmPlayList() throws WSError {
		ArrayList<Yogafm> result = new ArrayList<Yogafm>();
		for (JSONObject o : list("api/fmPlayList", params())) {
			result.add(new Yogafm(o));
		}
		return result;
	}

	public ArrayList<Yogamusic> getYogamusicPlayList() throws WSError {
		ArrayList<Yogamusic> result = new ArrayList<Yogamusic>();
		for (JSONObject o : list("api/musicPlayList", params())) {
			result.add(new Yogamusic(o));
		}
		return result;
	}

	private ArrayList<Ad> getAd(String type) {
		ArrayList<Ad> result = new ArrayList<Ad>();
		try {
			for (JSONObject o : list("api/ads", params("type", type))) {
				result.add(new Ad(o));
			}
		} catch (WSError e) {
			// On failure the whole list is dropped and null is returned, so callers must tell null
			// apart from an empty list.
			return null;
		}
		return result;
	}

	public ArrayList<Ad> getYogafmAd() {
		return getAd("fm");
	}

	public ArrayList<Ad> getMusicAd() {
		return getAd("music");
	}

	public ArrayList<Ad> getAodAd() {
		return getAd("aod");
	}

	/**
	 * The categories of a type ("vod" or "aod"), id to name, in the server's order.
	 */
	public LinkedHashMap<String, String> getCategories(String type) throws WSError {
		LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		for (JSONObject o : list("api/categories", params("type", type))) {
			result.put(o.optString("id"), o.optString("name"));
		}
		return result;
	}

	/**
	 * The profile of the user whose token GlobalData holds; null when the server refuses it.
	 */
	public UserProfile getUserInfo() throws WSError {
		String token = MyApplication.getInstance().getGlobalData().getToken();
		try {
			// Without a token, an empty string is sent in its place.
			String json = get("api/userInfo", params("token", token == null ? "" : token));
			JSONObject o = new JSONObject(json);
			// The profile fields are read from the same object as "ok", and a missing or false
			// "ok" gives null. Parse failures, including a null answer, come back as WSError.
			return o.optBoolean("ok") ? new UserProfile(o) : null;
		} catch (Exception e) {
			throw new WSError(e);
		}
	}

	public int getOnlineNumber() {
		JSONObject o = getObject("api/onlineNumber", params());
		// 0 stands for both a failure and a real count of zero.
		return o == null ? 0 : o.optInt("online");
	}

	public JsonResultObj sendCode(String mobile) {
		try {
			return InnerUtils.handleGeneralJsonResultObj(get("api/sendCode", params("mobile", mobile)));
		} catch (WSError e) {
			return null;
		}
	}

	/**
	 * Posts the mobile and password; on success the result's data is the session token.
	 */
	public JsonResultObj login(String mobile, String password) throws WSError {
		// Unlike the other calls, this one is a POST. A missing or malformed answer makes
		// handleGeneralJsonResultObj return null, which LoginActivity shows as a network failure.
		return InnerUtils.handleGeneralJsonResultObj(Caller.getStrByPost(BuildUrl("api/login"),
				params("mobile", mobile, "password", password)));
	}
}
