/*
 * Stand-in for the phone's IMS stack, so the app builds and runs under Robolectric.
 * AIDL-style interface of the IMS stack's service "com.lge.ims.phone" (see LGImsPhoneService).
 */
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILGImsPhoneProxy extends IInterface {
    /** The ISIM of the given slot (-1: the default one). */
    ILGImsIsim getIsimInterface(int slotId) throws RemoteException;

    /** System information item; the value comes back in element 0, or null if unknown. */
    String[] getSysInfo(int item, int param, String extra) throws RemoteException;

    abstract class Stub extends Binder implements ILGImsPhoneProxy {
        public static final String DESCRIPTOR = "com.android.internal.telephony.ILGImsPhoneProxy";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local interface behind the binder, or null when there is none. */
        public static ILGImsPhoneProxy asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ILGImsPhoneProxy) ? (ILGImsPhoneProxy) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
