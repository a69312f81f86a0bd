/*
 * Routing screen: on creation it starts VGEAccountDetailsActivity on tab 0 when the register MVC
 * reports an account, and RegisterNoVGALoginActivity otherwise, both for result with request code
 * 1.
 */
package com.vellenia.vge;

import android.content.Intent;
import android.os.Bundle;

public class GeneralAccountDetailsActivity extends VGEParentActivity{	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppMVC.getInstance().getRegisterView(this).getRegisterMVC().hasVGEAccount()) {
			Intent intent = new Intent(this,VGEAccountDetailsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("tab", 0);						
			intent.putExtras(bundle);
			// CLEAR_TOP, which drops activities above an existing VGEAccountDetailsActivity, is
			// used only while no call is in progress.
			if (!AppMVC.getInstance().getConferenceView(this).mvc.isCallInProgress()) {
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			startActivityForResult(intent, 1);	
		} else {
			Intent intent = new Intent(this,RegisterNoVGALoginActivity.class);
			Bundle bundle = new Bundle();			
			intent.putExtras(bundle);				
			startActivityForResult(intent, 1);
		}
	}

}
