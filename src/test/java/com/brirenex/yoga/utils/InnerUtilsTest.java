package com.brirenex.yoga.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brirenex.yoga.GlobalData;
import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.activity.AccountActivity;
import com.brirenex.yoga.activity.LoginActivity;
import com.brirenex.yoga.activity.SettingActivity;
import com.brirenex.yoga.model.RoleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class InnerUtilsTest {

	@Test
	public void membershipNeedsLoginAGrantingRoleAndNoExpiry() {
		GlobalData data = MyApplication.getInstance().getGlobalData();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		data.setRoleInfo(Arrays.asList(new RoleInfo("VIP", today, "vod")));
		assertFalse(InnerUtils.hasAuth("vod"));

		data.setToken("token");
		assertTrue(InnerUtils.hasAuth("vod"));
		assertFalse(InnerUtils.hasAuth("aod"));

		data.setRoleInfo(Arrays.asList(new RoleInfo("VIP", "2000-01-01", "vod,aod")));
		assertFalse(InnerUtils.hasAuth("vod"));
	}

	@Test
	public void secondsReadAsMinutesOrAsHoursMinutesSeconds() {
		assertEquals("02:05", InnerUtils.secondToMinute(125));
		assertEquals("61:00", InnerUtils.secondToMinute(3660));
		assertEquals("01:02:05", InnerUtils.sencodToTime(3725));
	}

	@Test
	public void endTimeAddsTheLengthOnA24HourClock() {
		assertEquals("11:15", InnerUtils.getEndTimeString("10:45", 1800));
		assertEquals("00:30", InnerUtils.getEndTimeString("23:30", 3600));
	}

	@Test
	public void checkLoginSendsAVisitorToLoginAndBack() {
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		InnerUtils.checkLogin(screen);
		Intent login = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("SettingActivity", login.getStringExtra("redirect"));
		assertTrue(screen.isFinishing());

		MyApplication.getInstance().getGlobalData().setToken("token");
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).create().get();
		assertNull(shadowOf(account).getNextStartedActivity());
		assertFalse(account.isFinishing());
	}
}
