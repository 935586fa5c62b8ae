/*
 * Holds the app's shared state in static fields and offers helpers used across screens.
 * restoreSettingsContext, or updateActionBar for the context alone, must run before anything reads
 * settings or the context: MessageReader, getCacheDir, and the avatar helpers. The other helpers
 * build server urls, check reply status, show toasts and dialogs, format message dates, copy and
 * share files, and cache rounded contact photos.
 */
package ru.talvador.gsmclient.communication;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import ru.talvador.gsmclient.R;

/**
 * Shared helpers of the app: settings, server urls, toasts and dialogs, files, avatars and the
 * action bar.
 */
public class MyUtils {

	/**
	 * Used only when the system property gsmclient.server is unset; the tests set that property to
	 * their local server.
	 */
	public static final String DEFAULT_SERVER = "http://api.messenger.example/app/";
	private static final int CORP_COLOR = 0xFF1E6FB8;

	public static SharedPreferences settings;
	/**
	 * A single editor is created per restoreSettingsContext call and shared by all callers, who
	 * commit on it.
	 */
	public static SharedPreferences.Editor settingsEditor;
	// Application context kept for getCacheDir() and the avatar helpers.
	private static Context appContext;

	public static void restoreSettingsContext(Context context) {
		// Keeps the application context rather than the activity, so no screen is held after it is
		// destroyed.
		appContext = context.getApplicationContext();
		settings = PreferenceManager.getDefaultSharedPreferences(appContext);
		settingsEditor = settings.edit();
	}

	public static boolean notError(JSONObject json) {
		// True only for a non-null reply whose status is exactly "ok".
		return json != null && "ok".equals(json.optString("status"));
	}

	public static Toast toastError(Context context, JSONObject json) {
		// A null reply is what MessageReader returns on any failure, so it is reported as no
		// connection. Otherwise the server's error text is shown, or a generic message when the
		// reply has none.
		if (json == null)
			return toast(context, "Нет связи с сервером.");
		return toast(context, json.optString("error", "Ошибка сервера."));
	}

	// Off the main thread the toast is posted to the main looper and null is returned.
	public static Toast toast(final Context context, final String text) {
		// Requests run off the main thread, and Toast must be created on a looper thread. Such
		// callers get null because the toast only exists once the posted runnable has run.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
			});
			return null;
		}
		Toast t = Toast.makeText(context, text, Toast.LENGTH_LONG);
		t.show();
		return t;
	}

	public static void createTips(Context context, String text) {
		toast(context, text);
	}

	public static AlertDialog.Builder createDialog(Context context, String message,
			String title, OnClickListener listener) {
		return createDialog(context, message, title, null, null, "ОК", listener);
	}

	public static AlertDialog.Builder createDialog(Context context, String message,
			String title, String positiveText, OnClickListener positiveListener) {
		return createDialog(context, message, title, null, null, positiveText, positiveListener);
	}

	// A null text gets a default label when its listener is given; both null: no such button.
	public static AlertDialog.Builder createDialog(Context context, String message,
			String title, String negativeText, OnClickListener negativeListener,
			String positiveText, OnClickListener positiveListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		if (title != null)
			builder.setTitle(title);
		// Example: negativeText null with a listener gives an "Отмена" button. Both null give no
		// negative button.
		if (negativeText != null || negativeListener != null)
			builder.setNegativeButton(negativeText != null ? negativeText : "Отмена", negativeListener);
		if (positiveText != null || positiveListener != null)
			builder.setPositiveButton(positiveText != null ? positiveText : "ОК", positiveListener);
		return builder;
	}

	public static String getURLCmd(String cmd, String login, String password) {
		String base = System.getProperty("gsmclient.server", DEFAULT_SERVER);
		// Example: cmd "get_messages" with login "79001112233" gives base +
		// "?cmd=get_messages&login=79001112233&password=" + the encoded password.
		return base + "?cmd=" + enc(cmd) + "&login=" + enc(login) + "&password=" + enc(password);
	}

	static String enc(String s) {
		try {
			// UTF-8 is always supported, so the catch is reached only in theory;
			// UnsupportedEncodingException is an IOException.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	public static String dateToDateAgo(String date) {
		if (date == null)
			return "";
		Date d;
		try {
			// The date is parsed in the device's default time zone. An unparseable string is
			// returned as it is.
			d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
		} catch (Exception e) {
			return date;
		}
		// Example: 90 s gives "1 мин. назад", 7200 s gives "2 ч. назад", and 86400 s or more gives
		// the date as dd.MM.yyyy. A future date makes seconds negative and counts as "только что".
		long seconds = (System.currentTimeMillis() - d.getTime()) / 1000;
		if (seconds < 60)
			return "только что";
		if (seconds < 3600)
			return (seconds / 60) + " мин. назад";
		if (seconds < 86400)
			return (seconds / 3600) + " ч. назад";
		return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(d);
	}

	public static String getCacheDir() {
		// Throws NullPointerException if appContext has not been set yet. The images directory is
		// created on every call, and the mkdirs result is not checked.
		File dir = new File(appContext.getCacheDir(), "images");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	// Deletes everything inside dir, the dir itself stays.
	public static void deleteAllFiles(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null for a path that is not a directory or can't be read.
		if (files == null)
			return;
		for (File f : files) {
			// A subdirectory is emptied first, because File.delete fails on a non-empty directory.
			if (f.isDirectory())
				deleteAllFiles(f);
			f.delete();
		}
	}

	public static void copyFile(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst)) {
			copyStream(in, out);
		}
	}

	// Copies to the end of in; neither stream is closed.
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}

	// Offers a copy of image, on external storage and overwritten on every share, with the given
	// ACTION_SEND intent to the app the user picks.
	public static void shareImage(Activity activity, Intent shareIntent, File image) throws IOException {
		// The file name is fixed, so each share overwrites the previous copy.
		File tmpFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/gsm-share-image.jpg");
		copyFile(image, tmpFile);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmpFile));
		shareIntent.setType("image/*");
		activity.startActivity(Intent.createChooser(shareIntent, "CHAT-SERVICE.EXAMPLE"));
	}

	public static void setClipboard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	public static void setContactRoundedImage(String photoUri, ImageView view, int radius) {
		Bitmap bitmap = roundedAvatar(photoUri, radius);
		if (bitmap == null)
			view.setImageResource(R.drawable.no_photo);
		else
			view.setImageBitmap(bitmap);
	}

	public static void deleteAvatarFile(String photoUri, int radius) {
		avatarFile(photoUri, radius).delete();
	}

	private static File avatarFile(String photoUri, int radius) {
		// The name hashes the uri together with the radius, so the same photo at another radius
		// gets its own file. deleteAvatarFile must therefore be passed the radius the file was
		// made with.
		return new File(getCacheDir(), "avatar_" + Math.abs((photoUri + radius).hashCode()) + ".png");
	}

	// The contact photo with rounded corners, cached as a PNG; null when there is none.
	private static Bitmap roundedAvatar(String photoUri, int radius) {
		if (photoUri == null || photoUri.length() == 0)
			return null;
		try {
			File file = avatarFile(photoUri, radius);
			// A cached file that no longer decodes is rebuilt from the contact photo and written
			// over.
			if (file.exists()) {
				Bitmap cached = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (cached != null)
					return cached;
			}
			Bitmap src;
			try (InputStream in = appContext.getContentResolver().openInputStream(Uri.parse(photoUri))) {
				src = BitmapFactory.decodeStream(in);
			}
			if (src == null)
				return null;
			// ARGB_8888 keeps the corners outside the rounded rectangle transparent.
			Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()),
					radius, radius, paint);
			// Any exception, including one while writing the cache file after rounding, makes the
			// method return null.
			try (OutputStream os = new FileOutputStream(file)) {
				out.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			return out;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static void setActionBarCorpColor(ActionBar bar) {
		if (bar != null)
			bar.setBackgroundDrawable(new ColorDrawable(CORP_COLOR));
	}

	public static void hideActionBarLogo(ActionBar bar, Activity activity) {
		// Only hides the home icon; the activity argument is not used.
		if (bar != null)
			bar.setDisplayShowHomeEnabled(false);
	}

	public static void updateActionBar(Activity activity) {
		// Screens call this in onCreate, before restoreSettingsContext: keep the context here too,
		// so getCacheDir() works for them (e.g. Messaging's ImageLoader).
		appContext = activity.getApplicationContext();
		// appContext is already set before this early return, so a screen without an action bar
		// still gets a working getCacheDir.
		ActionBar bar = activity.getActionBar();
		if (bar == null)
			return;
		setActionBarCorpColor(bar);
		bar.setDisplayShowHomeEnabled(true);
		bar.setIcon(R.drawable.ic_launcher);
	}

	public static void updateActionBar(Activity activity, String photoUri) {
		updateActionBar(activity);
		ActionBar bar = activity.getActionBar();
		if (bar == null)
			return;
		// The action bar icon uses corner radius 5, so it is cached separately from list avatars
		// made with other radii.
		Bitmap bitmap = roundedAvatar(photoUri, 5);
		if (bitmap == null)
			bar.setIcon(R.drawable.no_photo);
		else
			bar.setIcon(new BitmapDrawable(activity.getResources(), bitmap));
	}
}
