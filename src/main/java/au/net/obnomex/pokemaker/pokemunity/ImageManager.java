/*
 * Shows a cached bitmap at once; otherwise it shows the app icon and queues a download whose
 * bitmap is cached and shown on the UI thread.
 */
package au.net.obnomex.pokemaker.pokemunity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import au.net.obnomex.pokemaker.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the list thumbnails off the UI thread and keeps them in memory. The caller sets the
 * view's tag to the url first; a loaded image is shown only while the view still carries that
 * tag, so a recycled row never shows another row's picture.
 */
public class ImageManager {

	/**
	 * One daemon thread shared by every instance: downloads run one at a time in the order queued
	 * and never keep the process alive.
	 */
	private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "ImageManager");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Synchronized because the loader thread writes it while the UI thread reads it; each instance
	 * has its own.
	 */
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final Context context;

	public ImageManager(Context context) {
		this.context = context;
	}

	public void displayImage(final String url, final Activity activity, final ImageView imageView) {
		Bitmap cached = url == null ? null : cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon));
		if (url == null) {
			return;
		}
		LOADER.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(url);
				// A failed download is not cached, so the next call for that url tries again.
				if (bitmap == null) {
					return;
				}
				cache.put(url, bitmap);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			// Any failure, network or otherwise, yields null; decodeStream also gives null for
			// data it cannot decode.
			return null;
		}
	}
}
