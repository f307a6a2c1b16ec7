/*
 * Presents a camera preview that decodes one QR code and hands it back to the calling activity as
 * its result. onCreate checks camera permission and shows its own explanation dialog before the
 * system prompt. It then sets the barcode view to continuous focus and QR-only decoding, and arms
 * a one-shot decode whose callback ends in handleResult. A decoded code or the "no scan" button
 * returns RESULT_OK with the EXTRA_ keys filled in, while cancel and Up finish without setting a
 * result. onResume and onPause tie the camera to the activity lifecycle, and each exit path pauses
 * the view before finishing.
 */
package com.elranor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.EnumSet;
import java.util.List;

public class ZippyCardScanActivity extends BaseActivity {

    /**
     * Keys of the result Intent; ZippyCardsActivity reads the same three keys back in its
     * onActivityResult.
     */
    public static final String EXTRA_SCAN_RESULT = "scan_result";
    public static final String EXTRA_SCAN_CARD_NUMBER = "scan_card_number";
    public static final String EXTRA_SCAN_CARD_FORMAT = "scan_card_format";
    /**
     * Only used to recognise the camera request in onRequestPermissionsResult; it is not an
     * activity request code.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1;
    /**
     * Values stored under EXTRA_SCAN_RESULT, separate from the activity result code, which is
     * RESULT_OK in both cases; a reader that finds no value falls back to RESULT_NOSCAN.
     */
    public static final int RESULT_SCANNED = 1;
    public static final int RESULT_NOSCAN = 2;
    private CompoundBarcodeView mScannerView;

    /**
     * Callback given to decodeSingle, so barcodeResult fires at most once per arming and
     * handleResult runs once per scan; candidate result points are ignored.
     */
    private final BarcodeCallback mScannerCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            handleResult(result);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            // no-op
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_zippycard);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, so the Up arrow enabled below arrives in
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only shows a dialog and does not wait for the answer, so the scanner setup below runs
        // whether or not permission is held yet.
        checkCameraPermissions();

        mScannerView = findViewById(R.id.barcode_scanner);

        CameraSettings settings = new CameraSettings();
        settings.setContinuousFocusEnabled(true);

        // Hides the library's viewfinder overlay and status text, leaving only the camera preview
        // visible.
        final View viewFinder = findViewById(R.id.zxing_viewfinder_view);
        viewFinder.setVisibility(View.GONE);

        final View statusView = findViewById(R.id.zxing_status_view);
        statusView.setVisibility(View.GONE);

        mScannerView.getBarcodeView().setCameraSettings(settings);
        // Limits decoding to QR_CODE; the two nulls leave decode hints and character set at the
        // library defaults.
        mScannerView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(EnumSet.of(BarcodeFormat.QR_CODE), null, null));
        // One-shot decode: after the first result the view stops decoding, so scanning again would
        // need another decodeSingle call.
        mScannerView.decodeSingle(mScannerCallback);

        View cancelBtn = findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED, which
                // ZippyCardsActivity ignores.
                mScannerView.pause();
                finish();
            }
        });

        View noScanBtn = findViewById(R.id.btn_no_scan);
        noScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScannerView.pause();
                Intent data = new Intent();
                // An empty number together with RESULT_NOSCAN tells the caller to offer manual
                // entry instead of parsing a code.
                data.putExtra(EXTRA_SCAN_CARD_NUMBER, "");
                data.putExtra(EXTRA_SCAN_RESULT, RESULT_NOSCAN);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // Handle item selection
        switch (item.getItemId()) {
            // Up behaves exactly like the cancel button: camera paused, no result set.
            case android.R.id.home:
                mScannerView.pause();
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts preview and decoding whenever the activity becomes visible; paired with pause in
        // onPause so the camera is released while hidden.
        mScannerView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.pause();
    }

    @Override
    protected void onDestroy() {
        // Ends any pending decode before the activity is torn down.
        mScannerView.getBarcodeView().stopDecoding();
        super.onDestroy();
    }

    /**
     * Pauses the camera first so no further frames are processed, plays a beep, then returns the
     * code and finishes.
     */
    private void handleResult(BarcodeResult rawResult) {
        mScannerView.pause();

        try {
            // MediaPlayer.create returns null when it cannot build a player; the catch covers that
            // and any other playback error, so the result is still returned without sound.
            MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.beep);
            mPlayer.start();
            // Released once the beep has played.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
        } catch (Exception e) {
            Log.e(e.getMessage());
        }

        // The enum constant's name, e.g. "QR_CODE", which the caller compares against as a plain
        // string.
        String scannedBarcodeFormat = rawResult.getBarcodeFormat().toString();
        Intent data = new Intent();
        data.putExtra(EXTRA_SCAN_CARD_NUMBER, rawResult.getText());
        data.putExtra(EXTRA_SCAN_CARD_FORMAT, scannedBarcodeFormat);
        data.putExtra(EXTRA_SCAN_RESULT, RESULT_SCANNED);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Callers receive the outcome in their own onActivityResult under requestCode; no launch
     * options are passed.
     */
    public static void launchForResult(@NonNull Activity activity, int requestCode) {
        final Intent scanIntent = new Intent(activity, ZippyCardScanActivity.class);
        ActivityCompat.startActivityForResult(activity, scanIntent, requestCode, null);
    }

    /**
     * Acts only when the camera permission is missing: the system prompt appears only after "yes
     * please", and "no thanks" just closes the dialog, leaving the scanner without camera access.
     */
    private void checkCameraPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Show permissions dialog
            final Dialog dialog = new Dialog(this);
            // Window features must be requested before setContentView adds content, so this order
            // is required.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.activity_permissions);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Back presses and outside taps do not close it, so one of the two buttons must be
            // chosen.
            dialog.setCancelable(false);

            TextView txt_permission_title = dialog.findViewById(R.id.txt_permission_title);
            txt_permission_title.setText(R.string.camera_permission);

            TextView txt_permission_description = dialog.findViewById(R.id.txt_permission_description);
            txt_permission_description.setText(R.string.camera_permission_description);

            Button btn_yes_please = dialog.findViewById(R.id.btn_yes_please);
            btn_yes_please.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // requestPermissions is called from Activities to trigger actual permissions dialog
                    ActivityCompat.requestPermissions(ZippyCardScanActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            PERMISSION_CAMERA_REQUEST_CODE);
                    dialog.dismiss();
                }
            });

            Button btn_no_thanks = dialog.findViewById(R.id.btn_no_thanks);
            btn_no_thanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Grant shows a toast; denial or a cancelled request (empty arrays) shows a dialog with manual
     * steps. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAMERA_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permission granted
                    Toast.makeText(this, "Camera permission granted", Toast.LENGTH_SHORT).show();
                } else {
                    // If user did not grant permission tell the user how to grant it manually.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Please grant camera permissions to scan.");
                    builder.setMessage("You can do it manually. \n Goto-> Settings-> Apps-> Zippy-> Permissions-> Camera")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    // Not cancelable, so only the OK button dismisses it.
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
}
