/*
 * Headless activity: on creation it forwards a web sheet request to the global service instance,
 * if one exists, then closes itself.
 */
package com.lge.wfcservice.att;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class UpdateAddressActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
       	WfcServiceGlobal nWfcService = WfcServiceGlobal.getInstance();
    	if(nWfcService != null) {
    		nWfcService.ProcessWebSheetRequest();
    	}
		// No layout is ever set; the activity exists only to make that call.
		this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.finish();
	}

}
