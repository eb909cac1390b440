/*
 * Wraps android.util.Log so every entry carries one shared tag and a prefix naming the calling
 * class, method and source line. init derives the tag once from this class's package path into the
 * static sTAG, which all level methods read; before init runs, or if no segment matches, entries
 * use "WFC". The string helpers shorten or mask values before they reach a message.
 */
package com.lge.wfcservice.telus;

import android.util.Log;

import com.lge.wfcsupport.CommonConfig;

import java.util.Arrays;

public final class WfcLog {
	private static final boolean sDEBUG = CommonConfig.sDEBUG;
	private static String sTAG = "WFC"; // default
	public static final void init() {
		// The tag changes only inside this method, so any value other than "WFC" means init
		// already ran.
		if (!sTAG.equals("WFC")) return; // 1 initialize only once

		String temp_name = WfcLog.class.getName();
		if (temp_name.isEmpty()) return;

		// For this class the segments are com, lge, wfcservice, telus, WfcLog. The first one
		// holding "wfc" sets sTAG to "wfcservice", the next one lacks "wfc" and appends "_TELUS",
		// and the loop then stops.
		String temp[] = temp_name.replace('.', '/').split("/");
		boolean bFoundPkg = false;
		for(String p : temp) {
			if (!bFoundPkg) {
				if (p.toLowerCase().contains("wfc")) { // 2 package
					sTAG = p;
					bFoundPkg = true;
				}
				continue;
			}
			if (!p.toLowerCase().contains("wfc")) {
				sTAG = sTAG.concat("_").concat(p.toUpperCase()); // 3 sub-package
			}
			break;
		}
	}

	public static final void v(String log) {
		Log.v(sTAG, getMessage(log));
	}
	public static final void d(String log) {
		Log.d(sTAG, getMessage(log));
	}
	public static final void i(String log) {
		Log.i(sTAG, getMessage(log));
	}
	public static final void w(String log) {
		Log.w(sTAG, getMessage(log));
	}
	public static final void w(String log, Throwable t) {
		Log.w(sTAG, getMessage(log), t);
	}
	public static final void e(String log) {
		Log.e(sTAG, getMessage(log));
	}
	public static final void e(String log, Throwable t) {
		Log.e(sTAG, getMessage(log), t);
	}

	public static boolean isDebuggable() {
		return sDEBUG;
	}

	public static String lastSubString(String s, int count) {
		if (s == null) return "(null)";
		if (s.isEmpty()) return "(empty)";
		if (s.length() < count) return s;
		return subString(s, (s.length() - count), s.length());
	}

	public static String lastSubString(String s, String delimiter) {
		if (s == null) return "(null)";
		if (s.isEmpty()) return "(empty)";
		int index = delimiter == null ? -1 : s.lastIndexOf(delimiter);
		// Skips the match and one character after it, so with "." a class name like com.lge.X
		// keeps only X.
		return (index < 0 ? s : s.substring(index + 1, s.length()));
	}

	public static String subString(String s, int start, int end) {
		if (s == null) return "(null)";
		if (s.isEmpty()) return "(empty)";

		int i = ((start >= 0) && (start <= s.length()) ? start : 0);
		int j = ((end >= 0) && (end <= s.length()) ? end : s.length());
		if (i > j) return "(empty)";

		return s.substring(i, j);
	}

	public static String hiddenString(String s) {
		if (s == null) return "(null)";
		if (s.isEmpty()) return "(empty)";
		return (isDebuggable() ? s : "xxx");
	}

	public static String hiddenString(String[] s) {
		return (isDebuggable() ? Arrays.toString(s) 
				: (s != null ? String.valueOf(s.length) : "(null)"));
	}

	private static String getMessage(String log) {
		// Frame 0 is this method and frame 1 the level method, so frame 2 is the code that logged;
		// an extra call layer would label the wrong caller. A call from IPDialog.onCreate yields
		// "[IPDialog::onCreate:N] text".
		StackTraceElement ste = new Throwable().getStackTrace()[2];
		return new StringBuilder().append('[')
				.append(lastSubString(ste.getClassName(), "."))
				.append("::").append(ste.getMethodName())
				.append(':').append(ste.getLineNumber()).append(']')
				.append(' ').append(log).toString();
	}

}
