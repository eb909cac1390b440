/*
 * Tells the diagnostic app of each Wi-Fi calling service registration state and its text.
 */
package com.lge.wfcsupport;

import android.content.Context;
import android.content.Intent;

public final class IPDraBroadcaster {
    public static final String ACTION_SVCREG = "com.lge.wfcsupport.action.DRA_SVCREG";

    private IPDraBroadcaster() {
    }

    public static void broadcastForSVCREG(Context context, int state, String text) {
        Intent intent = new Intent(ACTION_SVCREG);
        intent.setPackage(IPDraSettings.DIAG_PACKAGE);
        intent.putExtra("state", state);
        intent.putExtra("text", text);
        context.sendBroadcast(intent);
    }
}
