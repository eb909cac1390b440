/*
 * Stand-in for the connectivity app's entitlement service (com.lge.wfcconnectivity/.WfcConnectivity),
 * so the app's requests run to a result under Robolectric; a run hands its binder in. As that app
 * does, it reports back through WfcDBSetting in the caller's table: LAST_ERROR, then WFC_RESULT
 * (1 off, 2 on, 5 done without change, 6 error). setError makes the next answer an error.
 */
package com.lge.wfcconnectivity;

import android.content.Context;

import com.lge.wfcsupport.WfcDBSetting;

public class WfcConnectivityService extends IWfcConnectivity.Stub {
    private final Context mContext;
    private int mError = 0;
    private boolean mPending = false;

    public WfcConnectivityService(Context context) {
        mContext = context;
    }

    /** The next answer reports this error (LAST_ERROR) with WFC_RESULT 6; 0 answers normally. */
    public void setError(int error) {
        mError = error;
    }

    public void setProvisioningPending(boolean pending) {
        mPending = pending;
    }

    private void answer(int result) {
        WfcDBSetting.putInt(mContext, "LAST_ERROR", mError);
        WfcDBSetting.putInt(mContext, "WFC_RESULT", mError != 0 ? 6 : result);
        mError = 0;
    }

    @Override
    public void OnActivationProcess() {
        answer(2);
    }

    @Override
    public void OnEntitlementProcess() {
        answer(2);
    }

    /** A state query turns Wi-Fi calling on for a turn-on request (IN_PROGRESS 1), else changes nothing. */
    @Override
    public void OnGetEntitlementsStateProcess() {
        answer(WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0) == 1 ? 2 : 5);
    }

    @Override
    public void backGroundEntitlement(int cause, int action) {
        answer(5);
    }

    @Override
    public void onLocationUpdateProcess() {
        answer(5);
    }

    @Override
    public void onTNCReviewProcess() {
        answer(5);
    }

    @Override
    public void onE911AddressUpdateProcess() {
        answer(5);
    }

    @Override
    public void OnDisableProcess() {
        answer(1);
    }

    @Override
    public boolean isProvisioningPending() {
        return mPending;
    }
}
