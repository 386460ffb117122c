package com.veldatec.renohero;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the activities, adapters and background jobs: HTTP posts, the hex wire
 * format of chat messages, emoji and mood HTML, downloaded media files, bitmaps, dates, geocoding,
 * launcher badges and a few system intents.
 */
public class CommonUtil {

	private static final String TAG = "CommonUtil";
	private static final String UTF8 = "UTF-8";
	private static final int HTTP_TIMEOUT = 15000;
	private static final String DOWNLOAD_FOLDER = "RenoHero";
	private static final String SONY_BADGE_AUTHORITY = "com.sonymobile.home.resourceprovider";
	private static final String SONY_BADGE_URI = "content://" + SONY_BADGE_AUTHORITY + "/badge";
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	// ---------------------------------------------------------------- HTTP

	/**
	 * Applies the server setting: when the system property app.server is set (for example
	 * "http://127.0.0.1:8080"), it replaces the scheme, host and port of url. The path and query
	 * stay as written, leading "//" included. Unset, the url is returned unchanged.
	 */
	private static String serverUrl(String url) {
		if (url == null)
			return null;
		String server = System.getProperty("app.server");
		if (server == null || server.trim().length() == 0)
			return url;
		int p = url.indexOf("://");
		if (p < 0)
			return url;
		int q = p + 3;
		while (q < url.length() && "/?#".indexOf(url.charAt(q)) < 0)
			q++;
		server = server.trim();
		if (server.indexOf("://") < 0)
			server = "http://" + server;
		while (server.endsWith("/"))
			server = server.substring(0, server.length() - 1);
		return server + url.substring(q);
	}

	/** Form POST of "name=value" params (null or empty: empty body). The body, or "" on failure. */
	public static String doPost(Context ctx, String url, List<String> params) {
		try {
			return readBody(postForm(url, params, null));
		} catch (Exception e) {
			Log.v(TAG, "doPost " + url + ": " + e.toString());
		}
		return "";
	}

	/** Same as doPost, with a Basic Authorization header made from "user:password". */
	public static String doPostWithAuth(Context ctx, String url, String userColonPass, List<String> params) {
		try {
			return readBody(postForm(url, params, userColonPass));
		} catch (Exception e) {
			Log.v(TAG, "doPostWithAuth " + url + ": " + e.toString());
		}
		return "";
	}

	/** Form POST that hands back the response body stream, or null on failure or a non-2xx answer. */
	public static InputStream doPostInputStream(Context ctx, String url, List<String> params) {
		HttpURLConnection conn = null;
		try {
			conn = postForm(url, params, null);
			int code = conn.getResponseCode();
			if (code >= 200 && code < 300)
				return conn.getInputStream();
			conn.disconnect();
		} catch (Exception e) {
			Log.v(TAG, "doPostInputStream " + url + ": " + e.toString());
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}

	/** multipart/form-data POST: the params as text parts plus the file at filePath as field. */
	public static String doPostUploadFile(Context ctx, String url, List<String> params, String field, String filePath) {
		InputStream in = null;
		try {
			File f = new File(filePath);
			if (!f.isFile())
				return "";
			String mime = URLConnection.guessContentTypeFromName(f.getName());
			if (mime == null)
				mime = "application/octet-stream";
			in = new FileInputStream(f);
			return postMultipart(url, params, field, f.getName(), mime, in, f.length());
		} catch (Exception e) {
			Log.v(TAG, "doPostUploadFile " + url + ": " + e.toString());
		} finally {
			closeQuietly(in);
		}
		return "";
	}

	/** multipart/form-data POST: the params as text parts plus data as a JPEG file part. */
	public static String doPostUpload(Context ctx, String url, List<String> params, String fileField, byte[] data) {
		try {
			if (data == null)
				data = new byte[0];
			return postMultipart(url, params, fileField, fileField + ".jpg", "image/jpeg",
					new ByteArrayInputStream(data), data.length);
		} catch (Exception e) {
			Log.v(TAG, "doPostUpload " + url + ": " + e.toString());
		}
		return "";
	}

	private static HttpURLConnection openPost(String url, String contentType, String userColonPass) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
		conn.setConnectTimeout(HTTP_TIMEOUT);
		conn.setReadTimeout(HTTP_TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", contentType);
		if (userColonPass != null) {
			String auth = Base64.encodeToString(userColonPass.getBytes(UTF8), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "Basic " + auth);
		}
		return conn;
	}

	// a "name=value" parameter split at the first '='; a bare name has a null value
	private static String[] nameValue(Object o) {
		String s = o.toString();
		int p = s.indexOf('=');
		return p < 0 ? new String[] { s, null } : new String[] { s.substring(0, p), s.substring(p + 1) };
	}

	// each "name=value" is split at the first '=' and both halves are form-encoded
	private static HttpURLConnection postForm(String url, List<String> params, String userColonPass) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Object o : params) {
				if (o == null)
					continue;
				String[] nv = nameValue(o);
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(nv[0], UTF8));
				if (nv[1] != null)
					sb.append('=').append(URLEncoder.encode(nv[1], UTF8));
			}
		}
		byte[] body = sb.toString().getBytes(UTF8);
		HttpURLConnection conn = openPost(url, "application/x-www-form-urlencoded; charset=UTF-8", userColonPass);
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream os = conn.getOutputStream();
		os.write(body);
		os.close();
		return conn;
	}

	private static String postMultipart(String url, List<String> params, String field, String fileName,
			String mime, InputStream data, long length) throws IOException {
		String boundary = "----RenoHeroBoundary" + System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Object o : params) {
				if (o == null)
					continue;
				String[] nv = nameValue(o);
				sb.append("--").append(boundary).append("\r\n");
				sb.append("Content-Disposition: form-data; name=\"").append(nv[0]).append("\"\r\n\r\n");
				sb.append(nv[1] == null ? "" : nv[1]).append("\r\n");
			}
		}
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(field)
				.append("\"; filename=\"").append(fileName).append("\"\r\n");
		sb.append("Content-Type: ").append(mime).append("\r\n\r\n");
		byte[] head = sb.toString().getBytes(UTF8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(UTF8);

		HttpURLConnection conn = openPost(url, "multipart/form-data; boundary=" + boundary, null);
		conn.setFixedLengthStreamingMode(head.length + length + tail.length);
		OutputStream os = conn.getOutputStream();
		os.write(head);
		byte[] b = new byte[8192];
		long left = length;
		int n;
		while (left > 0 && (n = data.read(b, 0, (int) Math.min(b.length, left))) != -1) {
			os.write(b, 0, n);
			left -= n;
		}
		os.write(tail);
		os.close();
		return readBody(conn);
	}

	// the response text for a 2xx answer, otherwise ""
	private static String readBody(HttpURLConnection conn) throws IOException {
		try {
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300)
				return "";
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = is.read(b)) != -1)
				bos.write(b, 0, n);
			is.close();
			return new String(bos.toByteArray(), UTF8);
		} finally {
			conn.disconnect();
		}
	}

	private static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	// ---------------------------------------------------------------- hex (chat wire format)

	/** Lowercase hex of the bytes. */
	public static String hexFromData(byte[] data) {
		if (data == null)
			return "";
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[data[i] & 0x0f];
		}
		return new String(out);
	}

	/** Bytes from hex in either case; an empty array for null, odd-length or non-hex input. */
	public static byte[] dataFromHex(String hex) {
		if (hex == null || hex.length() % 2 != 0)
			return new byte[0];
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				return new byte[0];
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** Hex of the UTF-8 bytes of s. */
	public static String hexFromString(String s) {
		if (s == null)
			return "";
		try {
			return hexFromData(s.getBytes(UTF8));
		} catch (Exception e) {
			return "";
		}
	}

	/** UTF-8 text from hex; "" when the hex is not valid. */
	public static String stringFromHex(String hex) {
		try {
			return new String(dataFromHex(hex), UTF8);
		} catch (Exception e) {
			return "";
		}
	}

	// ---------------------------------------------------------------- emoji

	// BMP code points drawn as emoji (Unicode emoji in these blocks, as start/end pairs); every BMP
	// key of the emoji keyboard is among them. Chinese text and its punctuation are outside.
	private static final int[] EMOJI_BMP = {
		0x203C, 0x203C, 0x2049, 0x2049, 0x2139, 0x2139, 0x2194, 0x2199, 0x21A9, 0x21AA,
		0x231A, 0x231B, 0x2328, 0x2328, 0x23CF, 0x23CF, 0x23E9, 0x23F3, 0x23F8, 0x23FA,
		0x24C2, 0x24C2, 0x25AA, 0x25AB, 0x25B6, 0x25B6, 0x25C0, 0x25C0, 0x25FB, 0x25FE,
		0x2600, 0x2604, 0x260E, 0x260E, 0x2611, 0x2611, 0x2614, 0x2615, 0x2618, 0x2618,
		0x261D, 0x261D, 0x2620, 0x2620, 0x2622, 0x2623, 0x2626, 0x2626, 0x262A, 0x262A,
		0x262E, 0x262F, 0x2638, 0x263A, 0x2640, 0x2640, 0x2642, 0x2642, 0x2648, 0x2653,
		0x265F, 0x2660, 0x2663, 0x2663, 0x2665, 0x2666, 0x2668, 0x2668, 0x267B, 0x267B,
		0x267E, 0x267F, 0x2692, 0x2697, 0x2699, 0x2699, 0x269B, 0x269C, 0x26A0, 0x26A1,
		0x26A7, 0x26A7, 0x26AA, 0x26AB, 0x26B0, 0x26B1, 0x26BD, 0x26BE, 0x26C4, 0x26C5,
		0x26C8, 0x26C8, 0x26CE, 0x26CF, 0x26D1, 0x26D1, 0x26D3, 0x26D4, 0x26E9, 0x26EA,
		0x26F0, 0x26F5, 0x26F7, 0x26FA, 0x26FD, 0x26FD, 0x2702, 0x2702, 0x2705, 0x2705,
		0x2708, 0x270D, 0x270F, 0x270F, 0x2712, 0x2712, 0x2714, 0x2714, 0x2716, 0x2716,
		0x271D, 0x271D, 0x2721, 0x2721, 0x2728, 0x2728, 0x2733, 0x2734, 0x2744, 0x2744,
		0x2747, 0x2747, 0x274C, 0x274C, 0x274E, 0x274E, 0x2753, 0x2755, 0x2757, 0x2757,
		0x2763, 0x2764, 0x2795, 0x2797, 0x27A1, 0x27A1, 0x27B0, 0x27B0, 0x27BF, 0x27BF,
		0x2934, 0x2935, 0x2B05, 0x2B07, 0x2B1B, 0x2B1C, 0x2B50, 0x2B50, 0x2B55, 0x2B55,
		0x3030, 0x3030, 0x303D, 0x303D, 0x3297, 0x3297, 0x3299, 0x3299
	};

	// true for the code points that fromEmojiTextToEmojiIcon turns into <img> tags
	private static boolean isEmojiCodePoint(int cp) {
		if (cp >= 0x1F000 && cp <= 0x1FAFF) {
			// regional indicators (flags) and skin-tone modifiers stay as text
			if (cp >= 0x1F1E6 && cp <= 0x1F1FF)
				return false;
			if (cp >= 0x1F3FB && cp <= 0x1F3FF)
				return false;
			return true;
		}
		if (cp < 0x203C || cp > 0x3299)
			return false;
		for (int i = 0; i < EMOJI_BMP.length; i += 2) {
			if (cp >= EMOJI_BMP[i] && cp <= EMOJI_BMP[i + 1])
				return true;
		}
		return false;
	}

	/** The emoji drawable for a hex code point (emoji_<lowercase hex>), or 0 when there is none. */
	public static int convertEmojiResID(Context ctx, String hex) {
		if (ctx == null || hex == null || hex.length() == 0)
			return 0;
		try {
			return ctx.getResources().getIdentifier("emoji_" + hex.toLowerCase(Locale.US), "drawable", ctx.getPackageName());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The character(s) of one code point. */
	public static String emojiCharacter(int codePoint) {
		try {
			return new String(Character.toChars(codePoint));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Plain text to HTML for Html.fromHtml with emojiGetter: each emoji code point becomes
	 * <img src='hex'>, other text is escaped and line breaks become <br>.
	 */
	public static String fromEmojiTextToEmojiIcon(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			if (isEmojiCodePoint(cp)) {
				sb.append("<img src='").append(Integer.toHexString(cp)).append("'>");
				// drop the emoji presentation selector after an icon
				if (i < text.length() && text.charAt(i) == '\uFE0F')
					i++;
			} else if (cp == '&') {
				sb.append("&amp;");
			} else if (cp == '<') {
				sb.append("&lt;");
			} else if (cp == '>') {
				sb.append("&gt;");
			} else if (cp == '\n') {
				sb.append("<br>");
			} else if (cp != '\r') {
				sb.appendCodePoint(cp);
			}
		}
		return sb.toString();
	}

	private static final Pattern HTML_HINT = Pattern.compile(
			"(?i)<(p|br|img|div|span|b|i|u|font|strike|sup|sub|tt|big|small|a)\\b[^>]*>|&(#[0-9]+|#x[0-9a-f]+|[a-z]+);");
	private static final Pattern IMG_TAG = Pattern.compile(
			"(?i)<img\\s[^>]*?src\\s*=\\s*[\"']?([^\"'\\s>]*)[\"']?[^>]*>");

	/**
	 * The reverse of fromEmojiTextToEmojiIcon, for Html.toHtml output: <img src="hex"> becomes the
	 * character again, <br> and paragraphs become line breaks, other tags go and entities are
	 * decoded, leaving plain text. Text that holds no HTML is returned as it is.
	 */
	public static String fromEmojiIconToEmojiText(String html) {
		if (html == null)
			return "";
		if (!HTML_HINT.matcher(html).find())
			return html;
		String s = html;
		s = s.replaceAll("(?i)<br\\s*/?>\\n?", "\n");
		s = s.replaceAll("(?i)</(p|div)>\\s*<(p|div)\\b[^>]*>", "\n\n");
		s = s.replaceAll("(?i)</(p|div)>\\n?", "");

		Matcher m = IMG_TAG.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String rep = "";
			try {
				rep = emojiCharacter(Integer.parseInt(m.group(1), 16));
			} catch (Exception e) {
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);

		s = sb.toString().replaceAll("</?[a-zA-Z][^>]*>", "");
		return decodeEntities(s);
	}

	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

	// &lt; &gt; &amp; &quot; &apos; &nbsp; and numeric references; unknown names stay
	private static String decodeEntities(String s) {
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String rep = m.group(0);
			try {
				if (e.startsWith("#x") || e.startsWith("#X"))
					rep = emojiCharacter(Integer.parseInt(e.substring(2), 16));
				else if (e.startsWith("#"))
					rep = emojiCharacter(Integer.parseInt(e.substring(1)));
				else if (e.equalsIgnoreCase("lt"))
					rep = "<";
				else if (e.equalsIgnoreCase("gt"))
					rep = ">";
				else if (e.equalsIgnoreCase("amp"))
					rep = "&";
				else if (e.equalsIgnoreCase("quot"))
					rep = "\"";
				else if (e.equalsIgnoreCase("apos"))
					rep = "'";
				else if (e.equalsIgnoreCase("nbsp"))
					rep = " ";
			} catch (Exception x) {
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// ---------------------------------------------------------------- moods

	/** One <img src='ID'> per id of a comma list, for moodGetter (cache file mood_ID). */
	public static String convertMoodIconsHTML(String ids) {
		return moodIconsHTML(ids, null);
	}

	/** As convertMoodIconsHTML, each icon followed by the mood's name from the INTERESTS pref. */
	public static String convertMoodIconsHTMLwithTitle(Context ctx, String ids) {
		Map<String, String> names = new HashMap<String, String>();
		try {
			SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
			String s = pref.getString("INTERESTS", "");
			if (s.length() > 0) {
				JSONArray a = new JSONObject(s).getJSONArray("moods");
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					names.put(o.getString("id"), o.optString("name", ""));
				}
			}
		} catch (Exception e) {
		}
		return moodIconsHTML(ids, names);
	}

	private static String moodIconsHTML(String ids, Map<String, String> names) {
		if (ids == null)
			return "";
		StringBuilder sb = new StringBuilder();
		String[] parts = ids.split(",");
		for (int i = 0; i < parts.length; i++) {
			String id = parts[i].trim();
			if (id.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append(names == null ? " " : "&nbsp;&nbsp; ");
			if (id.matches("[A-Za-z0-9_\\-]+")) {
				sb.append("<img src='").append(id).append("'>");
				String name = names == null ? null : names.get(id);
				if (name != null && name.length() > 0)
					sb.append("&nbsp;").append(TextUtils.htmlEncode(name));
			} else {
				// not an id: keep the text
				sb.append(TextUtils.htmlEncode(id));
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- files

	// the folder for downloaded and sent chat media, created when missing
	private static File downloadFolder() {
		File dir = new File(Environment.getExternalStorageDirectory(), DOWNLOAD_FOLDER);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/** The photo file of a chat message. */
	public static File newPhotoFile(long msgid) {
		return new File(downloadFolder(), "photo_" + msgid + ".jpg");
	}

	/** The voice file of a chat message (3GPP, as recorded). */
	public static File newAudioFile(long msgid) {
		return new File(downloadFolder(), "audio_" + msgid + ".3gp");
	}

	/** The video file of a chat message. */
	public static File newVideoFile(long msgid) {
		return new File(downloadFolder(), "video_" + msgid + ".mp4");
	}

	/** Deletes every downloaded media file. */
	public static void removeAllDownload() {
		try {
			File[] files = downloadFolder().listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile())
						f.delete();
				}
			}
		} catch (Exception e) {
		}
	}

	/** A raw resource as UTF-8 text; "" on failure. */
	public static String readRawTextFile(Context ctx, int resId) {
		InputStream is = null;
		try {
			is = ctx.getResources().openRawResource(resId);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = is.read(b)) != -1)
				bos.write(b, 0, n);
			return new String(bos.toByteArray(), UTF8);
		} catch (Exception e) {
			return "";
		} finally {
			closeQuietly(is);
		}
	}

	// ---------------------------------------------------------------- bitmaps

	// largest power of two that keeps the decoded size at or above w x h
	private static int sampleSize(int srcW, int srcH, int w, int h) {
		int sample = 1;
		if (w <= 0 || h <= 0)
			return sample;
		while ((srcW / (sample * 2)) >= w && (srcH / (sample * 2)) >= h)
			sample *= 2;
		return sample;
	}

	/** Decodes an image file, subsampled to about w x h; null when it cannot be read. */
	public static Bitmap loadBitmapFile(String path, int w, int h) {
		if (path == null || !new File(path).isFile())
			return null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opt);
			opt.inSampleSize = sampleSize(opt.outWidth, opt.outHeight, w, h);
			opt.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, opt);
		} catch (Throwable e) {
			Log.v(TAG, "loadBitmapFile " + path + ": " + e.toString());
			return null;
		}
	}

	/** Decodes a drawable resource to fit inside w x h; null for id 0 or on failure. */
	public static Bitmap loadBitmapResource(Resources res, int resId, int w, int h) {
		if (res == null || resId == 0)
			return null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, opt);
			opt.inSampleSize = sampleSize(opt.outWidth, opt.outHeight, w, h);
			opt.inJustDecodeBounds = false;
			Bitmap b = BitmapFactory.decodeResource(res, resId, opt);
			if (b == null)
				return null;
			return resizeBitmap(b, w, h);
		} catch (Throwable e) {
			return null;
		}
	}

	/** Scales bmp down to fit inside maxW x maxH, keeping its aspect; smaller ones are returned as they are. */
	public static Bitmap resizeBitmap(Bitmap bmp, int maxW, int maxH) {
		if (bmp == null || maxW <= 0 || maxH <= 0)
			return bmp;
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		if (w <= maxW && h <= maxH)
			return bmp;
		float scale = Math.min((float) maxW / w, (float) maxH / h);
		int nw = Math.max(1, Math.round(w * scale));
		int nh = Math.max(1, Math.round(h * scale));
		return Bitmap.createScaledBitmap(bmp, nw, nh, true);
	}

	/**
	 * A map marker: a copy of pin with avatar drawn as a circle into the pin's round head (a
	 * circle as wide as the pin at its top), leaving a small rim.
	 */
	public static Bitmap makePin(Bitmap pin, Bitmap avatar, float density) {
		if (pin == null)
			return avatar;
		Bitmap out = pin.copy(Bitmap.Config.ARGB_8888, true);
		if (avatar == null || avatar.getWidth() == 0 || avatar.getHeight() == 0)
			return out;
		float cx = out.getWidth() / 2f;
		float cy = cx;
		float r = cx - 4 * (density > 0 ? density : 1);
		if (r <= 0)
			return out;
		// centre-crop the avatar into the circle
		float side = Math.min(avatar.getWidth(), avatar.getHeight());
		float scale = 2 * r / side;
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate(cx - avatar.getWidth() * scale / 2, cy - avatar.getHeight() * scale / 2);
		BitmapShader shader = new BitmapShader(avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(m);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		p.setShader(shader);
		new Canvas(out).drawCircle(cx, cy, r, p);
		return out;
	}

	// ---------------------------------------------------------------- dates and text

	/** "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" to "2017年5月3日"; "" for empty or zero dates. */
	public static String convertSQLDateToChineseDate(String sqlDate) {
		if (sqlDate == null)
			return "";
		String s = sqlDate.trim();
		if (s.length() == 0)
			return "";
		String[] d = s.split("[ T]")[0].split("[-/]");
		try {
			int y = Integer.parseInt(d[0]);
			int m = Integer.parseInt(d[1]);
			int day = Integer.parseInt(d[2]);
			if (y == 0 || m == 0 || day == 0)
				return "";
			return y + "年" + m + "月" + day + "日";
		} catch (Exception e) {
			return s;
		}
	}

	/** A date as "2017年5月3日"; "" for null. */
	public static String convertDateToChineseDate(Date date) {
		if (date == null)
			return "";
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
	}

	/** The compact message time of the chat lists: shortenTime(msgTime, true). */
	public static String shortenTime(String msgTime) {
		return shortenTime(msgTime, true);
	}

	/**
	 * A message time "yyyy-MM-dd HH:mm:ss" for display. Compact (true): "HH:mm" today, "昨天"
	 * yesterday, "M月d日" this year, else "yyyy年M月d日". Date only (false, the floating day
	 * header): "今天", "昨天", "M月d日" this year, else "yyyy年M月d日". Unreadable input comes
	 * back as it is.
	 */
	public static String shortenTime(String msgTime, boolean compact) {
		if (msgTime == null)
			return "";
		Date d = parseSQLDate(msgTime);
		if (d == null)
			return msgTime;
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (sameDay(c, today))
			return compact ? new SimpleDateFormat("HH:mm", Locale.US).format(d) : "今天";
		if (sameDay(c, yesterday))
			return "昨天";
		if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR))
			return (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
		return convertDateToChineseDate(d);
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private static Date parseSQLDate(String s) {
		String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
		for (int i = 0; i < formats.length; i++) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(formats[i], Locale.US);
				f.setLenient(false);
				return f.parse(s.trim());
			} catch (Exception e) {
			}
		}
		return null;
	}

	/** s cut to at most max characters, the last one then being "…". */
	public static String ellipsisString(String s, int max) {
		if (s == null || max <= 0)
			return "";
		if (s.codePointCount(0, s.length()) <= max)
			return s;
		return s.substring(0, s.offsetByCodePoints(0, max - 1)) + "…";
	}

	/** The plain text of an HTML fragment, white space collapsed. */
	public static String stripTags(String html) {
		if (html == null)
			return "";
		String s = html.replaceAll("(?is)<(script|style)\\b.*?</\\1>", " ");
		s = s.replaceAll("(?s)<!--.*?-->", " ");
		s = s.replaceAll("<[^>]*>", " ");
		s = decodeEntities(s);
		return s.replaceAll("[\\s\\u00A0]+", " ").trim();
	}

	/** Lowercase hex MD5 of the UTF-8 bytes of s. */
	public static String md5(String s) {
		if (s == null)
			s = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return hexFromData(md.digest(s.getBytes(UTF8)));
		} catch (Exception e) {
			return "";
		}
	}

	// ---------------------------------------------------------------- location

	// the first geocoder answer for a point, or null
	private static Address reverseGeocode(Context ctx, double lat, double lng) {
		try {
			List<Address> list = new Geocoder(ctx, Locale.getDefault()).getFromLocation(lat, lng, 1);
			if (list != null && list.size() > 0)
				return list.get(0);
		} catch (Exception e) {
			Log.v(TAG, "geocoder: " + e.toString());
		}
		return null;
	}

	// the city of an address: locality, else the wider areas
	private static String cityOf(Address a) {
		String[] names = {a.getLocality(), a.getSubAdminArea(), a.getAdminArea()};
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && names[i].length() > 0)
				return names[i];
		}
		return "";
	}

	/** The city name at a point; "" when none is found. */
	public static String getLocationCity(Context ctx, double lat, double lng) {
		Address a = reverseGeocode(ctx, lat, lng);
		return a == null ? "" : cityOf(a);
	}

	/** [city, country] at a point; empty when nothing is found. */
	public static List<String> getLocationCityCountry(Context ctx, double lat, double lng) {
		List<String> result = new ArrayList<String>();
		Address a = reverseGeocode(ctx, lat, lng);
		if (a != null) {
			result.add(cityOf(a));
			result.add(a.getCountryName() == null ? "" : a.getCountryName());
		}
		return result;
	}

	/** Addresses matching a place name; never null. */
	public static List<Address> searchLocationByName(Context ctx, String name) {
		List<Address> result = new ArrayList<Address>();
		if (name == null || name.trim().length() == 0)
			return result;
		try {
			List<Address> list = new Geocoder(ctx, Locale.getDefault()).getFromLocationName(name.trim(), 10);
			if (list != null)
				result.addAll(list);
		} catch (Exception e) {
			Log.v(TAG, "geocoder: " + e.toString());
		}
		return result;
	}

	/** [resolved name, latitude, longitude] for a place name; ["", "", ""] when there is no match. */
	public static List<String> findValidLocationName(Context ctx, String name) {
		List<String> result = new ArrayList<String>();
		List<Address> list = searchLocationByName(ctx, name);
		for (int i = 0; i < list.size(); i++) {
			Address a = list.get(i);
			if (!a.hasLatitude() || !a.hasLongitude())
				continue;
			String n = a.getLocality();
			if (n == null || n.length() == 0)
				n = a.getFeatureName();
			if (n == null || n.length() == 0)
				n = cityOf(a);
			if (n.length() == 0 && a.getCountryName() != null)
				n = a.getCountryName();
			if (n.length() == 0)
				continue;
			result.add(n);
			result.add(Double.toString(a.getLatitude()));
			result.add(Double.toString(a.getLongitude()));
			return result;
		}
		result.add("");
		result.add("");
		result.add("");
		return result;
	}

	/** Distance in metres between two points. */
	public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
		float[] r = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, r);
		return r[0];
	}

	// ---------------------------------------------------------------- contacts

	/** A contact from ContactDB as JSON: id, name (display name, else user name) and the other columns; name "" when unknown. */
	public static JSONObject getContactInfo(Context ctx, long id) {
		JSONObject o = new JSONObject();
		ContactDB contactDB = null;
		Cursor csr = null;
		try {
			o.put("id", id);
			o.put("name", "");
			contactDB = new ContactDB(ctx);
			SQLiteDatabase db = contactDB.getReadableDatabase();
			csr = db.rawQuery("select username, status, displayName, brief, avatorName, latitude, longitude, contactType from contact where id=" + id, null);
			if (csr.moveToFirst()) {
				String username = nz(csr.getString(0));
				String displayName = nz(csr.getString(2));
				o.put("name", displayName.length() > 0 ? displayName : username);
				o.put("username", username);
				o.put("displayName", displayName);
				o.put("interests", nz(csr.getString(1)));
				o.put("brief", nz(csr.getString(3)));
				o.put("avatorName", nz(csr.getString(4)));
				o.put("latitude", csr.getDouble(5));
				o.put("longitude", csr.getDouble(6));
				o.put("contactType", csr.getInt(7));
			}
		} catch (Exception e) {
			Log.v(TAG, "getContactInfo: " + e.toString());
		} finally {
			if (csr != null)
				csr.close();
			if (contactDB != null)
				contactDB.close();
		}
		return o;
	}

	private static String nz(String s) {
		return s == null ? "" : s.trim();
	}

	// ---------------------------------------------------------------- intents and system

	/** An ACTION_INSERT intent for an all-day calendar event from begin to end (or begin alone). */
	public static Intent prepareIntentForAddCalendarEvent(Context ctx, String title, String description, Date begin, Date end) {
		Calendar b = Calendar.getInstance();
		b.setTime(begin == null ? new Date() : begin);
		b.set(Calendar.HOUR_OF_DAY, 0);
		b.set(Calendar.MINUTE, 0);
		b.set(Calendar.SECOND, 0);
		b.set(Calendar.MILLISECOND, 0);
		Calendar e = Calendar.getInstance();
		e.setTime(end == null || end.before(b.getTime()) ? b.getTime() : end);
		e.set(Calendar.HOUR_OF_DAY, 0);
		e.set(Calendar.MINUTE, 0);
		e.set(Calendar.SECOND, 0);
		e.set(Calendar.MILLISECOND, 0);
		// all-day events end at the start of the following day
		e.add(Calendar.DAY_OF_MONTH, 1);

		Intent it = new Intent(Intent.ACTION_INSERT);
		it.setData(CalendarContract.Events.CONTENT_URI);
		it.putExtra(CalendarContract.Events.TITLE, title);
		it.putExtra(CalendarContract.Events.DESCRIPTION, description);
		it.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
		it.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, b.getTimeInMillis());
		it.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, e.getTimeInMillis());
		return it;
	}

	/** Hides the soft keyboard of the activity. */
	public static void hideKeyboard(Activity activity) {
		if (activity == null)
			return;
		try {
			View v = activity.getCurrentFocus();
			if (v == null)
				v = activity.getWindow().getDecorView();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && v != null)
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/** Starts RRServices, which sets the repeating heartbeat alarm to MessageSync. */
	public static void startSchedule(Context ctx) {
		try {
			ctx.startService(new Intent(ctx, RRServices.class));
		} catch (Exception e) {
			Log.v(TAG, "startSchedule: " + e.toString());
		}
	}

	/**
	 * Sets the launcher badge through the common badge broadcasts. Returns true when the default
	 * home launcher is Sony's, whose provider then takes the count via setSonyXBadge.
	 */
	public static boolean setApplicationBadge(Context ctx, String count) {
		int n = parseCount(count);
		String pkg = ctx.getPackageName();
		String cls = launcherClassName(ctx);
		String home = homeLauncherPackage(ctx);
		boolean bSony = "com.sonymobile.home".equals(home) || "com.sonyericsson.home".equals(home);
		try {
			// Samsung, LG and the launchers that follow them
			Intent it = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			it.putExtra("badge_count", n);
			it.putExtra("badge_count_package_name", pkg);
			it.putExtra("badge_count_class_name", cls);
			ctx.sendBroadcast(it);

			// HTC
			it = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
			it.putExtra("packagename", pkg);
			it.putExtra("count", n);
			ctx.sendBroadcast(it);

			if (bSony) {
				// older Sony launchers
				it = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
				it.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", cls);
				it.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", n > 0);
				it.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", Integer.toString(n));
				it.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", pkg);
				ctx.sendBroadcast(it);
			}
		} catch (Exception e) {
			Log.v(TAG, "setApplicationBadge: " + e.toString());
		}
		return bSony;
	}

	/** Inserts the badge count into the Sony launcher's badge provider, when it is installed. */
	public static void setSonyXBadge(Context ctx, AsyncQueryHandler handler, String count) {
		if (ctx == null || handler == null)
			return;
		try {
			if (ctx.getPackageManager().resolveContentProvider(SONY_BADGE_AUTHORITY, 0) == null)
				return;
			ContentValues cv = new ContentValues();
			cv.put("badge_count", parseCount(count));
			cv.put("package_name", ctx.getPackageName());
			cv.put("activity_name", launcherClassName(ctx));
			handler.startInsert(0, null, Uri.parse(SONY_BADGE_URI), cv);
		} catch (Exception e) {
			Log.v(TAG, "setSonyXBadge: " + e.toString());
		}
	}

	private static int parseCount(String count) {
		try {
			return Math.max(0, Integer.parseInt(count.trim()));
		} catch (Exception e) {
			return 0;
		}
	}

	// the app's launcher activity class
	private static String launcherClassName(Context ctx) {
		try {
			Intent li = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
			if (li != null && li.getComponent() != null)
				return li.getComponent().getClassName();
		} catch (Exception e) {
		}
		return MainActivity.class.getName();
	}

	// the package of the default home launcher, or ""
	private static String homeLauncherPackage(Context ctx) {
		try {
			Intent it = new Intent(Intent.ACTION_MAIN);
			it.addCategory(Intent.CATEGORY_HOME);
			ResolveInfo ri = ctx.getPackageManager().resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY);
			if (ri != null && ri.activityInfo != null && ri.activityInfo.packageName != null)
				return ri.activityInfo.packageName;
		} catch (Exception e) {
		}
		return "";
	}
}
