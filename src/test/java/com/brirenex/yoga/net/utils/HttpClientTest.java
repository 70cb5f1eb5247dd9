package com.brirenex.yoga.net.utils;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import com.brirenex.yoga.utils.ConnectNetType;
import com.brirenex.yoga.utils.Utils;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The shared client is built once per sandbox (by MyApplication, on Robolectric's default mobile
 * network) and kept across tests: the CMWAP case clears it for its own build, then puts it back.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowConnectivityManager cm =
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

	private void network(int type, boolean connected, String apn) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, true, connected);
		shadowOf(info).setExtraInfo(apn);
		cm.setActiveNetworkInfo(info);
	}

	@Test
	public void apnTypeTellsNoneWifiCmwapAndCmnet() {
		cm.setActiveNetworkInfo(null);
		assertEquals(ConnectNetType.NONE, Utils.getAPNType(app));
		network(TYPE_WIFI, false, null);
		assertEquals(ConnectNetType.NONE, Utils.getAPNType(app));
		network(TYPE_WIFI, true, "cmwap");
		assertEquals(ConnectNetType.WIFI, Utils.getAPNType(app));
		network(TYPE_MOBILE, true, "CMWAP");
		assertEquals(ConnectNetType.CMWAP, Utils.getAPNType(app));
		network(TYPE_MOBILE, true, "cmnet");
		assertEquals(ConnectNetType.CMNET, Utils.getAPNType(app));
	}

	@Test
	public void oneSharedClientWhichGetsTheProxyOnlyWhenBuiltOnCmwap() throws Exception {
		DefaultHttpClient shared = HttpClient.getInstance(app);
		assertNull(shared.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
		network(TYPE_MOBILE, true, "cmwap");
		assertSame(shared, HttpClient.getInstance(app));

		Field field = HttpClient.class.getDeclaredField("httpclient");
		field.setAccessible(true);
		field.set(null, null);
		try {
			DefaultHttpClient wap = HttpClient.getInstance(app);
			assertNotSame(shared, wap);
			assertEquals(new HttpHost("10.0.0.172", 80, "http"),
					wap.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
			assertEquals("您当前正在使用cmwap网络上网.", ShadowToast.getTextOfLatestToast());
		} finally {
			field.set(null, shared);
		}
	}
}
