/*
 * Title-less activity that only asks WfcServiceTLS to start the web sheet request and then
 * finishes. onPause finishes it again so it never lingers.
 */
package com.lge.wfcservice.telus;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class UpdateAddressActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		WfcServiceTLS wfcServiceTLS = WfcServiceTLS.getInstance();
		if(wfcServiceTLS != null) {
			wfcServiceTLS.ProcessWebSheetRequest();
		}
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}
}
