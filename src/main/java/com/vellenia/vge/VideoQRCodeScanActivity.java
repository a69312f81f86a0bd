/*
 * Scans a QR code with the camera and returns its text to the caller, along with any conference
 * name, URI, host PIN and note extras the activity was started with. Scanning runs continuously
 * between onResume and onPause, and a ten-second one-shot timer runs alongside it. If the timer
 * fires before a code is read, the progress view is hidden and a non-cancelable dialog appears.
 * Its Continue button shows the progress view again and restarts the timer, and its Cancel button
 * closes the screen. A successful scan, the close button and Cancel all stop the timer before
 * finishing.
 */
package com.vellenia.vge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoQRCodeScanActivity extends VGEParentActivity {


    private static final String TAG = "VideoQRCodeScanActivity";
    /**
     * Created on the thread that constructs the activity, so runnables posted from the Timer
     * thread run there and can touch views.
     */
    final Handler handler = new Handler();
    private CompoundBarcodeView barcodeView;
    private LinearLayout mProgressViewLayout;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private String mConfName;
    private String mConURI;
    private String mHostPin;
    private String mNote;

    /**
     * A result with null text is ignored and scanning carries on; the first result with text ends
     * the activity, so the caller receives one code.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() != null) {
                Intent intent = new Intent();
                intent.putExtra("qr_code", result.getText());
                // Incoming extras are passed back only when present, so the caller gets the keys
                // it supplied plus qr_code.
                if (mConfName != null)
                    intent.putExtra("confName", mConfName);
                if (mConURI != null)
                    intent.putExtra("videoConferenceURI", mConURI);
                if (mHostPin != null)
                    intent.putExtra("videoConferenceHostPin", mHostPin);
                if (mNote != null)
                    intent.putExtra("note", mNote);
                setResult(RESULT_OK, intent);
                stopTimer();
                finish();
            }
        }

        // Candidate points found before a full decode are ignored.
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_qrcode_scan_layout);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        Intent intent = getIntent();
        if (intent != null){
             mConfName = intent.getStringExtra("confName");
            mConURI = intent.getStringExtra("videoConferenceURI");
            mHostPin = intent.getStringExtra("videoConferenceHostPin");
            mNote = intent.getStringExtra("note");
        }

        barcodeView = findViewById(R.id.barcode_scanner);
        // Continuous mode keeps delivering results to the callback; the camera itself is started
        // and stopped by resume and pause below.
        barcodeView.decodeContinuous(callback);
        barcodeView.setStatusText("");

        Button closeButton = findViewById(R.id.b_ScanOqCodeClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTimer();
                finish();
            }
        });

        mProgressViewLayout = findViewById(R.id.ll_scanQRCodeProgressBar);

        mTimer = new Timer();

    }


    /**
     * A fresh task is built for every start because a TimerTask can be scheduled only once. It
     * fires on the Timer thread and hands the UI work to the handler.
     */
    private void initTimeTask() {

        mTimerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        mProgressViewLayout.setVisibility(View.GONE);
                        createAndShowAlertDialog();
                    }
                });
            }
        };
    }

    private void startTimer() {

        if (mTimer == null) {
            mTimer = new Timer();
        }

        initTimeTask();
        // One-shot delay of 10000 ms, ten seconds after each start. The Timer stays alive after
        // firing, so Continue reuses it unless onPause cleared it.
        mTimer.schedule(mTimerTask, 10000);
    }


    private void stopTimer() {
        if (mTimer != null) {
            // A cancelled Timer accepts no new tasks, so the field is cleared. startTimer
            // then makes a new one.
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground restarts the ten-second countdown that onPause cancelled.
        startTimer();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
        barcodeView.pause();
    }

    public void pause(View view) {
        barcodeView.pause();
    }

    public void resume(View view) {
        barcodeView.resume();
    }

    /**
     * Decodes one result with the same callback and then stops, unlike the continuous mode set in
     * onCreate.
     */
    public void triggerScan(View view) {
        barcodeView.decodeSingle(callback);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; the activity's default handling runs only when the
        // scanner view returns false.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }




    private void createAndShowAlertDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(VideoQRCodeScanActivity.this);
        dialogBuilder.setMessage(getString(R.string.ScanQrCodeDialogMsgText));
        dialogBuilder.setTitle(getString(R.string.ScanQrCodeDialogTitleText));
        final AlertDialog dialog = dialogBuilder.create();
        // Back or an outside tap can't close it, so the user must pick Continue or Cancel.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ContinueText),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        mProgressViewLayout.setVisibility(View.VISIBLE);
                        startTimer();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CancelButtonText),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        stopTimer();
                        finish();
                    }
                });
        dialog.show();
    }



}
