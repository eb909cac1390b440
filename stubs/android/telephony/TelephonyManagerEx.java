/*
 * Stand-in for the phone's platform, so the app builds and runs under Robolectric.
 * The vendor's extended TelephonyManager, which the app gets by casting
 * getSystemService(Context.TELEPHONY_SERVICE); a run hands one in for that service.
 * setPreference(type, value) stores value in Settings.Global "telephony_preference_<type>",
 * where a run can read it back.
 */
package android.telephony;

import android.content.Context;
import android.provider.Settings;

public class TelephonyManagerEx extends TelephonyManager {
    private final Context mContext;

    public TelephonyManagerEx(Context context) {
        super(context);
        mContext = context;
    }

    public void setPreference(int type, int value) {
        Settings.Global.putInt(mContext.getContentResolver(), "telephony_preference_" + type, value);
    }
}
