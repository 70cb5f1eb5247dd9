package com.brirenex.yoga;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.brirenex.yoga.net.Api;
import com.brirenex.yoga.net.utils.Caller;
import com.brirenex.yoga.net.utils.HttpClient;
import com.brirenex.yoga.net.utils.RequestCache;
import com.brirenex.yoga.utils.Utils;

/**
 * At start it hands itself to CacheConfig, installs the request cache and the shared client into
 * Caller, and reads the server address from the manifest's "server_url" meta-data.
 */
public class MyApplication extends Application {

	public static final String TAG = "yoga";

	private static MyApplication instance;

	private GlobalData globalData = new GlobalData();

	public static MyApplication getInstance() {
		return instance;
	}

	public GlobalData getGlobalData() {
		return globalData;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		CacheConfig.setApplication(this);
		Caller.set(new RequestCache(), HttpClient.getInstance(this));
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			Api.setBaseUrl(info.metaData.getString("server_url"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Utils.shareUtl = Api.getBaseUrl();
	}
}
