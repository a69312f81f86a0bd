/*
 * Lets a user ask for a new video login password by email. onCreate registers this instance with
 * RegisterView through setForgotPasswordActivity and prefills the email from the
 * ForgotPasswordEmailAddress extra. It wires both the submit button and the keyboard Done action
 * to handleSubmit, which passes the typed address to RegisterMVC.requestNewVideoPassword. The
 * outcome is shown by requestNewPasswordSuccessful or requestNewPasswordFailed, each opening a
 * dialog that cannot be dismissed by tapping outside or pressing Back.
 */
package com.vellenia.vge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvenix.logging.VLog;

public class RegisterVideoForgotPasswordActivity extends VGEParentActivity {
    private static final String TAG = "RegisterVGAVideoForgotPasswordActivity";

    RegisterView mRegisterView;

    private View.OnClickListener submitButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            handleSubmit();
        }
    };

    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            RegisterVideoForgotPasswordActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_video_forgot_password_layout);
        Bundle b = getIntent().getExtras();
        try{
            mRegisterView = AppMVC.getInstance().getRegisterView(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Gives RegisterView a reference to this screen; this happens in onCreate, before either
        // submit path is wired below.
        mRegisterView.setForgotPasswordActivity(this);

        Button submitBtn = (Button) findViewById(R.id.registerVideoForgotPasswordSubmitButton);
        submitBtn.setOnClickListener(submitButtonListener);
        Button cancelBtn = (Button) findViewById(R.id.registerVideoForgotPasswordCancelButton);
        cancelBtn.setOnClickListener(cancelButtonListener);
        // Stays empty when the intent has no extras.
        String forgotPasswordEmailAddress = "";

        if (b != null) {
            forgotPasswordEmailAddress = b.getString("ForgotPasswordEmailAddress");
        }

        EditText forgotPasswordEmailAddressEditText = (EditText) findViewById(R.id.et_registerVideoForgotPasswordEmail);
        forgotPasswordEmailAddressEditText.setImeActionLabel("Submit", EditorInfo.IME_ACTION_DONE);
        forgotPasswordEmailAddressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits and consumes the event; any other action returns
                // false so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    handleSubmit();
                    return true;
                }
                return false;
            }
        });

        forgotPasswordEmailAddressEditText.setText(forgotPasswordEmailAddress);
        // Places the cursor at the end of the prefilled address so typing appends to it.
        forgotPasswordEmailAddressEditText.setSelection(forgotPasswordEmailAddressEditText.getText().length());
    }

    private void handleSubmit() {
        TextView emailTextView = (TextView) findViewById(R.id.et_registerVideoForgotPasswordEmail);
        // The address is sent as typed, with no format check here.
        String emailAddress = emailTextView.getText().toString();
        this.mRegisterView.getRegisterMVC().requestNewVideoPassword(emailAddress);
    }

    public void requestNewPasswordFailed() {
        VLog.d(TAG, "requestNewPasswordFailed");
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Not cancellable, so the user must choose Try Again or Cancel.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.forgotPassword);
        alertDialog.setMessage(getString(R.string.forgotPasswordFailedMsg));

        // Setting Try Again Button; it only dismisses the dialog
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.TryAgainButtonText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Cancel closes the whole screen, while Try Again leaves the form, with the typed address
        // still in place, for another submit.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CancelButtonText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RegisterVideoForgotPasswordActivity.this.finish();
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }

    public void requestNewPasswordSuccessful() {
        VLog.d(TAG, "requestNewPasswordSuccessful");
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Not cancellable, so OK is the only way out, and it closes this screen.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.forgotPassword);
        alertDialog.setMessage(getString(R.string.forgotPasswordSuccessMsg));

        // Setting OK Button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OKButtonText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RegisterVideoForgotPasswordActivity.this.finish();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }
}
