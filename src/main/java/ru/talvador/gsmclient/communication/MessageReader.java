/*
 * Sends commands to the messenger server and returns the server's JSON reply. The command url is
 * built from the saved login and password plus URL-encoded query parameters, and get_messages also
 * gets the saved last_id. The HTTP call runs on a new daemon thread while the caller blocks for up
 * to WAIT_SECONDS. An image or post parameters turn the call into a multipart POST whose body is
 * built in memory first.
 */
package ru.talvador.gsmclient.communication;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Requests to the messenger server. The HTTP exchange runs on its own thread (callers may be on
 * the main thread) and the caller waits for it; every failure gives null.
 */
public class MessageReader {

	/**
	 * TIMEOUT_MS applies separately to connecting and to each read. WAIT_SECONDS caps the whole
	 * exchange as the caller sees it.
	 */
	private static final int TIMEOUT_MS = 15000;
	private static final int WAIT_SECONDS = 30;

	public static JSONObject requestCMD(String cmd) {
		return requestCMD(cmd, null, null, null);
	}

	public static JSONObject requestCMD(String cmd, Map<String, String> getParams) {
		return requestCMD(cmd, getParams, null, null);
	}

	// With an image or post params the request is a multipart POST, otherwise a GET.
	public static JSONObject requestCMD(String cmd, Map<String, String> getParams,
			Bitmap image, Map<String, String> postParams) {
		try {
			StringBuilder url = new StringBuilder(MyUtils.getURLCmd(cmd,
					MyUtils.settings.getString("login", ""),
					MyUtils.settings.getString("password", "")));
			// Every key and value goes through MyUtils.enc, so a null value is sent as an empty
			// string.
			if (getParams != null) {
				for (Map.Entry<String, String> e : getParams.entrySet())
					url.append('&').append(MyUtils.enc(e.getKey())).append('=')
							.append(MyUtils.enc(e.getValue()));
			}
			// The last_id saved in settings is appended, or 0 when none is saved.
			if ("get_messages".equals(cmd))
				url.append("&last_id=").append(MyUtils.settings.getLong("last_id", 0));
			return exchange(url.toString(), image, postParams);
		} catch (Exception e) {
			// Any failure here also gives null, for example settings still being null before
			// restoreSettingsContext has run.
			return null;
		}
	}

	/**
	 * Takes a complete url, such as one from MyUtils.getURLCmd, and always uses GET.
	 */
	public static JSONObject requestJSON(String url) {
		return exchange(url, null, null);
	}

	private static JSONObject exchange(final String url, final Bitmap image,
			final Map<String, String> postParams) {
		FutureTask<JSONObject> task = new FutureTask<JSONObject>(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				return http(url, image, postParams);
			}
		});
		Thread thread = new Thread(task, "MessageReader");
		// As a daemon, a hung request thread does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
		try {
			// A timeout, an interrupt, and an exception thrown inside http (wrapped as
			// ExecutionException) all end in the catch. There cancel(true) interrupts the worker
			// thread.
			return task.get(WAIT_SECONDS, TimeUnit.SECONDS);
		} catch (Exception e) {
			task.cancel(true);
			return null;
		}
	}

	private static JSONObject http(String url, Bitmap image, Map<String, String> postParams)
			throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (image != null || postParams != null) {
				// Ties the boundary to the current time, e.g. "----gsmclient" followed by the
				// epoch milliseconds.
				String boundary = "----gsmclient" + System.currentTimeMillis();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// The parts follow in a fixed order: each post parameter, then the image as JPEG
				// at quality 90, then the closing boundary.
				if (postParams != null) {
					for (Map.Entry<String, String> e : postParams.entrySet()) {
						write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
								+ e.getKey() + "\"\r\n\r\n" + (e.getValue() == null ? "" : e.getValue())
								+ "\r\n");
					}
				}
				if (image != null) {
					write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\";"
							+ " filename=\"image.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n");
					image.compress(Bitmap.CompressFormat.JPEG, 90, body);
					write(body, "\r\n");
				}
				write(body, "--" + boundary + "--\r\n");
				// Only possible because the whole body was buffered first, so its exact size is
				// known before anything is sent.
				conn.setFixedLengthStreamingMode(body.size());
				try (OutputStream out = conn.getOutputStream()) {
					body.writeTo(out);
				}
			}
			int code = conn.getResponseCode();
			// For status 400 and above the body comes from the error stream, so a JSON error reply
			// still reaches the caller. When getErrorStream gives null, so does this method.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null)
				return null;
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try {
				MyUtils.copyStream(in, reply);
			} finally {
				in.close();
			}
			// A reply that is not valid JSON throws here, which exchange turns into null.
			return new JSONObject(reply.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	private static void write(ByteArrayOutputStream out, String s) {
		// Strings are written as UTF-8 bytes. ByteArrayOutputStream.write(byte[], int, int)
		// declares no IOException.
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
	}
}
