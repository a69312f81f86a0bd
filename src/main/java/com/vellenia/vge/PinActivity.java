/*
 * Activity that only shows the pin layout and adds no behaviour of its own.
 */
package com.vellenia.vge;

import android.os.Bundle;

public class PinActivity extends VGEParentActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_layout);
	}
}
