/*
 * Holds text helpers. Two of them colour a whole string with one foreground span. Two read an
 * input stream fully, into a String or into a byte buffer, for the HTTP responses read in NetUtil
 * and PortraitLoader.
 */
package cn.velsazo.security.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import cn.velsazo.security.CApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtil {
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * The color argument is a color resource id resolved through the app resources. The span
	 * covers the whole text. Null or empty input returns "".
	 */
	public static CharSequence highLightString(CharSequence originalString, int color) {
		if (TextUtils.isEmpty(originalString)) {
			return "";
		}
		SpannableStringBuilder str = new SpannableStringBuilder(originalString);
		ForegroundColorSpan span = new ForegroundColorSpan(CApp.getContext().getResources().getColor(color));
		str.setSpan(span, 0, originalString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return str;
	}

	/**
	 * Same as above, but the text comes from a string resource id.
	 */
	public static CharSequence highLightString(int originalString, int color) {
		String ss = CApp.getContext().getResources().getString(originalString);
		if (TextUtils.isEmpty(ss)) {
			return "";
		}
		SpannableStringBuilder str = new SpannableStringBuilder(ss);
		ForegroundColorSpan span = new ForegroundColorSpan(CApp.getContext().getResources().getColor(color));
		str.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return str;
	}

	/**
	 * Reads line by line with the default charset and appends the line separator after each line.
	 * For example, a\r\nb becomes a + separator + b + separator. Returns "" on null input or a
	 * read error, and closes the stream in every case.
	 */
	public static String convertStreamToString(InputStream is) {
		if (is == null) {
			return "";
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + LINE_SEPARATOR);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}


	/**
	 * Copies in 1024-byte chunks until read returns -1. Returns null on null input or an
	 * IOException. The stream is not closed here, so the caller must close it, as PortraitLoader
	 * does.
	 */
	public static ByteArrayOutputStream inputStreamToByteArrayOS(InputStream is) {
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int len = 0;
		try {
			while ((len = is.read(b)) > -1) {
				baos.write(b, 0, len);
			}
			baos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			baos = null;
		}
		return baos;
	}
}
