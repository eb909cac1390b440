/*
 * Hosts one IPPolicy in a static field, reachable through getInstance only between onCreate and
 * onDestroy; outside that window getInstance throws IllegalStateException. onDestroy calls
 * cleanAll before clearing the field. The service also installs itself as the default uncaught
 * exception handler, which logs, prints the stack trace and kills the whole process.
 */
package com.lge.wfcservice.canada;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class IPService_canada extends Service implements Thread.UncaughtExceptionHandler   {

    public static final int IMS_DISCONNECTED = 0;
    public static final int IMS_CONNECTED = 1;
    public static final int IMS_SUBNOTIFY = 2;
    public static final int IMS_SUBNOTIFY_FAILED = 3;
    public static final int IMS_SUBNOTIFY_DEREG = 4;
    public static final int IMS_SUBNOTIFY_REG = 5;
    public static final int IMS_SUBNOTIFY_DEREG_NOT_CONTAINED = 6;
    public static final int IMS_CSS_UPDATED = 7;

    private Context mContext;

    private static IPPolicy mIPPolicy = null;


    public IPService_canada() {
        super();
        WfcLog.d("IPservice create1");
    }
    public void onCreate(){
        super.onCreate();
        mContext= getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(this);
        WfcLog.d("IPSERVICE CREATE");
        // An existing policy in the static field is kept, so a repeated onCreate in the same
        // process does not replace it.
        if (mIPPolicy == null) {
            mIPPolicy = new IPPolicy(this);
        }
    }

    public void uncaughtException(Thread thread, Throwable ex){
        WfcLog.e("thread = " + thread.getName());
        ex.printStackTrace();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static IPPolicy getInstance() {
        if (mIPPolicy == null) {
            throw new IllegalStateException("No IPPolicy here!");
        }
        return mIPPolicy;
    }
    public void onDestroy() {
        WfcLog.d("");
        super.onDestroy();
        if (mIPPolicy != null) {
            mIPPolicy.cleanAll();
            mIPPolicy = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        WfcLog.i("");
        // With no binder returned, clients can start this service but get no interface by binding.
        return null;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        WfcLog.i("");
        return true;
    }
}
