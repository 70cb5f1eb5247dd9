/*
 * Loads an image from a URL into an ImageView off the calling thread. Each instance queues itself
 * on a shared pool of three threads as soon as it is built. run() keys the URL by its MD5 hash. If
 * the media map already holds that key, the bitmap comes from BitmapManager or from the file the
 * map points to; otherwise the image is downloaded to a local file. Decoding and display are
 * posted to the given Handler, where the bitmap is scaled to the view, shown, tagged with the URL
 * and stored in BitmapManager under the same key.
 */
package com.brirenex.yoga.utils.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.brirenex.yoga.utils.L;
import com.brirenex.yoga.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader implements Runnable {
	private final static String TAG = "ImageDownloader";
	Handler handler;
	ImageView imageView;
	String url;
	private WeakReference<Bitmap> softBitmap;
	private static ExecutorService executorService = Executors
			.newFixedThreadPool(3);

	/**
	 * All fields are set before execute, since a pool thread may start run() at once.
	 */
	public ImageDownloader(String url, ImageView v, Handler handler) {
		this.handler = handler;
		imageView = v;
		this.url = url;
		executorService.execute(this);
	}

	/**
	 * Returns the text after the last dot only when it is jpg, png, mp4 or mpg in any letter case,
	 * and null otherwise. For a URL with no dot, lastIndexOf gives -1, so the whole URL becomes
	 * the candidate suffix.
	 */
	private String getValidMediaFileSuffix(String url) {
		int index = url.lastIndexOf(".");
		String suffix = url.substring(index + 1);
		if (!suffix.equalsIgnoreCase("jpg") && !suffix.equalsIgnoreCase("png")
				&& !suffix.equalsIgnoreCase("mp4")
				&& !suffix.equalsIgnoreCase("mpg")) {
			suffix = null;
		}
		return suffix;
	}

	@Override
	public void run() {
		try {
			String md5 = Utils.strMD5(url);
			L.d(TAG,url);
			if (Utils.getMediaMapForCarType(true).containsKey(md5)) {
				Bitmap bitmap = BitmapManager.getBitmap(md5);
				if (bitmap == null) {
					Uri uri = Utils.getMediaMapForCarType(true).get(md5);
					File f = new File(uri.getPath());
					setImageSrc(f);
				} else {
					L.d(TAG,
							"find image in mem cache!@#!!!!!!!!!@#!@#!@");
					// Posting at the front of the queue makes the cached image show before other
					// pending messages.
					handler.postAtFrontOfQueue(new Runnable() {

						@Override
						public void run() {
							try{
								Drawable bg = new BitmapDrawable(bitmap);
								imageView.setImageDrawable(bg);
								imageView.setTag(ImageDownloader.this.url);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
				}
			} else {

				HttpURLConnection conn = (HttpURLConnection) new URL(url)
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(8000);

				// Any status other than 200 leaves the view unchanged and writes no file.
				if (conn.getResponseCode() == 200) {
					String suffix = getValidMediaFileSuffix(url);
					if (Utils.isEmpty(suffix)) {
						suffix = "png";
					}
					if (suffix != null) {
						InputStream inputStream = conn.getInputStream();
						// The file is named by the URL's MD5 plus the suffix, such as "<md5>.png".
						// This is the same key the memory cache uses.
						String filename = md5 + "." + suffix;
						File file = Utils
								.createIfNotExistsOnSDCard(Utils.FOLDER1 + "/"
										+ filename);
						// When the file cannot be created on the SD card, the phone's storage is
						// tried instead.
						if (file == null) {
							file = Utils
									.createIfNotExistsOnPhone(Utils.FOLDER1
											+ "/" + filename);
						}

						FileOutputStream outStream = new FileOutputStream(file);
						byte[] buffer = new byte[8192];
						int len;
						try {
							while ((len = inputStream.read(buffer)) != -1) {
								outStream.write(buffer, 0, len);
							}
						} catch (IOException e) {
							// A copy cut off midway is dropped, so neither this load nor a later one
							// takes the partial file as the image.
							e.printStackTrace();
							file.delete();
							return;
						} finally {
							// Both streams are closed whether or not the copy succeeds.
							Utils.safeClose(outStream);
							Utils.safeClose(inputStream);
						}
						setImageSrc(file);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setImageSrc(final File f) {
		// Decoding and display run on the Handler's thread, not on the pool thread.
		handler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				FileInputStream fileInputStream = null;
				try {
					if (f != null && imageView != null) {

						fileInputStream = new FileInputStream(f);

						FileDescriptor fileDescriptor = fileInputStream
								.getFD();

						Bitmap bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor);

						softBitmap = new WeakReference<Bitmap>(bitmap);

						Drawable bg = new BitmapDrawable(softBitmap.get());

						imageView.setImageDrawable(bg);
						imageView.setTag(url);
						L.d(TAG, "set image success,url="+url);
						
						// This is the same key run() checks, so the next load of this URL can find
						// the bitmap in memory.
						String md5 = Utils.strMD5(url);
						BitmapManager.putBitmap(md5, softBitmap.get());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fileInputStream != null) {
						Utils.safeClose(fileInputStream);
					}
				}
			}
		});

	}

	/**
	 * The first pass, with inJustDecodeBounds set, only fills in the image size. The second pass
	 * decodes the pixels at the chosen sample size.
	 */
	public Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		options.inSampleSize = calculateInSampleSize(options);
		L.d(TAG, "inSampleSize="+options.inSampleSize);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	/**
	 * Example: a 4000x1000 image in a 1000x1000 view gives ratios 1 and 4, so 1. 4,000,000 pixels
	 * exceed the 2,000,000 cap, so the loop raises it to 2 (1,000,000). A view not laid out yet,
	 * with no width or height, takes the image whole.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options) {
		final int realHeight = options.outHeight;
		final int realWidth = options.outWidth;
		int inSampleSize = 1;

		final int reqheight = imageView.getHeight();
		final int reqWidth = imageView.getWidth();

		L.d(TAG, "image real height="+realHeight+",image real width="+realWidth);
		L.d(TAG, "image req height="+reqheight+",image req width="+reqWidth);

		if (reqheight > 0 && reqWidth > 0 && (realHeight > reqheight || realWidth > reqWidth)) {
			final int heightRatio = Math.round((float) realHeight
					/ reqheight);
			final int widthRatio = Math
					.round((float) realWidth / reqWidth);
			// Taking the smaller ratio keeps the image at about the view's size or larger on both
			// sides.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

			final float totalPixels = realWidth * realHeight;

			final float totalReqPixelsCap = reqWidth * reqheight * 2;

			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		L.i("inSampleSize is : " + inSampleSize);
		return inSampleSize;
	}

	/**
	 * Stops the shared pool from taking new tasks. Any later constructor call then has its execute
	 * rejected, which under the default policy throws RejectedExecutionException.
	 */
	public static void shutDownPool() {
		executorService.shutdown();
	}
}
