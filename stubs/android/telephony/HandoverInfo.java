/*
 * Stand-in for the phone's platform, so the app builds and runs under Robolectric.
 * A handover report for one APN: its type, the handover state (2 = failure) and the fail
 * cause as text (a DcFailCause name, or null).
 */
package android.telephony;

public class HandoverInfo {
    private final String mApnType;
    private final int mHandoverState;
    private final String mFailCause;

    public HandoverInfo(String apnType, int handoverState, String failCause) {
        mApnType = apnType;
        mHandoverState = handoverState;
        mFailCause = failCause;
    }

    public String getAPNType() {
        return mApnType;
    }

    public int getHandoverState() {
        return mHandoverState;
    }

    public String getFailCause() {
        return mFailCause;
    }

    @Override
    public String toString() {
        return "HandoverInfo{apnType=" + mApnType + ", state=" + mHandoverState
                + ", failCause=" + mFailCause + "}";
    }
}
