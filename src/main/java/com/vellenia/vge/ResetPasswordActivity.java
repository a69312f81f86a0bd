/*
 * Collects a new password twice, checks it against a local policy and for equality as the user
 * types, and submits it through the RegisterView obtained from AppMVC. The launching intent's
 * resetPasswordOrigin extra chooses the submit path, the cancel behaviour and the cancel label.
 * Login origins send the stored email and password along with the new one, and the
 * authorize-expired origin turns cancel into an app reset confirmation. A save tap shows a
 * progress dialog, and the outcome comes back through the public resetPassword methods and
 * closeActivity, which hide that dialog before alerting or finishing, except after a successful
 * login-started reset. setupView must run before any check, because the checks read the EditTexts
 * it binds.
 */
package com.vellenia.vge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordActivity extends VGEParentActivity {

    // UI Elements
    EditText newPasswordTextView;
    EditText retypeNewPasswordTextView;
    TextView errorMessageTextView;
    Button saveChangesButton;
    RegisterView view;
    private ProgressDialog mProgressBar;

    /**
     * Used only when the activity is launched without extras; otherwise onCreate overwrites it
     * with the intent's value.
     */
    private String resetPasswordOrigin = "resetPasswordOriginProfile";
    /**
     * Read only for the login origins, where both are passed to changeVideoPasswordWithCredentials
     * along with the new password.
     */
    private String emailToUse, passwordToUse;
    /**
     * Optional text from the launching intent; setupView hides its TextView when it is absent.
     */
    private String resetPasswordMessage;

    // OnClickListener for Cancel button
    private View.OnClickListener cancelButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            handleCancelButton();
        }
    };

    // OnClickListener for Save Changes button
    private View.OnClickListener saveButtonClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button is only tinted grey and never disabled, so both rules are checked
                    // again here and a tap does nothing while either fails.
                    if (isNewPasswordPolicyCompliant() && doesTypedPasswordsMatch()) {

                        mProgressBar.show();
                        String newVideoPassword = newPasswordTextView.getText().toString();
                        // Both login origins submit with the email and password passed in the
                        // intent; every other origin, including the profile default, uses the
                        // plain change call.
                        if (resetPasswordOrigin.equals("resetPasswordOriginLoginInitial") || resetPasswordOrigin.equals("resetPasswordOriginLoginExpired")) {
                            view.changeVideoPasswordWithCredentials(emailToUse, passwordToUse, newVideoPassword);
                        } else {
                            view.changeVideoPassword(newVideoPassword);
                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_video_password_layout);
        try{
            // Registering this activity on the shared view below lets it deliver the reset outcome
            // to the public result methods at the end of this class.
            view = AppMVC.getInstance().getRegisterView(this);
        } catch (Exception e){
            e.printStackTrace();
        }
        view.setCurrentContext(this);
        view.setCurrentActivity(this);
        view.setResetPasswordActivity(this);
        // get the intent that started this Activity. It carries data that is used to set various aspects of the view
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // A launcher that passes any extras must include resetPasswordOrigin, since setupView and
        // the click handlers call equals on it.
        if(extras != null) {
            resetPasswordOrigin = extras.getString("resetPasswordOrigin");
            emailToUse = extras.getString("ResetPasswordExtraEmailToUse");
            passwordToUse = extras.getString("ResetPasswordExtraPasswordToUse");
            resetPasswordMessage = extras.getString("ResetPasswordExtraErrorMessage");
        }
        // Must follow reading the extras, because setupView uses the message and the origin to
        // decide visibility and the cancel label.
        setupView();
    }

    void setupView() {


        TextView resetPasswordMessageTextView = findViewById(R.id.tv_resetPasswordMessage);
        if (resetPasswordMessage != null) {
            resetPasswordMessageTextView.setText(resetPasswordMessage.trim());
        } else {
            resetPasswordMessageTextView.setVisibility(View.GONE);
        }

        // TextWatcher for changes to the EditTexts
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Runs the shared check after every edit to either field, so the error text and
                // the button tint follow each keystroke.
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateErrorAndButtonOnTextChange();
                    }
                });
            }
        };

        // Reference to the EditTexts
        newPasswordTextView = findViewById(R.id.et_newPassword);
        // One watcher serves both fields, because an edit to either one can change whether the two
        // passwords match.
        newPasswordTextView.addTextChangedListener(textWatcher);
        retypeNewPasswordTextView = findViewById(R.id.et_retypeNewPassword);
        retypeNewPasswordTextView.addTextChangedListener(textWatcher);
        errorMessageTextView = findViewById(R.id.tv_errorMessage);

        // Reference to the save and cancel Buttons
        saveChangesButton = findViewById(R.id.b_resetPasswordSaveButton);
        saveChangesButton.setOnClickListener(saveButtonClick);
        Button cancelButton = findViewById(R.id.b_resetPasswordCancelButton);
        cancelButton.setOnClickListener(cancelButtonClick);

        // For an expired authorization the cancel path resets the app, so the label is switched to
        // match.
        if (resetPasswordOrigin.equals("resetPasswordOriginAuthorizeExpired")){
            cancelButton.setText(R.string.ResetPasswordLogout);
        }

        // Progress Dialog
        mProgressBar = new ProgressDialog(this);
        // Not cancelable, so the user can't dismiss it while a request runs; only the result
        // methods or closeActivity hide it.
        mProgressBar.setCancelable(false);
        mProgressBar.setTitle("Please wait...");
        if(mProgressBar.isShowing()) {
            mProgressBar.hide();
        }
        // Sets the initial state: with both fields empty the policy check fails, so the policy
        // error shows and the button starts grey.
        updateErrorAndButtonOnTextChange();
    }

    /**
     * Shared by the cancel button and the back key. For the authorize-expired origin it asks
     * before calling resetApp(false, true), and the negative button only closes the dialog; any
     * other origin simply finishes.
     */
    private void handleCancelButton() {
        if (this.resetPasswordOrigin.equals("resetPasswordOriginAuthorizeExpired")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.ResetAppConfirmDialogMessage));
            final AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.ResetAppConfirmDialogTitle));
            dialog.setCancelable(true);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.OKButtonText), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    view.getRegisterMVC().resetApp(false, true);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.CancelButtonText), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like the cancel button, including the confirmation for the
        // authorize-expired origin.
        handleCancelButton();
    }

    private void updateErrorAndButtonOnTextChange() {
        boolean isErrorMessageVisible = false;
        String errorMessage = "";
        // The policy is checked first, so a weak password shows only the policy error even when
        // the fields also differ; for example "abc" against "abd" shows the policy error, not the
        // mismatch.
        if (!isNewPasswordPolicyCompliant()) {
            errorMessage = getResources().getString(R.string.ResetPasswordPolicyMismatchError);
            isErrorMessageVisible = true;
        } else if (!doesTypedPasswordsMatch()) {
            errorMessage = getResources().getString(R.string.ResetPasswordPasswordsMismatchError);
            isErrorMessageVisible = true;
        }
        // An empty string clears the message once both checks pass.
        errorMessageTextView.setText(errorMessage);

        if (isErrorMessageVisible) {
            // Change Save Changes button to grey (disabled look)
            saveChangesButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        } else {
            // Change Save Changes button back to enabled look
            saveChangesButton.getBackground().setColorFilter(null);
        }
    }

    private boolean doesTypedPasswordsMatch() {
        String newPassword = newPasswordTextView.getText().toString();
        String retypedPassword = retypeNewPasswordTextView.getText().toString();
        // The comparison is exact and case-sensitive; two empty fields count as matching, but the
        // policy check then fails.
        return newPassword.equals(retypedPassword);
    }

    private boolean isNewPasswordPolicyCompliant() {
        String newPassword = newPasswordTextView.getText().toString();
        Pattern pattern;
        Matcher matcher;
        // At least 3 character classes (uppercase, lowercase, digit, special character)
        int characterClassCount = 0;
        // Check min 1 digit. . = any character, {n,} = n or more, (?=...) = positive lookahead
        pattern = Pattern.compile("(?=(.*\\d){1,}).{1,}");
        // Each of the four class checks adds one, so the count ends between 0 and 4; "Passw0rd"
        // has a digit, an upper and a lower case letter but no special character, which gives 3.
        matcher = pattern.matcher(newPassword);
        characterClassCount += matcher.matches() ? 1 : 0;
        // Check min 1 upper case letter
        pattern = Pattern.compile("(?=(.*[A-Z]){1,}).{1,}");
        matcher = pattern.matcher(newPassword);
        characterClassCount += matcher.matches() ? 1 : 0;
        // Check min 1 lower case letter
        pattern = Pattern.compile("(?=(.*[a-z]){1,}).{1,}");
        matcher = pattern.matcher(newPassword);
        characterClassCount += matcher.matches() ? 1 : 0;
        // Check min 1 special character from the following list !"#$%£€&'()*+,-./:;<=>?@[\]^_`{|}~
        pattern = Pattern.compile("(?=(.*[!\"#$%£€&'()*+,\\-.\\/:;<=>?@\\[\\\\\\]^_`{|}~]){1,}).{1,}");
        // Only the listed characters count here, so a character that is not an ASCII letter, a
        // digit or in this set adds to no class.
        matcher = pattern.matcher(newPassword);
        characterClassCount += matcher.matches() ? 1 : 0;

        // Check the password is 8 characters or longer and contains no whitespace
        pattern = Pattern.compile("(?!.*\\s).{8,}");
        // matches() applies the pattern to the whole string, so "Pass w0rd!" fails for its space
        // and "Pa0!" fails for being only 4 characters.
        matcher = pattern.matcher(newPassword);
        boolean isLongEnough = matcher.matches();

        // Check the password does not have more than 2 of the same character in order adjacent to one another. ie no more than 2 zzz
        pattern = Pattern.compile("^((.)\\2?(?!\\2))+$");
        // Each group takes one character, optionally the same one again, and forbids a third copy
        // right after; "Passw0rd" passes with its "ss", while "Passsw0rd" fails because no split
        // of "sss" satisfies the lookahead.
        matcher = pattern.matcher(newPassword);
        boolean hasNoRepeatedCharacters = matcher.matches();

        // All three rules must hold: "Passw0rd" gives 3 classes, 8 characters and no triple, so it
        // is compliant unless it equals the user name below.
        boolean isCompliant = characterClassCount >= 3 && isLongEnough && hasNoRepeatedCharacters;

        // The password must be different from the username
        if (newPassword.equals(view.getRegisterMVC().getVGEAccountData().getVideoUserName())) {
            isCompliant = false;
        }

        return isCompliant;
    }

    /**
     * Not cancelable, so OK is the only way out; it drops the progress dialog reference and
     * finishes the activity.
     */
    public void showDialogForResetPassword(String title, String message) {
        // Create a dialog for alert confirmation

        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setCancelable(false);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OKButtonText), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mProgressBar = null;
                finish();
            }
        });
        alert.show();
    }


    public void closeActivity(){

        // Callers may be off the UI thread, so hiding and finishing are posted to it; the null
        // check covers a reference already cleared by the result dialog.
        runOnUiThread(new Runnable() {      // Ensure the View update is called from the UI thread
            @Override
            public void run() {
                if(mProgressBar != null && mProgressBar.isShowing()){
                    mProgressBar.hide();
                }
                mProgressBar = null;
                finish();
            }
        });
    }

    public void resetPasswordSuccessful() {
        // No alert for resets started from login
        if (resetPasswordOrigin.equals("resetPasswordOriginLoginExpired") || resetPasswordOrigin.equals("resetPasswordOriginLoginInitial")) {
            // For login-started resets nothing is hidden or shown here; the progress dialog and
            // the activity are left as they are.
            return;
        }
        if (null != mProgressBar && mProgressBar.isShowing()) {
            mProgressBar.hide();
        }
        showDialogForResetPassword("", getString(R.string.ResetPasswordSuccessfulMsg));
    }

    /**
     * Unlike a success, a failure alerts for every origin, including login-started resets.
     */
    public void resetPasswordFailed() {
        if (null != mProgressBar && mProgressBar.isShowing()) {
            mProgressBar.hide();
        }
        showDialogForResetPassword("", getString(R.string.ResetPasswordFailedMsg));
    }

    public void resetPasswordFailedForPermission() {
        if (null != mProgressBar && mProgressBar.isShowing()) {
            mProgressBar.hide();
        }
        showDialogForResetPassword("", getString(R.string.ResetPasswordFailedForPermissionMsg));
    }

    public void resetPasswordFailedWithMessage(String errorMessage) {
        if (null != mProgressBar && mProgressBar.isShowing()) {
            mProgressBar.hide();
        }
        // Double quotes are removed from the given message before it is shown.
        showDialogForResetPassword("", errorMessage.replaceAll("\"", ""));
    }
}
