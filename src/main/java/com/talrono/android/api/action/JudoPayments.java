package com.talrono.android.api.action;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * The library's settings: the API credentials, the merchant and the server they go to. The base
 * URL of each server id comes from the app's settings file.
 */
public class JudoPayments {
	public static final String SETTINGS_FILE = "talrono.properties";

	private static String apiToken;
	private static String apiSecret;
	private static String judoId;
	private static String baseUrl;
	private static Properties settings;

	public static void init(Context ctx, String apiToken, String apiSecret, String judoId, int serverID) {
		JudoPayments.apiToken = apiToken;
		JudoPayments.apiSecret = apiSecret;
		JudoPayments.judoId = judoId;
		// The base URL is read from the key server.<id>, for example server.1 for id 1.
		JudoPayments.baseUrl = loadSettings(ctx).getProperty("server." + serverID);
	}

	/**
	 * The app's settings file, read once.
	 */
	public static synchronized Properties loadSettings(Context ctx) {
		// Later calls return the first file read, whatever the context; a failed read is not kept,
		// so the next call tries again.
		if (settings != null) return settings;
		Properties loaded = new Properties();
		try {
			InputStream in = ctx.getAssets().open(SETTINGS_FILE);
			try {
				loaded.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
		}
		settings = loaded;
		return settings;
	}

	public static String getJudoId() {
		return judoId;
	}

	/**
	 * Sends one call to the server and gives the body of its answer; an error status throws with
	 * the server's message.
	 */
	static String send(String method, String path, String json) throws IOException {
		// Paths are appended as they are, so each base URL must end with a slash.
		HttpURLConnection con = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		try {
			con.setRequestMethod(method);
			String credentials = apiToken + ":" + apiSecret;
			// Basic auth: Base64 of token:secret in UTF-8, sent with every call.
			con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			con.setRequestProperty("Accept", "application/json");
			// Only calls with a body open the output stream; a GET sends none.
			if (json != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = con.getOutputStream();
				out.write(json.getBytes("UTF-8"));
				out.close();
			}
			int status = con.getResponseCode();
			// getInputStream throws on 4xx and 5xx, so an error body comes from getErrorStream,
			// which may be null.
			String body = read(status < 400 ? con.getInputStream() : con.getErrorStream());
			if (status >= 400) {
				String message = "The payment server answered " + status;
				try {
					// A body that is not JSON or has no message throws here, and the status text
					// stays.
					message = new Gson().fromJson(body, JsonObject.class).get("message").getAsString();
				} catch (RuntimeException e) {
					// no message in the answer: the status tells it
				}
				throw new IOException(message);
			}
			return body;
		} finally {
			con.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		// A null error stream reads as an empty body.
		if (in == null) return "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
