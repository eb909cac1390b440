/*
 * Stand-in for the phone's platform, so the app builds and runs under Robolectric.
 * Data connection fail causes, each with its error code; the text form of a cause is its name
 * (as in HandoverInfo.getFailCause() and the "failCause" extra of
 * PRECISE_DATA_CONNECTION_STATE_CHANGED).
 */
package com.android.internal.telephony.dataconnection;

public enum DcFailCause {
    IWLAN_S2B_IKEV2_AUTH_FAILURE(11005);

    private final int mErrorCode;

    DcFailCause(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /** Error code of the cause named by text; 0 (no error) for null or an unknown name. */
    public static int fromText(String text) {
        for (DcFailCause cause : values()) {
            if (cause.name().equals(text)) {
                return cause.mErrorCode;
            }
        }
        return 0;
    }
}
