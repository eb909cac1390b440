/*
 * Starts the app as a phone does, for a look at its log (see README): the Application from the
 * manifest, the operator property named by -Dwfc.operator, BOOT_COMPLETED and
 * CARRIER_CONFIG_CHANGED delivered to EnablerReceiver, and the service the app then starts created.
 */
package com.lge.wfcservice;

import static org.junit.Assert.assertNotNull;

import android.app.Service;
import android.content.Intent;
import android.telephony.CarrierConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    @Test
    public void start() throws Exception {
        TestPhone.setOperator(System.getProperty("wfc.operator", "ATT"), true);
        TestPhone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        TestPhone.broadcast(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);
        String service = TestPhone.startedService();
        assertNotNull("no service started", service);
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class)).create();
        TestPhone.idle();
    }
}
