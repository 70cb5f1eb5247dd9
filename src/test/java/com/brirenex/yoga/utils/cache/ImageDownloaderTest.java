package com.brirenex.yoga.utils.cache;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.brirenex.yoga.AppTestCase;
import com.brirenex.yoga.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Legacy graphics (the default) read the PNG's bounds in the first decode pass but close the
 * descriptor, so the second pass gives a stand-in bitmap: follow bitmap identity, not pixels.
 */
public class ImageDownloaderTest extends AppTestCase {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts a load and waits until the handler has set the view; checks it is set there. */
	private Bitmap load(String url) throws Exception {
		ImageView view = new ImageView(app);
		view.layout(0, 0, 100, 100);
		shadowOf(Looper.getMainLooper()).idle();
		new ImageDownloader(url, view, new Handler(Looper.getMainLooper()));
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertNull("view set off the handler's thread", view.getTag());
		waitFor(() -> url.equals(view.getTag()));
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertNotNull(bitmap);
		return bitmap;
	}

	@Test
	public void downloadsToPhoneStorageThenLoadsFromMemoryThenFromDisk() throws Exception {
		BitmapManager.cleanBitmap();
		String url = "http://127.0.0.1:" + server.getPort() + "/image/pose.png";
		String md5 = Utils.strMD5(url);

		Bitmap downloaded = load(url);
		File file = new File(app.getFilesDir(), Utils.FOLDER1 + "/" + md5 + ".png");
		assertArrayEquals(Files.readAllBytes(new File("stubs/contentserver/placeholder.png").toPath()),
				Files.readAllBytes(file.toPath()));
		assertEquals(Uri.fromFile(file), Utils.getMediaMapForCarType(true).get(md5));
		assertSame(downloaded, BitmapManager.getBitmap(md5));

		server.stop(); // from here on a request would fail and leave the view empty
		assertSame(downloaded, load(url));

		BitmapManager.cleanBitmap();
		Bitmap fromDisk = load(url);
		assertNotSame(downloaded, fromDisk);
		assertSame(fromDisk, BitmapManager.getBitmap(md5));
	}

	@Test
	public void aDownloadCutOffLeavesNoFileAndAViewNotLaidOutTakesTheImageWhole() throws Exception {
		AtomicBoolean cut = new AtomicBoolean();
		String url = cutOffServer(cut::get) + "/image/cut.png";
		File file = new File(app.getFilesDir(), Utils.FOLDER1 + "/" + Utils.strMD5(url) + ".png");
		ImageView view = new ImageView(app);
		ImageDownloader downloader = new ImageDownloader(url, view, new Handler(Looper.getMainLooper()));
		waitFor(file::exists);
		cut.set(true);
		waitFor(() -> !file.exists() || view.getTag() != null);
		assertFalse(file.exists());
		assertNull(view.getTag());

		BitmapFactory.Options image = new BitmapFactory.Options();
		image.outWidth = 400;
		image.outHeight = 300;
		assertEquals(1, downloader.calculateInSampleSize(image));
	}

	@Test
	public void cacheFilesGoToTheSdCardOnlyWhenMountedAndAreMappedByName() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.strMD5("abc"));
		File phone = Utils.createIfNotExistsOnPhone(Utils.FOLDER1 + "/a.png");
		assertEquals(new File(app.getFilesDir(), "yoga/images/a.png"), phone);
		assertNull(Utils.createIfNotExistsOnSDCard(Utils.FOLDER1 + "/b.jpg"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Utils.createIfNotExistsOnSDCard(Utils.FOLDER1 + "/b.jpg");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "yoga/images/b.jpg"), sd);
		Map<String, Uri> expected = new HashMap<>();
		expected.put("b", Uri.fromFile(sd));
		assertEquals(expected, Utils.getMediaMapForCarType(false));
		expected.put("a", Uri.fromFile(phone));
		assertEquals(expected, Utils.getMediaMapForCarType(true));
	}
}
