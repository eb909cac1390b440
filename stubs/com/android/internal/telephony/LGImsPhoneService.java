/*
 * Stand-in for the phone's IMS stack, so the app builds and runs under Robolectric.
 * The service the IMS stack registers as "com.lge.ims.phone", answering from the phone's state:
 * - the ISIM is present ("READY") when TelephonyManager reports the SIM ready, otherwise
 *   "NOT_PRESENT"; GBA is supported;
 * - getSysInfo(SYS_INFO_CS_CALL_STATE) gives TelephonyManager's call state as text
 *   (0 idle, 1 ringing, 2 off-hook); other items are unknown (null).
 * A run creates one with its Context and registers it under SERVICE_NAME.
 */
package com.android.internal.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

public class LGImsPhoneService extends ILGImsPhoneProxy.Stub {
    public static final String SERVICE_NAME = "com.lge.ims.phone";
    public static final int SYS_INFO_CS_CALL_STATE = 15;

    private final Context mContext;

    public LGImsPhoneService(Context context) {
        mContext = context;
    }

    @Override
    public ILGImsIsim getIsimInterface(int slotId) {
        return new Isim(slotId);
    }

    @Override
    public String[] getSysInfo(int item, int param, String extra) {
        if (item == SYS_INFO_CS_CALL_STATE) {
            return new String[] { String.valueOf(telephonyManager().getCallState()) };
        }
        return null;
    }

    private TelephonyManager telephonyManager() {
        return mContext.getSystemService(TelephonyManager.class);
    }

    private class Isim extends ILGImsIsim.Stub {
        private final int mSlotId;

        Isim(int slotId) {
            mSlotId = slotId;
        }

        @Override
        public String getState() {
            TelephonyManager tm = telephonyManager();
            int simState = (mSlotId < 0) ? tm.getSimState() : tm.getSimState(mSlotId);
            return (simState == TelephonyManager.SIM_STATE_READY) ? "READY" : "NOT_PRESENT";
        }

        @Override
        public boolean isGbaSupported() {
            return true;
        }
    }
}
