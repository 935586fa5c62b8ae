package ru.talvador.gsmclient.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.talvador.gsmclient.R;
import ru.talvador.gsmclient.communication.MyUtils;

/** Shows images by url: from memory, else from the file cache, else downloaded into the file cache. */
public class ImageLoader {

	private static final int MAX_SIDE = 800;

	public FileCache fileCache;
	public MemoryCache memoryCache = new MemoryCache();

	// The url each ImageView was last asked to show, so a late load doesn't overwrite a reused row
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.noimage);
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = getBitmap(url);
				if (bmp == null)
					return;
				memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File f = fileCache.getFile(url);
		Bitmap bitmap = decodeFile(f);
		if (bitmap != null)
			return bitmap;
		// Download to a side file and rename it, so a broken download never stands as the cached file
		File part = new File(f.getPath() + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setInstanceFollowRedirects(true);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				try (InputStream in = conn.getInputStream();
						OutputStream out = new FileOutputStream(part)) {
					MyUtils.copyStream(in, out);
				}
			} finally {
				conn.disconnect();
			}
			if (!part.renameTo(f))
				return null;
		} catch (Exception e) {
			Log.e("ImageLoader", "can't load " + url, e);
			part.delete();
			return null;
		}
		return decodeFile(f);
	}

	// Decodes the file scaled down by a power of two to about MAX_SIDE pixels; null if it can't
	private Bitmap decodeFile(File f) {
		if (!f.exists())
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		int scale = 1;
		while (Math.max(o.outWidth, o.outHeight) / (scale * 2) >= MAX_SIDE)
			scale *= 2;
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), o2);
	}
}
