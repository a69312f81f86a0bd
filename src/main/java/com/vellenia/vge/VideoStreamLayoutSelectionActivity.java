/*
 * Lets the user pick one of four video stream layouts from image buttons and save it to either the
 * account profile or the current conference, as chosen by the origin extra. The choice lives in
 * selectedLayout, and every change redraws all the buttons from it. Save shows a non-cancelable
 * progress dialog and hands the choice to the register view or the conference view. The public
 * completion methods hide that dialog, then either finish at once or show an OK dialog that
 * finishes. On the profile path, onCreate hands this activity to the register view.
 */
package com.vellenia.vge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vellenia.vge.bean.VGEAccountBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoStreamLayoutSelectionActivity extends VGEParentActivity {

    private static final String TAG = "VideoStreamLayoutSelectionActivity";

    /**
     * Layout codes, in the same order as the buttons added in onCreate; a button's position in
     * layoutButtons is its index here.
     */
    private static final String []VIDEO_LAYOUTS = {"1:0", "1:7", "1:21", "2:21"};

    /**
     * Two drawables per layout: index 2i is the selected look for layout i, and 2i + 1 is the
     * unselected one.
     */
    private static final int[]  LAYOUT_IMAGES = {R.drawable.sl_1_0_activated,
                                                R.drawable.sl_1_0_unactivated,
                                                R.drawable.sl_1_7_activated,
                                                R.drawable.sl_1_7_unactivated,
                                                R.drawable.sl_1_21_activated,
                                                R.drawable.sl_1_21_unactivated,
                                                R.drawable.sl_2_21_activated,
                                                R.drawable.sl_2_21_unactivated};

    private static final List<String> VIDEO_LAYOUTS_LIST = Arrays.asList(VIDEO_LAYOUTS);

    private VideoStreamLayoutSelectionActivity mActivity;
    private String selectedLayout;
    private ProgressDialog mProgressBar;
    private List<ImageButton> layoutButtons;
    RegisterView mRegisterView;
    ConferenceView mConferenceView;
    private boolean isOriginProfile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        setContentView(R.layout.video_stream_layout_selection);

        // If this activity was started with a layout setting, read that information.
        Bundle extras = getIntent().getExtras();
        // Profile is the default; only an origin extra equal to VideoStreamLayoutOriginConference
        // switches to the conference path.
        isOriginProfile = true;
        if (extras != null) {
            // If extras exist but lack this key, selectedLayout stays null and no button shows as
            // selected; only when there are no extras at all does it default to 1:0.
            selectedLayout = extras.getString("VideoStreamSelectedLayout");
            String origin = extras.getString("VideoStreamLayoutOrigin");
            if (origin != null && origin.equals("VideoStreamLayoutOriginConference")) {
                isOriginProfile = false;
            }
        } else {
            selectedLayout = VIDEO_LAYOUTS_LIST.get(0);
        }

        // If either lookup throws, the trace is printed and that field stays null.
        try {
            mRegisterView = AppMVC.getInstance().getRegisterView(this);
            mConferenceView = AppMVC.getInstance().getConferenceView(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isOriginProfile) {
            mRegisterView.setVideoStreamLayoutSelectionActivity(this);
        }

        // Non-cancelable, so once Save shows it, it stays up until a completion method hides it.
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setCancelable(false);
        mProgressBar.setTitle("Please wait...");
        if (mProgressBar.isShowing()) {
            mProgressBar.hide();
        }

        // Init button images
        layoutButtons = new ArrayList<ImageButton>();
        layoutButtons.add((ImageButton)this.findViewById(R.id.video_layout_button_1_0));
        layoutButtons.add((ImageButton)this.findViewById(R.id.video_layout_button_1_7));
        layoutButtons.add((ImageButton)this.findViewById(R.id.video_layout_button_1_21));
        layoutButtons.add((ImageButton)this.findViewById(R.id.video_layout_button_2_21));
        updateButtonImages();
        for(int i=0; i<layoutButtons.size(); i++) {
            layoutButtons.get(i).setOnClickListener(layoutButtonListener);
        }

        RelativeLayout saveButton = this.findViewById(R.id.rl_videoStreamLayoutSaveButtonLayout);
        saveButton.setOnClickListener(saveButtonListener);

        TextView message = this.findViewById(R.id.tv_videoStreamSelectionMessage);
        message.setText((isOriginProfile ? R.string.SelectVideoLayoutProfileText : R.string.SelectVideoLayoutDashboardText));
    }

    private View.OnClickListener layoutButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Relies on layoutButtons and VIDEO_LAYOUTS_LIST sharing one order: tapping the third
            // button gives index 2 and layout 1:21.
            selectedLayout = VIDEO_LAYOUTS_LIST.get(layoutButtons.indexOf(view));
            updateButtonImages();
        }
    };

    private void updateButtonImages() {
        // Example: with 1:21 selected the index is 2, so button 2 gets image 4 and buttons 0, 1
        // and 3 get images 1, 3 and 7. A null or unknown layout gives -1, which leaves every
        // button unselected.
        int selectedImageIndex = VIDEO_LAYOUTS_LIST.indexOf(selectedLayout);
        for(int i=0; i<layoutButtons.size(); i++) {
            ImageButton button = layoutButtons.get(i);
            int imageIndex = (i * 2);
            if (i != selectedImageIndex) {
                imageIndex += 1;
            }
            button.setImageDrawable(ContextCompat.getDrawable(this, LAYOUT_IMAGES[imageIndex]));
        }
    }

    private View.OnClickListener saveButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the conference call passes this activity along; on the profile path, the
            // register view was given it in onCreate.
            mProgressBar.show();
            if (isOriginProfile) {
                mRegisterView.changeVideoLayout(selectedLayout);
            } else {
                mConferenceView.changeVideoStreamLayout(selectedLayout, mActivity);
            }
        }
    };

    /**
     * Ends the screen without any message, unlike the three outcome methods below.
     */
    public void conferenceVideoLayoutChangeCompleted() {
        if (mProgressBar != null && mProgressBar.isShowing())
            mProgressBar.hide();

        finish();
    }

    /**
     * OK dismisses the dialog and finishes the activity whatever the outcome, so every message
     * shown here ends the screen.
     */
    public void showDialogForVideoLayoutChange(String title, String message, boolean dismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.OKButtonText),
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        finish();
                    }
                });
        alertDialog.show();
    }



    public void onLayoutChangeSuccessful() {
        if (mProgressBar != null && mProgressBar.isShowing())
            mProgressBar.hide();

        // The message reads the setting back from the account data instead of using
        // selectedLayout. If that setting is 1:7, the text is the success string, a space, 1:7, a
        // full stop, a space and the suffix string.
        VGEAccountBean data = mRegisterView.getRegisterMVC().getVGEAccountData();
        String title = "";
        String message = getString(R.string.VideoLayoutSettingChangeSuccessfulMsg) + " " + data.getVideoLayoutSetting() + ". " + getString(R.string.VideoLayoutSettingChangeSuccessfulMsgSuffix);
        showDialogForVideoLayoutChange(title, message, true);
    }


    public void onLayoutChangeFailedForPermission() {
        if (mProgressBar != null && mProgressBar.isShowing())
            mProgressBar.hide();

        // The permission failure and the general failure differ only in the message shown.
        String title = "";
        String message = getString(R.string.VideoLayoutSettingChangeFailedForPermissionMsg);
        showDialogForVideoLayoutChange(title, message, false);
    }

    public void onLayoutChangeFailed() {
        if (mProgressBar != null && mProgressBar.isShowing())
            mProgressBar.hide();

        String title = "";
        String message = getString(R.string.VideoLayoutSettingChangeFailedMsg);
        showDialogForVideoLayoutChange(title, message, false);
    }
}
