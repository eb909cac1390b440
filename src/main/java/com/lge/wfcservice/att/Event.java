/*
 * Integer codes shared across the service: one group of four status values and one group of
 * sixteen event codes. The two groups reuse the same numbers, so a bare int does not tell which
 * group it comes from.
 */
package com.lge.wfcservice.att;

public class Event {

    public static final int INITIAL_STATUS = 0;
    public static final int CHALLENGE_STATUS = 1;
    public static final int UPDATE_STATUS = 2;
    public static final int UPDATE_CHALLENGE_STATUS = 3;

    /**
     * Event codes start again at 1, so codes 1 to 3 have the same values as the statuses
     * CHALLENGE_STATUS through UPDATE_CHALLENGE_STATUS.
     */
    public static final int CONFIGURATION_START = 1;
    public static final int ACTIVATION_START = 2;
    public static final int ENTITLEMENT_START = 3;
    public static final int LOCREGITCCHECK_START = 4;
    public static final int LOCTCACCEPT_START = 5;
    public static final int PUSHNOTI_START = 6;
    public static final int AFTER_WEBSHEET_SES_CHECK = 7;
    public static final int AFTER_WEBSHEET_LAC_CHECK = 8;
    public static final int AFTER_GCM_SES_CHECK = 9;
    public static final int AFTER_GCM_LAC_CHECK = 10;
    public static final int TTLENTITLEMENT_START = 11;
    public static final int TTLLOCTCCHECK_START = 12;
    public static final int SES_CHECK_ONLY = 13;
    public static final int PUSHNOTI_UPDATE  = 14;
    public static final int FIRST_PROVISION_SES_CHECK = 15;
    public static final int LOCTCACCEPT_RESPONSE = 16;

}
