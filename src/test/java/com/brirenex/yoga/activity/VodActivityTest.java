/*
 * Checks the video and audio list screens: paging, category choice, keyword search, the membership
 * check on opening an item, and that a pending search keeps the rows already shown. Api.setBaseUrl
 * is static, so the stalled-search test restores the server's URL before each screen.
 */
package com.brirenex.yoga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenex.yoga.AppTestCase;
import com.brirenex.yoga.R;
import com.brirenex.yoga.model.Aod;
import com.brirenex.yoga.model.Vod;
import com.brirenex.yoga.net.Api;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class VodActivityTest extends AppTestCase {

	private String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void listPagesCategoryAndSearchBehindTheMembershipCheck() throws Exception {
		VodActivity activity = Robolectric.buildActivity(VodActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 30);
		Vod first = (Vod) list.getAdapter().getItem(0);
		assertEquals(first.getTitle(), row(list, 0, R.id.tv_vod_title));
		// The length renders as two-digit quotient and remainder by 60; 125 gives 02:05.
		assertEquals(String.format("%02d:%02d", first.getTimelength() / 60, first.getTimelength() % 60),
				row(list, 0, R.id.tv_vod_timelength));

		// Selecting the last row loads the next page, which adds five rows.
		list.setSelection(29);
		waitFor(() -> list.getAdapter().getCount() == 35);

		EditText cid = (EditText) activity.findViewById(R.id.et_cid);
		cid.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(categories).clickOnItem(2);
		assertEquals(shadowOf(categories).getItems()[2], cid.getText().toString());
		// The chosen item's text goes into the field, and the tag holds "2" for the third item.
		assertEquals("2", cid.getTag());

		((EditText) activity.findViewById(R.id.et_keywords)).setText("冥想");
		activity.findViewById(R.id.bt_search).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("午间冥想", row(list, 0, R.id.tv_vod_title));
		assertEquals("周末冥想", row(list, 1, R.id.tv_vod_title));

		// Nobody is logged in, so clicking a row shows the membership dialog instead of opening
		// the item; its positive button opens the upgrade screen.
		shadowOf(list).performItemClick(0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UpgradeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.account_button).performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("VodActivity", login.getStringExtra("redirect"));
	}

	@Test
	public void theRowsShownStayUntilASearchAnswers() throws Exception {
		// Kept because each round below points the base URL at a stalled socket.
		String content = Api.getBaseUrl();
		for (Class<? extends Activity> screen : Arrays.asList(VodActivity.class, AodActivity.class)) {
			Api.setBaseUrl(content);
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			ListView list = (ListView) activity.findViewById(R.id.list);
			waitFor(() -> list.getAdapter().getCount() == 30);
			// The listener accepts but never answers, so the search stays pending; the ten-second
			// accept timeout turns a search that never connects into a failure.
			try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				stalled.setSoTimeout(10000);
				Api.setBaseUrl("http://127.0.0.1:" + stalled.getLocalPort() + "/");
				activity.findViewById(R.id.bt_search).performClick();
				Socket search = stalled.accept();
				// While the search is pending, the 30 rows from the first page are still shown.
				assertEquals(screen.getSimpleName(), 30, list.getAdapter().getCount());
				search.close();
			}
			// Closing the socket ends the request; waiting for the serial AsyncTasks keeps the
			// next screen's tasks from queueing behind it.
			finishTasks();
		}
	}

	@Test
	public void aMemberOpensAnAudioItem() throws Exception {
		// A role covering vod and aod makes this user a member, so the row click opens the item.
		server.grantRole("13800000001", "VIP会员", "vod,aod", "2099-12-31");
		logIn("13800000001", "123456");
		AodActivity activity = Robolectric.buildActivity(AodActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 30);
		shadowOf(list).performItemClick(3);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(AodItemActivity.class.getName(), open.getComponent().getClassName());
		// The item travels as a serializable extra; the aid shows it is the clicked row's.
		assertEquals(((Aod) list.getAdapter().getItem(3)).getAid(), ((Aod) open.getSerializableExtra("aod")).getAid());
	}
}
