/*
 * Base activity that forwards create, resume and pause to a VGEParentBody helper. On resume it
 * passes applicationDidEnterForeground to the helper as a callback, so subclasses can override
 * that hook. isRunning reads the helper's running flag.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.os.Bundle;

public class VGEParentActivity extends Activity {

    final VGEParentBody body = new VGEParentBody();


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkForCrashes();
        body.onResume(this, this::applicationDidEnterForeground);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        body.onCreate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        body.onPause();
    }

    private void checkForCrashes() {
    }

    /**
     * Reports the helper's isActivityRunning flag, which this class never sets itself.
     */
    public boolean isRunning() {
        return body.isActivityRunning;
    }

    protected void applicationDidEnterForeground() {
        // Just stub this handler - override in sub-class to do something with it.
    }
}
