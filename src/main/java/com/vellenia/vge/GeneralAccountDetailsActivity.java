package com.vellenia.vge;

import android.content.Intent;
import android.os.Bundle;

public class GeneralAccountDetailsActivity extends VGEParentActivity{	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With an account, this opens the account details on tab 0. CLEAR_TOP is added only when
		// no call is running, so a running call's activities stay on the stack.
		if (AppMVC.getInstance().getRegisterView(this).getRegisterMVC().hasVGEAccount()) {
			Intent curActivity = new Intent(this,VGEAccountDetailsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("tab", 0);						
			curActivity.putExtras(bundle);
			if (!AppMVC.getInstance().getConferenceView(this).mvc.isCallInProgress()) {
				curActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			startActivityForResult(curActivity, 1);	
		} else {
			Intent curActivity = new Intent(this,RegisterNoVGALoginActivity.class);
			Bundle bundle = new Bundle();			
			curActivity.putExtras(bundle);				
			startActivityForResult(curActivity, 1);
		}
	}

}
