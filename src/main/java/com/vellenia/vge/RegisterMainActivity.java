/*
 * Shows the registration start screen inside a tabbed parent, wiring four click listeners that
 * each hand off to the shared RegisterView to open the audio login, video login, help or privacy
 * screen. onCreate hides the parent's action bar, asks for any still-denied app permissions and
 * adapts the login buttons once the audio removal date has passed. A caller can set the
 * goToVideoLogin extra to jump to video login on the first resume. Any result returned by a child
 * screen is passed straight up before this screen closes.
 */
package com.vellenia.vge;

import android.app.ActionBar;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.RegisterMVC;

public class RegisterMainActivity extends VGEParentActivity {
    private static final String TAG = "RegisterMainActivity";
    /**
     * Set from the goToVideoLogin extra in onCreate and read in onResume; it stays false when the
     * intent carries no extras.
     */
    boolean gotoVideoLoginOnResume = false;
    RegisterMVC registerMVC;
    RegisterView view;

    private View.OnClickListener vgeLoginButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            view.showRegisterAudioLoginScreen();
        }
    };

    private View.OnClickListener vgeVideoLoginButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            view.showRegisterVideoLoginScreen();
        }
    };

    private View.OnClickListener helpButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            view.showHelpScreen();
        }
    };

    private View.OnClickListener privacyPolicyListener = new View.OnClickListener() {
        public void onClick(View v) {
            view.showPrivacyScreen();
        }
    };

    /**
     * Every result from a screen started here is forwarded unchanged as this activity's own
     * result, and the screen then closes, so the outcome reaches whoever started it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VLog.d(TAG, "onActivityResult " + resultCode);
        setResult(resultCode);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.register_main_layout);
        // Go straight to the video login screen on resume if the caller asked for it
        Bundle b = getIntent().getExtras();
        if (b != null) {
            gotoVideoLoginOnResume = b.getBoolean("goToVideoLogin");
        }
        // Assumes this activity is hosted in a TabActivity; the tab host and action bar both come
        // from that parent.
        TabActivity parent = (TabActivity) getParent();
        TabHost tb = parent.getTabHost();
        ActionBar ab = parent.getActionBar();
        ab.hide();
        try{
            view = AppMVC.getInstance().getRegisterView(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        view.setCurrentContext(this);
        view.setCurrentActivity(this);
        // Only the permissions AppUtil reports as denied are requested, and the request goes
        // through the parent activity.
        AppUtil.requestAppForPermission(parent, AppUtil.getAllDeniedPermissions(parent, AppUtil.ALL_APP_PERMISSIONS), AppUtil.REQUEST_CODE_ALL_DENIED_PERMISSION);
        Button vgeBtn = (Button) findViewById(R.id.registerSreenLoginVGEButton);
        vgeBtn.setOnClickListener(vgeLoginButtonListener);
        // After the audio removal date the audio login button is removed, and the video button
        // below is relabelled as the only login option.
        if (AppMVC.getInstance().hasAudioRemovalDatePassed()) {
            vgeBtn.setVisibility(View.GONE);
        }

        Button videoBtn = (Button) findViewById(R.id.registerScreenVideoLoginVGEButton);
        videoBtn.setOnClickListener(vgeVideoLoginButtonListener);
        if (AppMVC.getInstance().hasAudioRemovalDatePassed()) {
            videoBtn.setText(R.string.registerScreenLoginVideoOnlyButton);
        }

        Button helpBtn = (Button) findViewById(R.id.registerScreenHelpButton);
        helpBtn.setOnClickListener(helpButtonListener);
        TextView privacyTextView = (TextView) findViewById(R.id.registerScreenPrivacyPolicy);
        privacyTextView.setOnClickListener(privacyPolicyListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppMVCUtils.setCurrentSelectedTab(AppMVCUtils.tabRegisterTag);
        invalidateOptionsMenu();
        // Cleared once used, so the video login screen opens on the first resume only.
        if (gotoVideoLoginOnResume) {
            gotoVideoLoginOnResume = false;
            view.showRegisterVideoLoginScreen();
        }
    }

}
