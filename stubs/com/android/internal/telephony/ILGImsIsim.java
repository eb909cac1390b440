/*
 * Stand-in for the phone's IMS stack, so the app builds and runs under Robolectric.
 * AIDL-style interface to the ISIM as the IMS stack sees it.
 * getState() is "NOT_PRESENT" when there is no ISIM.
 */
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILGImsIsim extends IInterface {
    String getState() throws RemoteException;

    boolean isGbaSupported() throws RemoteException;

    abstract class Stub extends Binder implements ILGImsIsim {
        public static final String DESCRIPTOR = "com.android.internal.telephony.ILGImsIsim";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local interface behind the binder, or null when there is none. */
        public static ILGImsIsim asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ILGImsIsim) ? (ILGImsIsim) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
