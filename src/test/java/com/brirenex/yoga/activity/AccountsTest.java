/*
 * Drives the login, password-reset and account screens through their views against the content
 * server that AppTestCase starts for each test. Apart from the field checks, each test follows one
 * flow to its end and then reads the token, profile and roles held in MyApplication's GlobalData.
 * Server state is set or read directly with server.grantRole and server.lastCode, so where those
 * calls fall among the screen steps decides what each screen can show.
 */
package com.brirenex.yoga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenex.yoga.AppTestCase;
import com.brirenex.yoga.GlobalData;
import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTestCase {

	private void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private CharSequence error(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getError();
	}

	/**
	 * Each call takes the next queued started intent from Robolectric, so calls see intents in the
	 * order the screen started them.
	 */
	private String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void fieldChecksStopTheRequest() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals(login.getString(R.string.error_field_required), error(login, R.id.phone));
		assertEquals(login.getString(R.string.error_field_required), error(login, R.id.password));
		// Short values pass the required check but fail the phone and password format checks.
		fill(login, R.id.phone, "138");
		fill(login, R.id.password, "123");
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals(login.getString(R.string.error_invalid_phone), error(login, R.id.phone));
		assertEquals(login.getString(R.string.error_invalid_password), error(login, R.id.password));

		GetPasswordActivity reset = Robolectric.buildActivity(GetPasswordActivity.class).setup().get();
		fill(reset, R.id.et_phone, "13800000001");
		// A two-character code and passwords that differ; the mismatch error lands on et_password,
		// not on the confirm field.
		fill(reset, R.id.et_captcha, "12");
		fill(reset, R.id.et_password, "abcd");
		fill(reset, R.id.et_password_confirm, "abce");
		reset.findViewById(R.id.sign_in_button).performClick();
		assertEquals(reset.getString(R.string.error_invalid_captcha), error(reset, R.id.et_captcha));
		assertEquals(reset.getString(R.string.error_not_equal_password_confirm), error(reset, R.id.et_password));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void loginRefusesAWrongPasswordThenRedirects() throws Exception {
		// The redirect extra names the screen to open after a successful login, which is checked
		// at the end.
		Intent intent = new Intent().putExtra("redirect", "VodActivity");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// next() consumes this intent, so the next() after login sees only the redirect target.
		login.findViewById(R.id.get_password_button).performClick();
		assertEquals(GetPasswordActivity.class.getName(), next(login));

		fill(login, R.id.phone, "13800000001");
		fill(login, R.id.password, "999999");
		login.findViewById(R.id.sign_in_button).performClick();
		// The request answers off the main thread, so the test waits for the toast while waitFor
		// idles the main looper.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(MyApplication.getInstance().getGlobalData().getToken());

		fill(login, R.id.password, "123456");
		login.findViewById(R.id.sign_in_button).performClick();
		waitFor(() -> login.isFinishing());
		GlobalData data = MyApplication.getInstance().getGlobalData();
		assertNotNull(data.getToken());
		assertEquals("yogi", data.getUserProfile().getUsername());
		// No role was granted in this test, so the stored role list is empty rather than null.
		assertEquals(0, data.getRoleInfo().size());
		assertEquals(VodActivity.class.getName(), next(login));
	}

	@Test
	public void accountShowsRolesUpgradesAndLogsOut() throws Exception {
		// Granted before logging in, so the roles stored at login already hold it and the first
		// account screen shows it without waiting.
		server.grantRole("13800000001", "VIP会员", "vod,aod", "2099-12-31");
		assertEquals(AccountActivity.class.getName(), next(logIn("13800000001", "123456")));
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		TextView roles = (TextView) account.findViewById(R.id.tv_roleinfo);
		assertEquals("yogi", ((TextView) account.findViewById(R.id.tv_username)).getText().toString());
		assertEquals("yogi@example.com", ((TextView) account.findViewById(R.id.tv_email)).getText().toString());
		assertEquals("VIP会员(到期：2099-12-31)", roles.getText().toString());

		// Granted after login, so only a fresh server fetch shows it; the new screen's list gains
		// its second line when that fetch answers.
		server.grantRole("13800000001", "FM会员", "fm", "2099-06-30");
		AccountActivity refreshed = Robolectric.buildActivity(AccountActivity.class).setup().get();
		TextView refreshedRoles = (TextView) refreshed.findViewById(R.id.tv_roleinfo);
		waitFor(() -> refreshedRoles.getText().toString().contains("\n"));
		assertEquals("VIP会员(到期：2099-12-31)\nFM会员(到期：2099-06-30)", refreshedRoles.getText().toString());

		refreshed.findViewById(R.id.bt_upgrade).performClick();
		assertEquals(UpgradeActivity.class.getName(), next(refreshed));
		// Logging out nulls the token, profile and roles, opens MainActivity and finishes this
		// screen.
		refreshed.findViewById(R.id.bt_logout).performClick();
		GlobalData data = MyApplication.getInstance().getGlobalData();
		assertTrue(data.getToken() == null && data.getUserProfile() == null && data.getRoleInfo() == null);
		assertEquals(MainActivity.class.getName(), next(refreshed));
		assertTrue(refreshed.isFinishing());
	}

	@Test
	public void passwordResetWithTheTextedCodeThenLogin() throws Exception {
		GetPasswordActivity reset = Robolectric.buildActivity(GetPasswordActivity.class).setup().get();
		fill(reset, R.id.et_phone, "13800000002");
		reset.findViewById(R.id.bt_sendcode).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("发送成功，请查收短信", ShadowToast.getTextOfLatestToast());
		assertTrue(reset.findViewById(R.id.bt_sendcode).isClickable());

		// A toast already exists from sending the code, so the wait matches the exact text rather
		// than any toast.
		fill(reset, R.id.et_captcha, "0000000");
		fill(reset, R.id.et_password, "newpass");
		fill(reset, R.id.et_password_confirm, "newpass");
		reset.findViewById(R.id.sign_in_button).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

		// server.lastCode reads the code the server issued for this phone, so this attempt
		// succeeds.
		fill(reset, R.id.et_captcha, server.lastCode("13800000002"));
		reset.findViewById(R.id.sign_in_button).performClick();
		waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LoginActivity.class.getName(), next(reset));
		// The new password logs in; this phone belongs to the user lotus in the server's data.
		logIn("13800000002", "newpass");
		assertEquals("lotus", MyApplication.getInstance().getGlobalData().getUserProfile().getUsername());
	}
}
