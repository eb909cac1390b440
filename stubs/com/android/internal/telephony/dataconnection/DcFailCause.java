/*
 * Stand-in for the phone's platform, so the app builds and runs under Robolectric.
 * Data connection fail causes, each with its error code; the text form of a cause is its name
 * (as in HandoverInfo.getFailCause() and the "failCause" extra of
 * PRECISE_DATA_CONNECTION_STATE_CHANGED). The vendor's ePDG causes are listed here; any other
 * name is one of the platform's android.telephony.DataFailCause constants.
 */
package com.android.internal.telephony.dataconnection;

import android.telephony.DataFailCause;

public enum DcFailCause {
    IWLAN_FAIL_BAD_LOSSINWIFI(10004),
    IWLAN_FAIL_HANDOVER_FAIL(10005),
    IWLAN_FAIL_RTP_TIMEOUT(10008),
    IWLAN_FAIL_NETWORK_LOST(10010),
    IWLAN_S2B_PDN_CONN_REJ(11001),
    IWLAN_S2B_PDN_CONN_REJ_WITH_IP_ADDR_INFO(11002),
    IWLAN_S2B_MAX_CONN_REACHED(11003),
    IWLAN_S2B_IKEV2_CONFIG_FAILURE(11004),
    IWLAN_S2B_IKEV2_AUTH_FAILURE(11005),
    IWLAN_S2B_IKEV2_MSG_TIMEOUT(11006),
    IWLAN_S2B_DNS_RESOLUTION_CONFIG_FAILURE(11012),
    IWLAN_S2B_DNS_RESOLUTION_NAME_FAILURE(11013),
    IWLAN_S2B_DNS_RESOLUTION_TIMEOUT(11014),
    IWLAN_S2B_DNS_RESOLUTION_FAILURE(11018);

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
        try {
            return DataFailCause.class.getField(text).getInt(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }
}
