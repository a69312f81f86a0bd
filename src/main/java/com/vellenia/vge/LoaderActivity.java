/*
 * Shows the landing layout and does nothing else.
 */
package com.vellenia.vge;

import android.os.Bundle;

public class LoaderActivity extends VGEParentActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing_layout);

	}

}
