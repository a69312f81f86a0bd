/*
 * Shows the same pass-code layout as PassCodeActivity with a fixed entry message, and registers
 * itself as the pass-code view's current activity; its save button listener has an empty body.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvenix.mvc.Utils;

public class PassCodeInitialActivity extends VGEParentActivity {
	Activity act = this;
	PassCodeView passCodeView;
	RegisterView registerView;

	Bundle b;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_layout);

		registerView = AppMVC.getInstance().getRegisterView(this);

		try {
			// The pass-code view is obtained with the JS environment of the register view's MVC
			// object.
			passCodeView = AppMVC.getInstance().getPassCodeView(AppMVC.getInstance().getRegisterView(this).getRegisterMVC().getEnv());
		} catch (Exception e) {
			e.printStackTrace();
		}

		passCodeView.setCurrentActivity(this);

		Button b = (Button) findViewById(R.id.passCodeSaveButton);
		b.setOnClickListener(passCodeSaveButtonListener);

		TextView tv = (TextView) findViewById(R.id.passCodeMessage);
		tv.setText(getString(Utils.getStringResourceId("PassCodeEnterMessage")));
	}

	private View.OnClickListener passCodeSaveButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
		}
	};


}
