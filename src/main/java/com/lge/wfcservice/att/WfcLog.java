/*
 * Static logging front end that writes to android.util.Log under one shared tag and prefixes the
 * caller's class, method and line taken from the stack. The string helpers return "(null)" or
 * "(empty)" placeholders instead of throwing, and the hidden variants mask values unless sDEBUG is
 * set.
 */
package com.lge.wfcservice.att;

import android.util.Log;

import com.lge.wfcsupport.CommonConfig;

import java.util.Arrays;

public final class WfcLog {
    private static final boolean sDEBUG = CommonConfig.sDEBUG;
    private static String sTAG = "WFC";

    /**
     * Acts only while the tag is still "WFC", and keeps "WFC" if no segment contains "wfc".
     * Example: a name a.b.wfcfoo.x.Y yields "wfcfoo_X", because the next segment is appended in
     * upper case unless it also contains "wfc".
     */
    public static final void init() {
        if("WFC".equals(sTAG) != true) {
            return;
        }
        String temp_name = WfcLog.class.getName();
        if(temp_name.isEmpty() == true) {
            return;
        }
        String[] temp = temp_name.replace('.','/').split("/");
        boolean bFoundPkg = false;
        for(String p : temp) {
            if(bFoundPkg == false) {
                if(p.toLowerCase().contains("wfc") == true) {
                    bFoundPkg = true;
                    sTAG = p;
                }
            }
            else {
                if(p.toLowerCase().contains("wfc") != true) {
                    sTAG = sTAG.concat("_").concat(p.toUpperCase());
                }
                break;
            }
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
     * Example: lastSubString("abcdef", 2) gives "ef"; a string shorter than count comes back
     * whole.
     */
    public static String lastSubString(String s, int count) {
        if(s==null) return "(null)";
        if(s.isEmpty() == true) return "(empty)";
        if(s.length() < count) return s;
        return subString(s, s.length() - count, s.length());
    }

    public static String lastSubString(String s, String delimiter) {
        if(s==null) return "(null)";
        if(s.isEmpty() == true) return "(empty)";
        int index = -1;
        if(delimiter != null) {
            index = s.lastIndexOf(delimiter);
        }
        // With a null or absent delimiter the whole string comes back.
        return index < 0 ? s : s.substring(index + 1, s.length());
    }
    public static String subString(String s, int start, int end) {
        if(s==null) return "(null)";
        if(s.isEmpty() == true) return "(empty)";
        // Out-of-range indices are clamped: subString("abcdef", 4, 99) gives "ef", and a start
        // past the end becomes 0.
        int _start = start < 0 || start > s.length() ? 0 : start;
        int _end = end < 0 || end > s.length() ? s.length() : end;
        if(_start > _end) return "(empty)";
        return s.substring(_start, _end);
    }

    /**
     * Returns "xxx" unless sDEBUG is set; the array version then shows only the length.
     */
    public static String hiddenString(String s) {
        if(s==null) return "(null)";
        if(s.isEmpty() == true) return "(empty)";
        return isDebuggable() ?  s : "xxx";
    }

    public static String hiddenString(String[] s) {
        return isDebuggable() ?  Arrays.toString(s) : s!=null ? String.valueOf(s.length) : "(null)";
    }

    private static String getMessage(String log) {
        // Format: [ClassName::methodName:line] message
        StackTraceElement ste = new Throwable().getStackTrace()[2];
        return "[" + lastSubString(ste.getClassName(), ".") + "::" + ste.getMethodName() + ":" + ste.getLineNumber() + "] " + log;

    }

}
