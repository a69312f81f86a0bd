/*
 * Screen that asks for a pass code and shows a message looked up by the string resource name in
 * the msgID extra. Without extras the name defaults to PinWindowTitle. On creation it registers
 * itself as the pass-code view's current activity, so that view's later prompts, errors and finish
 * calls target this screen. The save button hands the typed code to the view and closes the
 * screen.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.Utils;

public class PassCodeActivity extends VGEParentActivity {
	Activity act = this;
	PassCodeView passCodeView;
	RegisterView registerView;
	private static final String TAG = "PassCodeActivity";

	Bundle b;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_layout);

		registerView = AppMVC.getInstance().getRegisterView(this);
		b = getIntent().getExtras();
		String msgID = "PinWindowTitle";
		if (b != null) {
			// When extras exist but carry no msgID, this becomes null instead of the default.
			msgID = b.getString("msgID");
		}

		try {
			passCodeView = AppMVC.getInstance().getPassCodeView(
					AppMVC.getInstance().getRegisterView(this).getRegisterMVC()
							.getEnv());
		} catch (Exception e) {
			e.printStackTrace();
		}

		passCodeView.setCurrentActivity(this);

		Button b = (Button) findViewById(R.id.passCodeSaveButton);
		b.setOnClickListener(passCodeSaveButtonListener);

		TextView tv = (TextView) findViewById(R.id.passCodeMessage);
		tv.setText(getString(Utils.getStringResourceId(msgID)));

	}

	private View.OnClickListener passCodeSaveButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			VLog.d(TAG, "CLICK");
			TextView passResult = (TextView) findViewById(R.id.passCode);
			String passCode = passResult.getText().toString();
			
			VLog.d(TAG, "PASS CODE entered");
			passCodeView.changePassCode(passCode);
			// switch the activity
			act.finish();
		}
	};

}
