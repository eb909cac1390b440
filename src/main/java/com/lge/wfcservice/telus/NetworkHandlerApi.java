/*
 * Lazily created singleton that binds to a separate connectivity service by explicit component
 * name. Through IWfcConnectivity it forwards activation, entitlement, location, terms review, E911
 * address, disable, state and background entitlement requests. start() creates and binds the inner
 * connection; stop() unbinds and drops it, so calls before start or after stop find no service.
 * Most forwarding methods report error 108 to WfcServiceTLS when nothing is bound or the remote
 * call throws, and losing the binding reports 108 too. A new connection broadcasts the
 * retry-entitlement action, which EnablerReceiver turns into a fresh entitlement check.
 */
package com.lge.wfcservice.telus;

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
  private static NetworkHandlerApi sNetworkHandlerApi      = null;
  /**
   * Null until start() and again after stop(); a later start() builds a new connection object.
   */
  private NetworkServiceConnection mServiceConnection = null;
  private final Object             mLock               = new Object();

  /**
   * Package-private, so code in this package can create instances beside the one getInstance hands
   * out.
   */
  NetworkHandlerApi() {
  }

  public static NetworkHandlerApi getInstance() {
    if (sNetworkHandlerApi == null) {
      sNetworkHandlerApi = new NetworkHandlerApi();
    }
    return sNetworkHandlerApi;
  }

  public void start() {
    WfcLog.i("");
    connectService();
  }

  public void stop() {
    WfcLog.i("");
    disconnectService();
  }

  private class NetworkServiceConnection implements ServiceConnection {
    private static final String WFC_CONNECTIVITY_PACKAGE    = "com.lge.wfcconnectivity";
    private static final String WFC_CONNECTIVITY_CLASS_NAME = "com.lge.wfcconnectivity.WfcConnectivity";

    private IWfcConnectivity mService                 = null;
    /**
     * disconnect removes any queued copy of this runnable from the main handler, so a pending
     * rebind cannot run after an unbind.
     */
    private Runnable         mBindService             = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                          bindService();
                                                        }
                                                      };

    public NetworkServiceConnection() {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      WfcLog.i("");
      try {
        // If the conversion throws, mService keeps its earlier value, which is null on a first
        // connect, and no retry broadcast is sent.
        mService = IWfcConnectivity.Stub.asInterface(service);
      } catch (Exception e) {
        WfcLog.e("exception : ", e);
      }

      if (mService != null) {
        notifyServiceConnected();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      WfcLog.i("");
      mService = null;
      // The system calls this when the bound service goes away without an unbind. The error is
      // reported here, but mService stays null until the service reconnects.
      notifyServiceDisconnected(true);
    }

    public void connect() {
      bindService();
    }

    /**
     * The order matters: queued rebinds are cancelled first, 108 is reported only if a service was
     * actually connected, and only then is the binding released and the reference cleared.
     */
    public void disconnect() {
      Handler h = AppContext.getMainHandler();
      h.removeCallbacks(mBindService);

      if (mService != null) {
        notifyServiceDisconnected(false);
      }

      unbindService();
      mService = null;
    }

    public boolean isServiceConnected() {
      return mService != null;
    }

    public IWfcConnectivity getService() {
      return mService;
    }

    /**
     * BIND_AUTO_CREATE starts the target service if it is not running, and binding is done as the
     * current user. A thrown exception is only logged, leaving every forwarding call to find a
     * null service.
     */
    private void bindService() {
      Intent intent = new Intent();
      intent.setComponent(new ComponentName(
          WFC_CONNECTIVITY_PACKAGE, WFC_CONNECTIVITY_CLASS_NAME));

      Context context = AppContext.get();
      WfcLog.d("context=" + context);
      try {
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
     * serviceClosed only changes the log line: an unexpected loss and a deliberate disconnect both
     * send the same error 108.
     */
    private void notifyServiceDisconnected(boolean serviceClosed) {
      WfcLog.i("serviceClosed=" + serviceClosed);
      WfcServiceTLS service = WfcServiceTLS.getInstance();
      if (service != null) {
        service.errorProcessing(108);
      }
    }

    private void notifyServiceConnected() {
      WfcLog.i("");
      Context context = AppContext.get();
      // EnablerReceiver maps this action to ProcessCheckEntitlement, so each successful bind
      // retries the entitlement check.
      Intent intent = new Intent("com.lge.wfcsettings.action.WFC_RETRY_CHECKENTITLEMENT");
      context.sendBroadcastAsUser(intent, UserHandle.CURRENT);
    }
  }

  private void connectService() {
    if (mServiceConnection == null) {
      mServiceConnection = new NetworkServiceConnection();
    }
    mServiceConnection.connect();
  }

  private void disconnectService() {
    if (mServiceConnection != null) {
      mServiceConnection.disconnect();
      mServiceConnection = null;
    }
  }

  private NetworkServiceConnection getServiceConnection() {
    return mServiceConnection;
  }

  /**
   * Like most forwarders below, this reports 108 in two cases: when no service is bound, before
   * any remote call, and when the remote call throws. In both cases the caller gets no other
   * signal.
   */
  public void OnActivationProcess() {
    WfcLog.i("");
    IWfcConnectivity service = null;
    NetworkServiceConnection serviceConnection = getServiceConnection();
    service = (serviceConnection != null) ? serviceConnection.getService() : null;
    if (service == null) {
      WfcLog.e("service is null");
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
      return;
    }
    try {
      service.OnActivationProcess();
    } catch (Exception e) {
      WfcLog.e("exception : ", e);
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
    }
  }

  public void OnEntitlementProcess() {
    WfcLog.i("");
    IWfcConnectivity service = null;
    NetworkServiceConnection serviceConnection = getServiceConnection();
    service = (serviceConnection != null) ? serviceConnection.getService() : null;
    if (service == null) {
      WfcLog.e("service is null");
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
      return;
    }
    try {
      service.OnEntitlementProcess();
    } catch (Exception e) {
      WfcLog.e("exception : ", e);
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
    }
  }

  public void onLocationUpdateProcess() {
    WfcLog.i("");
    IWfcConnectivity service = null;
    NetworkServiceConnection serviceConnection = getServiceConnection();
    service = (serviceConnection != null) ? serviceConnection.getService() : null;
    if (service == null) {
      WfcLog.e("service is null");
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
      return;
    }
    try {
      service.onLocationUpdateProcess();
    } catch (Exception e) {
      WfcLog.e("exception : ", e);
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
    }
  }

  public void onTNCReview() {
    WfcLog.i("");
    IWfcConnectivity service = null;
    NetworkServiceConnection serviceConnection = getServiceConnection();
    service = (serviceConnection != null) ? serviceConnection.getService() : null;
    if (service == null) {
      WfcLog.e("service is null");
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
      return;
    }
    try {
      service.onTNCReviewProcess();
    } catch (Exception e) {
      WfcLog.e("exception : ", e);
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
    }
  }

  public void onE911AddressUpdateProcess() {
    WfcLog.i("");
    IWfcConnectivity service = null;
    NetworkServiceConnection serviceConnection = getServiceConnection();
    service = (serviceConnection != null) ? serviceConnection.getService() : null;
    if (service == null) {
      WfcLog.e("service is null");
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
      return;
    }
    try {
      service.onE911AddressUpdateProcess();
    } catch (Exception e) {
      WfcLog.e("exception : ", e);
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
    }
  }

  public void OnDisableProcess() {
    WfcLog.i("");
    IWfcConnectivity service = null;
    NetworkServiceConnection serviceConnection = getServiceConnection();
    service = (serviceConnection != null) ? serviceConnection.getService() : null;
    if (service == null) {
      WfcLog.e("service is null");
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
      return;
    }
    try {
      service.OnDisableProcess();
    } catch (Exception e) {
      WfcLog.e("exception : ", e);
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
    }
  }

  /**
   * Unlike the other forwarders, a missing service here is only logged with no 108 report, but a
   * throwing remote call still reports 108.
   */
  public void OnGetEntitlementsStateProcess() {
    WfcLog.i("");
    IWfcConnectivity service = null;
    NetworkServiceConnection serviceConnection = getServiceConnection();
    service = (serviceConnection != null) ? serviceConnection.getService() : null;
    if (service == null) {
      WfcLog.e("service is null");
      return;
    }
    try {
      service.OnGetEntitlementsStateProcess();
    } catch (Exception e) {
      WfcLog.e("exception : ", e);
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
    }
  }

  /**
   * method and status are handed to the remote service unchanged; nothing here checks their range.
   */
  public void backGroundEntitlement(int method, int status) {
    WfcLog.i("");
    IWfcConnectivity service = null;
    NetworkServiceConnection serviceConnection = getServiceConnection();
    service = (serviceConnection != null) ? serviceConnection.getService() : null;
    if (service == null) {
      WfcLog.e("service is null");
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
      return;
    }
    try {
      service.backGroundEntitlement(method, status);
    } catch (Exception e) {
      WfcLog.e("exception : ", e);
      WfcServiceTLS wfcService = WfcServiceTLS.getInstance();
      if (wfcService != null) {
        wfcService.errorProcessing(108);
      }
    }
  }

  /**
   * Returns false both when the call fails and when nothing is pending, so callers cannot tell
   * "not pending" from "unknown".
   */
  public boolean isProvisioningPending() {
    WfcLog.i("");
    IWfcConnectivity service = null;
    NetworkServiceConnection serviceConnection = getServiceConnection();
    service = (serviceConnection != null) ? serviceConnection.getService() : null;
    if (service == null) {
      WfcLog.e("service is null");
      return false;
    }
    try {
      return service.isProvisioningPending();
    } catch (Exception e) {
      WfcLog.e("exception : ", e);
      return false;
    }
  }
}
