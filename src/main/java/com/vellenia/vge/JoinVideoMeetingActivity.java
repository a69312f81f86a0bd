/*
 * Collects a conference URI, host PIN and favourite name, and starts a video meeting join through
 * MeetingsView. While the URI is typed, a second field shows as its hint the URI completed with
 * the registered VMR domain. That preview is refreshed after every text change and whenever the
 * field gains focus, and it is cleared when focus leaves. Pressing Enter writes the completion
 * into the field itself when the text has no "@". Each domain lookup asks RegisterView's register
 * controller at the time of the event, so the domain is never cached here.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanvenix.mvc.Utils;

public class JoinVideoMeetingActivity extends VGEParentActivity {
    
    private final static String TAG = "JoinVideoMeetingActivity";
        
    MeetingsView meetingsView;
    Activity activity = this;
    
    @Override
    protected void onStop() {
        
        super.onStop();
        
        AppMVCUtils.closeFavouriteFlag = false;
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.join_video_meeting_layout);
                
        try {
            // As in the audio join screen, a failed lookup is only printed and leaves meetingsView
            // null for the call below.
            meetingsView = AppMVC.getInstance().getMeetingsView(this);
        } catch (Exception e) {
            e.printStackTrace();
          }
        meetingsView.setCurrentActivity(this);
                
        Button joinButton = (Button) findViewById(R.id.b_joinVideoMeetingJoinButton);
        final EditText conferenceURIEditText = (EditText) findViewById(R.id.et_joinVideoConferenceURI);
        final EditText conferenceURIEditTextAutoComplete = (EditText) findViewById(R.id.et_joinVideoConferenceURIAutoComplete);
        final EditText hostPinEditText = (EditText) findViewById(R.id.et_joinVideoCallHostPin);
        final EditText addFavouriteEditText = (EditText) findViewById(R.id.et_joinVideoCallAddFavourite);
                
        
        joinButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                final String conferenceURI = conferenceURIEditText.getText().toString();
                final String hostPin = hostPinEditText.getText().toString();
                final String meetingName = addFavouriteEditText.getText().toString();
                
                // The only check is that the URI is non-empty; the host PIN and name are passed
                // through unchecked.
                if (checkValidConferenceURI(conferenceURI)){
                    meetingsView.startJoinVideoMeeting(v.getContext(), conferenceURI, hostPin, meetingName);
                    // Finishing right after starting the join takes the form off the back stack.
                    finish();
                } else {
                    Utils.showOkDialog(activity, activity.getResources().getString(R.string.JoinMeetingInvalidEmailAddress),
                            activity.getResources().getString(R.string.OKButtonText));
                } 
            }
        });
    
        Button cancelButton = (Button) findViewById(R.id.joinVideoMeetingCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        
        
        conferenceURIEditText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                updateAutoCompleteText();
                
            }
        });
        
        
        // The listener always returns false, so Enter is also handed on to the EditText's normal
        // key handling after the domain is appended.
        conferenceURIEditText.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                
                // Acting only on ACTION_DOWN appends the domain once per Enter press, not again on
                // ACTION_UP.
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                RegisterView registerView = AppMVC.getInstance().getRegisterView(activity);
                                
                                String conferenceURI = conferenceURIEditText.getText().toString();
                                // Text that already contains "@" is treated as complete and left
                                // unchanged; otherwise, for example, "room1" becomes "room1"
                                // followed by the VMR domain string.
                                if (conferenceURI.contains("@")){
                                    
                                } else {
                                    String vmrDomain = registerView.getRegisterMVC().getVmrDomain();
                                    conferenceURIEditText.setText(conferenceURI+vmrDomain);
                                }
                                
                            }
                        });
                        
                        
                    }
                }
                
                
                
                return handled;
            }
        });
        
        conferenceURIEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                
               // Gaining focus refreshes the preview, and losing it blanks the preview so only the
               // focused field shows a completion.
               if (hasFocus){
                   updateAutoCompleteText();
               } else {
                   runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        conferenceURIEditTextAutoComplete.setHint("");                      
                    }
                   });
               }
                
            }
        });
    }
    
    /**
     * Called from afterTextChanged and from focus gain; it finds both fields by id again because
     * it runs outside onCreate's local variables.
     */
    public void updateAutoCompleteText(){
        
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                   // display auto complete text
                RegisterView registerView = AppMVC.getInstance().getRegisterView(activity);                    
                final EditText conferenceURIEditText = (EditText) findViewById(R.id.et_joinVideoConferenceURI);
                final EditText conferenceURIEditTextAutoComplete = (EditText) findViewById(R.id.et_joinVideoConferenceURIAutoComplete);
                
                    String rawStr =conferenceURIEditText.getText().toString();
                
                    // Three cases set the hint: an empty field gives an empty hint, text with "@"
                    // gives an empty hint, and anything else gives the text plus the VMR domain.
                    if (rawStr.length() >0 ){
                        if (rawStr.contains("@")){
                            rawStr = "";
                        } else {
                            rawStr = rawStr + registerView.getRegisterMVC().getVmrDomain();
                        }
                        conferenceURIEditTextAutoComplete.setHint(rawStr);
                        
                    } else {
                        conferenceURIEditTextAutoComplete.setHint("");
                    }
            }
        });
    }
    
    /**
     * Returns true for any non-empty string; for example, "x" passes and "" fails, with no check
     * of the URI's format.
     */
    private boolean checkValidConferenceURI(String conferenceURI){
        
        boolean valid = false;
        
        if (conferenceURI.length() >0){
            valid = true;
        }
        
        
        return valid;
    }
    
    /**
     * Applies the same non-empty rule to the host PIN.
     */
    private boolean checkValidHostPin(String hostPin){
        boolean valid = false;
        
        if (hostPin.length() >0){
            valid = true;
        }
        return valid;
    }
  }
