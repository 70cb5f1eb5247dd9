package com.brirenex.yoga.utils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.brirenex.yoga.CacheConfig;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class Utils {

	/**
	 * The image cache folder, under the SD card or the app's own storage.
	 */
	public static final String FOLDER1 = "yoga/images";

	/**
	 * The address that shares point to; MyApplication sets it at start.
	 */
	public static String shareUtl;

	public static boolean isEmpty(String s) {
		return StringUtil.isEmpty(s);
	}

	public static void safeClose(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of s.
	 */
	public static String strMD5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * WIFI, or on a mobile network CMWAP when its APN is cmwap and CMNET otherwise; NONE without a
	 * connection.
	 */
	public static ConnectNetType getAPNType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return ConnectNetType.NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return ConnectNetType.WIFI;
		}
		return "cmwap".equalsIgnoreCase(info.getExtraInfo()) ? ConnectNetType.CMWAP : ConnectNetType.CMNET;
	}

	private static File create(File root, String path) {
		File file = new File(root, path);
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();
			return file;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The file at path on the SD card, created if missing; null when no card is mounted.
	 */
	public static File createIfNotExistsOnSDCard(String path) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return create(Environment.getExternalStorageDirectory(), path);
	}

	public static File createIfNotExistsOnPhone(String path) {
		return create(CacheConfig.getContext().getFilesDir(), path);
	}

	/**
	 * Maps the MD5 name of each file in the cache folder to its Uri: the SD card's folder, and
	 * with withPhone the phone's too.
	 */
	public static Map<String, Uri> getMediaMapForCarType(boolean withPhone) {
		Map<String, Uri> map = new HashMap<String, Uri>();
		File[] roots = { Environment.getExternalStorageDirectory(),
				withPhone ? CacheConfig.getContext().getFilesDir() : null };
		for (File root : roots) {
			File[] files = root == null ? null : new File(root, FOLDER1).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				String name = files[i].getName();
				int dot = name.lastIndexOf('.');
				map.put(dot < 0 ? name : name.substring(0, dot), Uri.fromFile(files[i]));
			}
		}
		return map;
	}

	/**
	 * Mutes the player while the phone rings or is in a call, and restores it after.
	 */
	public static void muteOnCall(Context context, final MediaPlayer player) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			tm.listen(new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					float volume = state == TelephonyManager.CALL_STATE_IDLE ? 1f : 0f;
					try {
						player.setVolume(volume, volume);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
			// Without the phone state permission granted at run time, the player is not muted.
			e.printStackTrace();
		}
	}

	/**
	 * Shows "ERROR" when the player fails, and leaves the error unhandled, so its completion
	 * listener follows and playback moves on.
	 */
	public static void toastOnError(final Context context, MediaPlayer player) {
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(context, "ERROR", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
	}

	/**
	 * Opens the player's stream off the UI thread; once prepared, it starts and is muted during
	 * calls.
	 */
	public static void startWhenPrepared(final Context context, MediaPlayer player) {
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				muteOnCall(context, mp);
			}
		});
		try {
			player.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds bt_share to sharing the text and url under the title, and bt_like to a like whose
	 * state the button shows as selected.
	 */
	public static void shareConfig(final Activity activity, Button bt_share, final Button bt_like,
			final String title, final String text, final String url) {
		final UMSocialService service = UMServiceFactory.getUMSocialService("com.umeng.share",
				RequestType.SOCIAL);
		bt_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				service.openShare(activity, title, text + " " + url);
			}
		});
		bt_like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bt_like.setSelected(service.toggleLike());
			}
		});
	}
}
