/*
 * Collects a dial-in number, meeting code and optional favourite name, and joins an audio meeting
 * through MeetingsView. The join button first rejects numbers that Utils.isPhoneNumber refuses. It
 * then asks the calls controller whether the number already has a dialing prefix. If it has none,
 * a dialog offers to rewrite the number with the default prefix; both buttons of that dialog, like
 * the prefixed path, end in createJoinCallDialog. That method picks the confirmation message or
 * shows an error. The meetings view is fetched in onCreate and must be present before either
 * button is pressed.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.FavouriteBean;

public class JoinMeetingActivity extends VGEParentActivity {
    
    private final static String TAG = "JoinMeetingActivity";
    
    boolean editMode = false;
    FavouriteBean favourite;
    String favId = null;
    int favPosition;
    /**
     * Holds this activity so the anonymous listeners and runnables can reach dialogs, strings and
     * findViewById.
     */
    Activity activity = this;
    MeetingsView meetingsView;

    
    @Override
    protected void onStop() {
        
        super.onStop();
        
        // Clears the shared AppMVCUtils flag each time this screen stops, so its value does not
        // outlast the screen.
        AppMVCUtils.closeFavouriteFlag = false;
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.joinmeeting_layout);
                
        try {
            // If this lookup throws, the exception is only printed, meetingsView stays null, and
            // the next call throws a NullPointerException.
            meetingsView = AppMVC.getInstance().getMeetingsView(this);
          } catch (Exception e) {
            e.printStackTrace();
          }
        meetingsView.setCurrentActivity(this);
                
        Button joinButton = (Button) findViewById(R.id.joinMeetingJoinButton);
        final EditText numberView = (EditText) findViewById(R.id.dialInNumber);
        final EditText meetingCodeView = (EditText) findViewById(R.id.meetingCode);
        final EditText favNameView = (EditText) findViewById(R.id.favouriteName);
                
        
        joinButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                final String number = numberView.getText().toString();
                final String meetingCode = meetingCodeView.getText().toString();
                final String meetingName = favNameView.getText().toString();
                
                VLog.d(TAG, "meetingName is : " + meetingName);
                final Context context = v.getContext();
                
                // An invalid number only brings up an OK dialog; nothing else happens and the form
                // stays open for correction.
                if (!Utils.isPhoneNumber(number)){
                    Utils.showOkDialog(activity, activity.getResources().getString(R.string.joinMeetingInvalidPhone),
                            activity.getResources().getString(R.string.OKButtonText));
                } else {
                    
                    // The prefix check decides whether the user is first offered the number
                    // rewritten with the default dialing prefix.
                    boolean includesPrefix = meetingsView.getCallsMVC().numberIncludesPrefix(number);
                    if (!includesPrefix) {
                        final String defaultPrefix = meetingsView.getCallsMVC().getDefaultPrefix();
                        showDialogUpdatePhoneNumberWithPrefix(meetingName, number, defaultPrefix, meetingCode, context, false, false, false == favNameView.equals(""));
                    } else {
                        createJoinCallDialog(meetingName, number, meetingCode
                                ,context,context.getString(R.string.JoinUntitledCallNotCancelMessage,meetingName)
                                ,context.getString(R.string.JoinCallWindowTitle)
                                , activity.getString(R.string.JoinCallButtonText), false, false, false == favNameView.equals(""));
                    }
                }
                
            }
        });
    
        Button cancelButton = (Button) findViewById(R.id.joinMeetingCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();

            }
        });

    }
    
    /**
     * The outcome depends only on meetingName and meetingCode. An empty name always proceeds, with
     * the untitled message, even when the code is empty. A name with a non-empty code proceeds
     * with the titled message. A name with an empty code shows the empty-code error instead; for
     * example, name "Standup" with code "" goes to the error dialog.
     */
    public void createJoinCallDialog(String meetingName, String number,
            String meetingCode, Context context, String titleMessage,
            String title,String name, boolean favClick, boolean isFromContactJoin, boolean bool){
        
        if (meetingName.length() == 0) {
            meetingsView.createAlertDialogJoinAudioCall(meetingName, number, meetingCode, context,
                   context.getString(R.string.JoinUntitledCallNotCancelMessage,meetingName)
                   ,context.getString(R.string.JoinCallWindowTitle)
                   , activity.getString(R.string.JoinCallButtonText), false, false,false == meetingName.equals(""));
          }
         
          else if (meetingCode.length() > 0) {
            meetingsView.createAlertDialogJoinAudioCall(meetingName, number, meetingCode, context,
                   context.getString(R.string.JoinCallMessageMeetingTitle, meetingName) 
                   ,context.getString(R.string.JoinCallWindowTitle)
                   , activity.getString(R.string.JoinCallButtonText), false, false, false == meetingName.equals(""));
          }
          else {   
            Utils.showOkDialog(activity, activity.getResources().getString(R.string.FavouriteEmptyMeetingCodeMessage),
                activity.getResources().getString(R.string.OKButtonText));
          }
    }
    
      /**
       * The dialog is built inside runOnUiThread; when this is called from the join click handler,
       * which already runs on the UI thread, the runnable runs at once.
       */
      public void showDialogUpdatePhoneNumberWithPrefix(final String meetingName, final String rawNumber, final String dialingCode, final String meetingCode, final Context context, final boolean favClick, final boolean isFromContactJoin, final boolean bool) {
        VLog.d(TAG, "showDialogUpdatePhoneNumberWithPrefix");
        final String title = activity.getString(R.string.DialingPrefixTitle);
        final String msg = activity.getString(R.string.RewritePhoneNumberMessage, dialingCode);

        activity.runOnUiThread(new Runnable(){
         @Override
         public void run(){
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);

        final AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0,
                              int arg1) {
            
            // The number is read from the field again when OK is pressed, not taken from
            // rawNumber, so it reflects the field's text at that moment.
            EditText numberView = (EditText) findViewById(R.id.dialInNumber);
            String phoneNumber = numberView.getText().toString();
             // add a plus at the application level
            String fullNumber = "+" + dialingCode + phoneNumber.replaceFirst("^0+(?!$)", "");
            // Writing the prefixed number back to the field means a later tap on Join sees it and
            // skips the prefix dialog.
            numberView.setText(fullNumber);
            dialog.dismiss();

            createJoinCallDialog(meetingName, fullNumber, meetingCode
                                     ,context,context.getString(R.string.JoinUntitledCallNotCancelMessage,meetingName)
                                     ,context.getString(R.string.JoinCallWindowTitle), activity.getString(R.string.JoinCallButtonText)
                                     , false, false, bool);
          }

        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0,
                              int arg1) {
            // Cancel does not abort the join: it goes on with the number exactly as typed.
            createJoinCallDialog(meetingName, rawNumber, meetingCode
                                     ,context,context.getString(R.string.JoinUntitledCallNotCancelMessage,meetingName)
                                     ,context.getString(R.string.JoinCallWindowTitle), activity.getString(R.string.JoinCallButtonText)
                                    , false, false, bool);
            arg0.dismiss();
          }
        });

        dialog.show();
      }
      });
    }


}
