/*
 * Binds to the connectivity service through an explicit component and forwards calls to its
 * IWfcConnectivity binder. start() has to run first, and the binder only arrives later, in
 * onServiceConnected; until then every forwarding call finds no service. When a void forwarding
 * call has no binder or the remote call throws, error code 108 goes to
 * WfcServiceGlobal.errorProcessing. isProvisioningPending instead returns false. Losing the
 * connection, or calling stop() while bound, reports the same code.
 */
package com.lge.wfcservice.att;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserHandle;

import com.lge.wfcconnectivity.IWfcConnectivity;
import com.lge.wfcservice.AppContext;

public final class NetworkHandlerApi {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static NetworkHandlerApi sNetworkHandlerApi = null;

    private final Object mLock = new Object();
    /**
     * Null before start() and after stop(), so forwarding calls made then report an error.
     */
    private NetworkServiceConnection mServiceConnection = null;

    NetworkHandlerApi() { }

    public static NetworkHandlerApi getInstance() {
        if(sNetworkHandlerApi == null) {
            sNetworkHandlerApi = new NetworkHandlerApi();
        }

        return sNetworkHandlerApi;
    }

    /**
     * Binding is asynchronous; the service is usable only after the connected callback stores the
     * binder.
     */
    public void start() {
        WfcLog.i("");
        connectService();
    }

    public void stop() {
        WfcLog.i("");
        disconnectService();
    }

    private void connectService() {
        // A repeated start() reuses the existing connection object but calls bindService on it
        // again.
        if(mServiceConnection == null) {
            mServiceConnection = new NetworkServiceConnection();
        }

        mServiceConnection.connect();
    }

    private void disconnectService() {
        if(mServiceConnection != null) {
            mServiceConnection.disconnect();
            // Dropped so that the next start() builds a new connection.
            mServiceConnection = null;
        }
    }

    private NetworkServiceConnection getServiceConnection() {
        return mServiceConnection;
    }

    /**
     * Returns right after a successful remote call. A missing binder or an exception falls through
     * to the error report below.
     */
    public void OnActivationProcess() {
        WfcLog.i("");
        NetworkServiceConnection tSvcConn = getServiceConnection();
        IWfcConnectivity tWfcConnectivity = (tSvcConn != null) ? tSvcConn.getService() : null;
            if(tWfcConnectivity != null) {

                try {
                    tWfcConnectivity.OnActivationProcess();
                    return;
                } catch (Exception e) {
                    WfcLog.e("exception : ", e);
                }

            } else {
                WfcLog.e("service is null");
            }

            // Reached only on failure; the singleton may be absent, in which case the failure is
            // only logged.
            WfcServiceGlobal wfcService = WfcServiceGlobal.getInstance();
            if(wfcService != null) {
                wfcService.errorProcessing(108);
            }
    }

    /**
     * Same success-or-report pattern as OnActivationProcess.
     */
    public void OnEntitlementProcess() {
        WfcLog.i("");
        NetworkServiceConnection tSvcConn = getServiceConnection();
        IWfcConnectivity tWfcConnectivity = (tSvcConn != null) ? tSvcConn.getService() : null;
            if(tWfcConnectivity != null) {

                try {
                    tWfcConnectivity.OnEntitlementProcess();
                    return;
                } catch (Exception e) {
                    WfcLog.e("exception : ", e);
                }

            } else {
                WfcLog.e("service is null");
            }

            WfcServiceGlobal wfcService = WfcServiceGlobal.getInstance();
            if(wfcService != null) {
                wfcService.errorProcessing(108);
            }
    }

    /**
     * Same pattern: a null binder or an exception leads to errorProcessing(108).
     */
    public void onLocationUpdateProcess() {
        WfcLog.i("");
        NetworkServiceConnection tSvcConn = getServiceConnection();
        IWfcConnectivity tWfcConnectivity = (tSvcConn != null) ? tSvcConn.getService() : null;
            if(tWfcConnectivity != null) {

                try {
                    tWfcConnectivity.onLocationUpdateProcess();
                    return;
                } catch (Exception e) {
                    WfcLog.e("exception : ", e);
                }

            } else {
                WfcLog.e("service is null");
            }

            WfcServiceGlobal wfcService = WfcServiceGlobal.getInstance();
            if(wfcService != null) {
                wfcService.errorProcessing(108);
            }
    }

    /**
     * Same pattern, for the disable request.
     */
    public void OnDisableProcess() {
        WfcLog.i("");
        NetworkServiceConnection tSvcConn = getServiceConnection();
        IWfcConnectivity tWfcConnectivity = (tSvcConn != null) ? tSvcConn.getService() : null;
            if(tWfcConnectivity != null) {

                try {
                    tWfcConnectivity.OnDisableProcess();
                    return;
                } catch (Exception e) {
                    WfcLog.e("exception : ", e);
                }

            } else {
                WfcLog.e("service is null");
            }

            WfcServiceGlobal wfcService = WfcServiceGlobal.getInstance();
            if(wfcService != null) {
                wfcService.errorProcessing(108);
            }
    }

    /**
     * Passes iCause and iAction through unchanged; on failure it reports code 108 like the other
     * forwarding calls.
     */
    public void backGroundEntitlement(int iCause, int iAction) {

        WfcLog.i("");
        NetworkServiceConnection tSvcConn = getServiceConnection();
        IWfcConnectivity tWfcConnectivity = (tSvcConn != null) ? tSvcConn.getService() : null;
            if(tWfcConnectivity != null) {

                try {
                    tWfcConnectivity.backGroundEntitlement(iCause, iAction);
                    return;
                } catch (Exception e) {
                    WfcLog.e("exception : ", e);
                }

            } else {
                WfcLog.e("service is null");
            }

            WfcServiceGlobal wfcService = WfcServiceGlobal.getInstance();
            if(wfcService != null) {
                wfcService.errorProcessing(108);
            }
    }

    /**
     * Returns false when unbound or when the remote call throws, and unlike the void calls it
     * reports no error.
     */
    public boolean isProvisioningPending() {
        WfcLog.i("");

        boolean bRet = false;

        NetworkServiceConnection tSvcConn = getServiceConnection();
        IWfcConnectivity tWfcConnectivity = (tSvcConn != null) ? tSvcConn.getService() : null;
            if(tWfcConnectivity != null) {

                try {
                    bRet = tWfcConnectivity.isProvisioningPending();
                } catch (Exception e) {
                    WfcLog.e("exception : ", e);
                }

            } else {
                WfcLog.e("service is null");
            }

            return bRet;
    }

    /**
     * Holds the binder in mService; a null mService means not connected.
     */
    private class NetworkServiceConnection implements ServiceConnection {
        private static final String WFC_CONNECTIVITY_PACKAGE =  "com.lge.wfcconnectivity";
        private static final String WFC_CONNECTIVITY_CLASS_NAME =  "com.lge.wfcconnectivity.WfcConnectivity";
        private IWfcConnectivity mService = null;

        public NetworkServiceConnection() { }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            WfcLog.i("");

            try {
                // If the conversion throws, mService keeps its earlier value, but the connected
                // notification below is still sent.
                mService = IWfcConnectivity.Stub.asInterface(service);
            } catch (Exception e) {
                WfcLog.e("exception : ", e);
            }

            WfcServiceGlobal wfcService = WfcServiceGlobal.getInstance();
            if(wfcService != null) {
                wfcService.onNetworkServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            WfcLog.i("");
            // Cleared before the error report, so calls made while that error is handled see no
            // service.
            mService = null;
            notifyServiceDisconnected(true);
        }

        public void connect() {
            bindService();
        }

        public void disconnect() {
            // Removes any pending posts of mBindService from the main handler, so no rebind runs
            // after disconnect.
            Handler h = AppContext.getMainHandler();
            h.removeCallbacks(mBindService);

            // Reports an error only when a binder was held, so disconnecting an unbound connection
            // stays silent.
            if(mService != null) {
                notifyServiceDisconnected(false);
            }

            // Unbinding a connection that was never bound throws; the exception is caught and
            // logged.
            unbindService();
            mService = null;
        }

        public boolean isServiceConnected() {
            return (mService != null);
        }

        public IWfcConnectivity getService() {
            return mService;
        }

        private void bindService() {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(WFC_CONNECTIVITY_PACKAGE, WFC_CONNECTIVITY_CLASS_NAME));

            Context context = AppContext.get();
            WfcLog.d("context=" + context);

            try {
                // BIND_AUTO_CREATE starts the service if it is not running. A failed bind is only
                // logged and leaves mService null.
                context.bindServiceAsUser(intent, this, Context.BIND_AUTO_CREATE, UserHandle.CURRENT);
            } catch (Exception e) {
                WfcLog.e("exception : ", e);
            }
        }

        private void unbindService() {
            Context context = AppContext.get();

            try {
                context.unbindService(this);
            } catch (Exception e) {
                WfcLog.e("exception : ", e);
            }
        }

        /**
         * serviceClosed only reaches the log; both the closed path and the disconnect path report
         * the same code.
         */
        private void notifyServiceDisconnected(boolean serviceClosed) {
            WfcLog.i("serviceClosed=" + serviceClosed);

            WfcServiceGlobal wfcService = WfcServiceGlobal.getInstance();
            if(wfcService != null) {
                wfcService.errorProcessing(108);
            }
        }

        /**
         * Calls bindService again when posted; disconnect removes it from the main handler.
         */
        private Runnable mBindService = new Runnable() {
            @Override
            public void run() {
                bindService();
            }
        };
    }
}
