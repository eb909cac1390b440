/*
 * Drives the Wi-Fi calling start path the way a phone does and checks what it leaves behind. Each
 * test clears the WfcServiceManager singleton, then runs the Application's onCreate and system
 * broadcasts. It checks the operator codes in table 1 of WfcDBSetting, the service that was
 * started, and the Settings.Global Wi-Fi calling values. The operator must be set through
 * TestPhone.setOperator before the broadcast that is meant to read it.
 */
package com.lge.wfcservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;

import com.lge.wfcservice.att.WfcServiceGlobal;
import com.lge.wfcservice.tmus.IPService_tmus;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WfcServiceManagerTest {
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        // Without this, the manager from an earlier onCreate would stay in the static field, and
        // earlier started services would show up in startedService.
        TestPhone.resetManager();
        mResolver = TestPhone.app().getContentResolver();
    }

    @Test
    public void startRunsTheStoredOperatorsService() {
        WfcDBSetting.putInt(TestPhone.app(), "WFC_OPERATOR", 3, 1);
        TestPhone.app().onCreate();
        assertEquals(IPService_tmus.class.getName(), TestPhone.startedService());
    }

    @Test
    public void bootChangesOperatorLoadsDefaultsAndResetRestoresUserValues() {
        Settings.Global.putInt(mResolver, Settings.Global.WFC_IMS_ENABLED, 0);
        Settings.Global.putInt(mResolver, Settings.Global.WFC_IMS_MODE, 1);
        TestPhone.app().onCreate();
        // With no operator property and no stored operator, onCreate starts no service.
        assertNull(TestPhone.startedService());

        TestPhone.setOperator("ATT", true);
        TestPhone.broadcast(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(2, WfcDBSetting.getInt(mResolver, "WFC_OPERATOR", 0, 1));
        assertEquals(2, WfcDBSetting.getInt(mResolver, "DB_OPERATOR", 0, 1));
        assertEquals(WfcServiceGlobal.class.getName(), TestPhone.startedService());
        assertEquals(1, Settings.Global.getInt(mResolver, Settings.Global.WFC_IMS_ENABLED, -1));
        assertEquals(2, Settings.Global.getInt(mResolver, Settings.Global.WFC_IMS_MODE, -1));

        // Boot loaded the carrier defaults set by TestPhone.setOperator (enabled 1, mode 2); the
        // reset must restore the user's earlier values, 0 and 1.
        WfcServiceManager.getInstance().resetToPreviousSetting();
        assertEquals(false, WfcFeatureUtil.isWfcEnabledByUser(TestPhone.app()));
        assertEquals(1, WfcFeatureUtil.getWfcMode(TestPhone.app()));
    }

    @Test
    public void tmusWaitsForCarrierConfigNotBoot() {
        TestPhone.setOperator("TMO", true);
        TestPhone.idle();
        TestPhone.app().onCreate();
        TestPhone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        // On a TMO build, boot alone leaves WFC_OPERATOR at 0. Only the carrier-config broadcast
        // stores 3 and starts the TMUS service.
        assertEquals(0, WfcDBSetting.getInt(mResolver, "WFC_OPERATOR", 0, 1));

        TestPhone.broadcast(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);
        assertEquals(3, WfcDBSetting.getInt(mResolver, "WFC_OPERATOR", 0, 1));
        assertEquals(IPService_tmus.class.getName(), TestPhone.startedService());
    }
}
