/*
 * Wraps android.util.Log under one tag taken from the package name, and puts the caller's class,
 * method and line in front of each message. Its string helpers trim or mask values for logging,
 * returning "(null)" or "(empty)" instead of throwing. hiddenString shows real values only when
 * CommonConfig.sDEBUG is set.
 */
package com.lge.wfcservice;

import android.util.Log;

import com.lge.wfcsupport.CommonConfig;

import java.util.Arrays;

public final class WfcLog {
    private static final boolean sDEBUG = CommonConfig.sDEBUG;

    private static String sTAG = "WFC";

    // Builds the log tag from the first package segment containing "wfc" and the segment after it
    public static final void init() {
        // Runs only while the tag is still the default, so later calls keep the tag already
        // derived.
        if (!"WFC".equals(sTAG))
            return;

        final String temp_name = WfcLog.class.getName();
        if (temp_name.isEmpty())
            return;

        // For com.lge.wfcservice.WfcLog the segments are com, lge, wfcservice and WfcLog. The tag
        // becomes wfcservice, and WfcLog is not appended because it also contains wfc.
        final String[] temp = temp_name.replace('.', '/').split("/");
        boolean bFoundPkg = false;

        for (String p : temp) {
            if (!bFoundPkg) {
                if (p.toLowerCase().contains("wfc")) {
                    sTAG = p;
                    bFoundPkg = true;
                }
                continue;
            }

            if (!p.toLowerCase().contains("wfc"))
                sTAG = sTAG.concat("_").concat(p.toUpperCase());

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

    /**
     * Returns the last count characters, e.g. "abcdef" with 3 gives subString(s, 3, 6) = "def".
     * Strings shorter than count come back whole.
     */
    public static String lastSubString(final String s, final int count) {
        if (s == null)
            return "(null)";
        else if (s.isEmpty())
            return "(empty)";

        if (s.length() < count)
            return s;

        return subString(s, s.length() - count, s.length());
    }

    public static String lastSubString(final String s, final String delimiter) {
        if (s == null)
            return "(null)";
        else if (s.isEmpty())
            return "(empty)";

        int index = (delimiter == null) ? -1 : s.lastIndexOf(delimiter);
        return index < 0 ? s : s.substring(index + 1, s.length());
    }

    public static String subString(final String s, int start, int end) {
        if (s == null)
            return "(null)";
        else if (s.isEmpty())
            return "(empty)";

        // Out-of-range bounds are clamped rather than thrown: a bad start becomes 0 and a bad end
        // becomes the length.
        start = (start >= 0 && start <= s.length()) ? start : 0;
        end = (end >= 0 && end <= s.length()) ? end : s.length();

        if (start > end)
            return "(empty)";

        return s.substring(start, end);
    }

    public static String hiddenString(final String s) {
        if (s == null)
            return "(null)";
        else if (s.isEmpty())
            return "(empty)";

        return isDebuggable() ? s : "xxx";
    }

    public static String hiddenString(final String[] s) {
        // Outside debug builds only the element count is logged, never the contents.
        return isDebuggable() ? Arrays.toString(s) : s == null ? "(null)" : String.valueOf(s.length);
    }

    private static String getMessage(String log) {
        // Frame 2 is the caller of the public logging method
        StackTraceElement ste = new Throwable().getStackTrace()[2];
        // The prefix holds the class name after its last dot, the method and the source line of
        // the code that called the public logging method.
        return "[" + lastSubString(ste.getClassName(), ".") + "::" + ste.getMethodName() + ":" + ste.getLineNumber() + "] " + log;
    }
}
