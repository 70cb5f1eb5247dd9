package com.brirenex.yoga.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void muteOnCallSilencesThePlayerWhileThePhoneRingsOrTalks() {
		Context context = RuntimeEnvironment.getApplication();
		MediaPlayer player = new MediaPlayer();
		Utils.muteOnCall(context, player);
		ShadowMediaPlayer media = shadowOf(player);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(0f, media.getLeftVolume(), 0f);
		assertEquals(0f, media.getRightVolume(), 0f);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(1f, media.getLeftVolume(), 0f);
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(0f, media.getLeftVolume(), 0f);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(1f, media.getRightVolume(), 0f);
	}
}
