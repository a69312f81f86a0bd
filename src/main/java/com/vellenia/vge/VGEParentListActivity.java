package com.vellenia.vge;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * Base list activity: the ListActivity counterpart of VGEParentActivity, with the same body.
 */
public class VGEParentListActivity extends ListActivity {

    final VGEParentBody body = new VGEParentBody();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        body.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        body.onResume(this, this::applicationDidEnterForeground);
    }

    @Override
    protected void onPause() {
        super.onPause();
        body.onPause();
    }

    public boolean isRunning() {
        return body.isActivityRunning;
    }

    protected void applicationDidEnterForeground() {
        // Override in a sub-class to act on returning to the foreground.
    }
}
