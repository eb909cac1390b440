/*
 * At startup sets the shared context and log tag before anything logs, then creates the
 * WfcServiceManager only for user 0.
 */
package com.lge.wfcservice;

import android.app.Application;
import android.os.UserHandle;

public class WfcService extends Application  {

    @Override
    public void onCreate() {
        super.onCreate();

        AppContext.init(this);
        WfcLog.init();

        if (UserHandle.myUserId() == 0) {
            WfcServiceManager.create(this);
        }
    }
}
