/*
 * Stand-in for the Wi-Fi calling connectivity app (com.lge.wfcconnectivity), so the app builds
 * and runs under Robolectric. AIDL-style interface of its service WfcConnectivity.
 */
package com.lge.wfcconnectivity;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWfcConnectivity extends IInterface {
    void OnActivationProcess() throws RemoteException;

    void OnEntitlementProcess() throws RemoteException;

    void onLocationUpdateProcess() throws RemoteException;

    void onTNCReviewProcess() throws RemoteException;

    void onE911AddressUpdateProcess() throws RemoteException;

    void OnDisableProcess() throws RemoteException;

    void OnGetEntitlementsStateProcess() throws RemoteException;

    void backGroundEntitlement(int cause, int action) throws RemoteException;

    boolean isProvisioningPending() throws RemoteException;

    abstract class Stub extends Binder implements IWfcConnectivity {
        public static final String DESCRIPTOR = "com.lge.wfcconnectivity.IWfcConnectivity";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local interface behind the binder, or null when there is none. */
        public static IWfcConnectivity asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IWfcConnectivity) ? (IWfcConnectivity) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
