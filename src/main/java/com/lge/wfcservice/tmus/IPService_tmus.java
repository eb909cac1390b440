/*
 * Runs the service that owns the IPPolicy instance, creating it in onCreate and releasing it
 * through cleanAll in onDestroy. It hands out no binder, and it installs itself as the default
 * handler for uncaught exceptions in every thread of the process.
 */
package com.lge.wfcservice.tmus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

public class IPService_tmus extends Service implements Thread.UncaughtExceptionHandler {

    private IPPolicy mIPPolicy;

    public static final int IMS_DISCONNECTED = 0;
    public static final int IMS_CONNECTED = 1;
    public static final int IMS_SUBNOTIFY = 2;
    public static final int IMS_SUBNOTIFY_FAILED = 3;
    public static final int IMS_SUBNOTIFY_DEREG = 4;
    public static final int IMS_SUBNOTIFY_REG = 5;
    public static final int IMS_SUBNOTIFY_DEREG_NOT_CONTAINED = 6;
    public static final int IMS_CSS_UPDATED = 7;
    public static final int IMS_OUT_OF_COVERAGE_TIMER = 8;

    @Override
    public void onCreate() {
        super.onCreate();
        // Process-wide: an uncaught exception on any thread now ends in uncaughtException, which
        // logs the thread name, prints the trace and kills the whole process.
        Thread.setDefaultUncaughtExceptionHandler(this);
        WfcLog.d("IPSERVICE CREATE");
        if (mIPPolicy == null) {
            mIPPolicy = new IPPolicy(this);
        }
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        WfcLog.e("thread = " + thread.getName());
        ex.printStackTrace();
        Process.killProcess(Process.myPid());
    }

    public IPService_tmus() {
        WfcLog.d("IPservice create1");
    }

    @Override
    public IBinder onBind(Intent intent) {
        WfcLog.i("");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        WfcLog.i("");
        // Returning true asks the system to call onRebind on later binds; since onBind returns
        // null, no client ever receives a binder.
        return true;
    }

    public void onDestroy() {
        WfcLog.d("");
        super.onDestroy();
        if (mIPPolicy != null) {
            mIPPolicy.cleanAll();
            mIPPolicy = null;
        }
    }
}
