package com.brirenex.yoga.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.yoga.AppTestCase;
import com.brirenex.yoga.model.JsonResultObj;
import com.brirenex.yoga.model.Vod;
import com.brirenex.yoga.model.Yogatv;
import com.brirenex.yoga.utils.InnerUtils;

import org.junit.Test;

import java.util.ArrayList;

public class ApiTest extends AppTestCase {

	private final Api<String> api = new Api<String>();

	@Test
	public void listsPageFilterAndFollowOn() throws Throwable {
		ArrayList<Vod> first = api.getVodList("", "", 30, 0);
		ArrayList<Vod> second = api.getVodList("", "", 30, 30);
		assertEquals(30, first.size());
		assertEquals(5, second.size());
		assertEquals(first.get(29).getVid() + 1, second.get(0).getVid());
		assertEquals(second.get(0).getVid(), api.getNextVod(String.valueOf(first.get(29).getVid())).getVid());

		ArrayList<Vod> found = api.getVodList("", "冥想", 30, 0);
		assertTrue(found.size() > 0 && found.size() < 35);
		for (Vod vod : found) {
			assertTrue(vod.getTitle().contains("冥想"));
		}
		assertTrue(api.getAodList("2", "", 30, 0).size() < 35);
	}

	@Test
	public void currentProgrammeIsInTodaysSchedule() throws Throwable {
		Yogatv now = api.getCurrentTV();
		assertNotNull(now);
		assertTrue(now.getPath().startsWith(api.BuildUrl("media/")));
		boolean listed = false;
		for (Yogatv tv : api.getYogatvPlayList()) {
			listed |= tv.getStarttime().equals(now.getStarttime()) && tv.getTitle().equals(now.getTitle());
		}
		assertTrue(listed);
	}

	@Test
	public void loginAndPasswordResetCheckTheirSecrets() throws Throwable {
		JsonResultObj wrong = api.login("13800000001", "000000");
		assertFalse(wrong.isOk());
		assertEquals("手机号或密码错误", wrong.getMsg());
		assertTrue(api.login("13800000001", "123456").isOk());

		assertTrue(api.sendCode("13800000001").isOk());
		assertFalse(api.sendCode("13900000000").isOk());
		String reset = "api/setPassword?mobile=13800000001&newpass=abcd&code=";
		assertFalse(reset(reset + "x" + server.lastCode("13800000001")).isOk());
		assertTrue(reset(reset + server.lastCode("13800000001")).isOk());
		assertTrue(api.login("13800000001", "abcd").isOk());
	}

	private JsonResultObj reset(String suffix) throws Throwable {
		return InnerUtils.handleGeneralJsonResultObj(api.doGet(api.BuildUrl(suffix), false));
	}

	@Test
	public void unreachableServerGivesNoItemOrAnError() throws Throwable {
		server.stop();
		assertNull(api.getCurrentFM());
		assertNull(api.getMusicAd());
		try {
			api.getAodList("", "", 30, 0);
			throw new AssertionError("no WSError");
		} catch (com.brirenex.yoga.exception.WSError expected) {
		}
	}
}
