/*
 * Routes this package's logging through android.util.Log under one shared tag, prefixing each
 * message with the caller's simple class name, method and line. init computes the tag once into
 * static sTAG; the level methods read it and build the prefix through getMessage. The other
 * helpers return "(null)" or "(empty)" markers for missing input, and mask values when
 * CommonConfig.sDEBUG is false.
 */
package com.lge.wfcservice.tmus;

import android.util.Log;

import com.lge.wfcsupport.CommonConfig;

import java.util.Arrays;

public final class WfcLog {
	private static final boolean sDEBUG = CommonConfig.sDEBUG;
	private static String sTAG = "WFC"; // default
	public static final void init() {
		if (!sTAG.equals("WFC")) return; // 1 initialize only once

		String temp_name = WfcLog.class.getName();
		if (temp_name.isEmpty()) return;

		// Here the path yields "wfcservice" from the first segment containing "wfc", then "_TMUS"
		// from the following segment, giving "wfcservice_TMUS"; a following segment that also held
		// "wfc" would end the loop with nothing added.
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
		// A count at least the length returns s whole; "abcdef" with count 3 goes to subString(s,
		// 3, 6) and gives "def".
		if (s.length() < count) return s;
		return subString(s, (s.length() - count), s.length());
	}

	public static String lastSubString(String s, String delimiter) {
		if (s == null) return "(null)";
		if (s.isEmpty()) return "(empty)";
		int index = delimiter == null ? -1 : s.lastIndexOf(delimiter);
		return (index < 0 ? s : s.substring(index + 1, s.length()));
	}

	public static String subString(String s, int start, int end) {
		if (s == null) return "(null)";
		if (s.isEmpty()) return "(empty)";

		// Out-of-range bounds are replaced, not rejected: subString("abc", 5, 2) uses start 0 and
		// end 2 and returns "ab"; only a start still past the end gives "(empty)".
		int i = ((start >= 0) && (start <= s.length()) ? start : 0);
		int j = ((end >= 0) && (end <= s.length()) ? end : s.length());
		if (i > j) return "(empty)";

		return s.substring(i, j);
	}

	public static String hiddenString(String s) {
		if (s == null) return "(null)";
		if (s.isEmpty()) return "(empty)";
		// When sDEBUG is false, content becomes "xxx", while null and empty input are still
		// reported as such.
		return (isDebuggable() ? s : "xxx");
	}

	public static String hiddenString(String[] s) {
		return (isDebuggable() ? Arrays.toString(s) 
				: (s != null ? String.valueOf(s.length) : "(null)"));
	}

	private static String getMessage(String log) {
		StackTraceElement ste = new Throwable().getStackTrace()[2];
		return new StringBuilder().append('[')
				.append(lastSubString(ste.getClassName(), "."))
				.append("::").append(ste.getMethodName())
				.append(':').append(ste.getLineNumber()).append(']')
				.append(' ').append(log).toString();
	}

}
