/*
 * Scans one loyalty card barcode with the camera for a given store and returns the decoded text
 * and its format to the caller. onCreate reads the Store, asks for camera permission through an
 * explanatory dialog when needed, and sets up the scanner for a single decode. When a code is
 * read, handleResult stops the camera, beeps, swaps the text for a slug when ZippyQRCode parses
 * it, logs analytics comparing the format with the store's expected one, and finishes. Every
 * returned outcome uses RESULT_OK, and the real outcome is carried in EXTRA_SCAN_RESULT, while
 * cancel and Up close without setting a result.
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
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.elranor.storesDB.Store;

import java.util.List;

public class LoyaltyCardScanActivity extends BaseActivity {
    public static final String EXTRA_STORE_ITEM = "store";
    public static final String EXTRA_SCAN_CARD_NUMBER = "scan_card_number";
    public static final String EXTRA_SCAN_CARD_FORMAT = "scan_card_format";
    public static final String EXTRA_SCAN_RESULT = "scan_result";
    /**
     * These are values for EXTRA_SCAN_RESULT, not activity result codes; the activity itself
     * always reports RESULT_OK.
     */
    public static final int RESULT_SCANNED = 1;
    public static final int RESULT_NOSCAN = 2;
    public static final int RESULT_NOBARCODE = 3;

    /**
     * Matched in onRequestPermissionsResult to recognise the camera request.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1;

    private Store mStore;
    private CompoundBarcodeView mScannerView;
    /**
     * Only barcodeResult acts; the candidate points reported while searching for a code are
     * ignored.
     */
    private final BarcodeCallback mScannerCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            handleResult(result);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_loyaltycard);
        // The store extra is required, because its name is read straight away.
        mStore = (Store) getIntent().getSerializableExtra(EXTRA_STORE_ITEM);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // For a store named "ekka" the title changes and the no-scan button is hidden, so the user
        // can only scan or cancel.
        if (mStore.name.equalsIgnoreCase("ekka")) {
            getSupportActionBar().setTitle("Scan your Ekka Ticket");
            findViewById(R.id.btn_no_scan).setVisibility(View.GONE);
        }

        // The check only shows a dialog and does not wait for an answer, so the scanner below is
        // set up either way.
        checkCameraPermissions();
        mScannerView = findViewById(R.id.barcode_scanner);
        CameraSettings settings = new CameraSettings();
        settings.setContinuousFocusEnabled(true);
        // Continuous focus is turned on, and the library's viewfinder and status overlays are
        // hidden so only the camera preview shows.
        findViewById(R.id.zxing_viewfinder_view).setVisibility(View.GONE);
        findViewById(R.id.zxing_status_view).setVisibility(View.GONE);
        mScannerView.getBarcodeView().setCameraSettings(settings);

        // decodeSingle delivers one result to the callback and then stops decoding, so only one
        // scan is handled.
        mScannerView.decodeSingle(mScannerCallback);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera is paused before finishing so it is released even before onPause
                // runs.
                mScannerView.pause();
                finish();
            }
        });
        findViewById(R.id.btn_no_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the store with an empty number and format and RESULT_NOSCAN, telling the
                // caller to enter the card by hand.
                Intent intent = new Intent();
                intent.putExtra(EXTRA_STORE_ITEM, mStore);
                intent.putExtra(EXTRA_SCAN_CARD_NUMBER, "");
                intent.putExtra(EXTRA_SCAN_CARD_FORMAT, "");
                intent.putExtra(EXTRA_SCAN_RESULT, RESULT_NOSCAN);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        // Up behaves like cancel, and any other menu item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                mScannerView.pause();
                finish();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is started and stopped in step with the activity's visibility.
        mScannerView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.pause();
    }

    @Override
    protected void onDestroy() {
        // Decoding is stopped before the activity is torn down so no result is delivered
        // afterwards.
        mScannerView.getBarcodeView().stopDecoding();
        super.onDestroy();
    }

    private void handleResult(BarcodeResult result) {
        // The camera is paused before the slower beep and analytics work.
        mScannerView.pause();

        // A beep that fails, including MediaPlayer.create returning null, is only logged, so the
        // scan result is still returned.
        try {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.beep);
            mp.start();
            // Released once the beep has played.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
        } catch (Exception e) {
            Log.e(e.getMessage());
        }

        // The name of the detected format, such as QR_CODE, is what the edit screen receives as
        // the scanned format.
        String barCodeFormat = result.getBarcodeFormat().toString();
        String cardNumber = result.getText();

        // When the text parses as the app's own QR URL, the slug replaces it as the card number;
        // otherwise the raw text is kept.
        String zippyQRCodeSlug = ZippyQRCode.parseZippyQRCodeUrl(cardNumber);
        if (zippyQRCodeSlug != null) {
            cardNumber = zippyQRCodeSlug;
        }

        // Tracks the scan only when a format was detected. A mismatch or an unknown expected
        // format adds the format to the label, and a match uses just the store name.
        if (!TextUtils.isEmpty(barCodeFormat)) {
            if (!TextUtils.isEmpty(mStore.barcodeFormat)) {
                if (!barCodeFormat.equalsIgnoreCase(mStore.barcodeFormat)) {
                    Log.d("Scanned barcode format: " + barCodeFormat + ". Expected format: " + mStore.barcodeFormat + " Store: " + mStore.name);
                    ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Loyalty Cards")
                            .setAction("Scanned")
                            .setLabel(mStore.name + " format:" + barCodeFormat)
                            .build());
                } else {
                    ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Loyalty Cards")
                            .setAction("Scanned")
                            .setLabel(mStore.name)
                            .build());
                }
            } else {
                ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Loyalty Cards")
                        .setAction("Scanned")
                        .setLabel(mStore.name + " format:" + barCodeFormat)
                        .build());

                Log.d("Scanned barcode format: " + barCodeFormat + ". Expected format: Unknown. Store: " + mStore.name);
            }
        }

        // The result carries the store together with the number and format, so the caller can
        // build the card.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_STORE_ITEM, mStore);
        intent.putExtra(EXTRA_SCAN_CARD_NUMBER, cardNumber);
        intent.putExtra(EXTRA_SCAN_CARD_FORMAT, barCodeFormat);
        intent.putExtra(EXTRA_SCAN_RESULT, RESULT_SCANNED);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Starts the scanner for the given store, with no transition animation.
     */
    public static void launchForResult(@NonNull Activity activity, @NonNull Store store, int requestCode) {
        Intent intent = new Intent(activity, LoyaltyCardScanActivity.class);
        intent.putExtra(EXTRA_STORE_ITEM, store);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    private void checkCameraPermissions() {
        // Does nothing when the permission is already granted; otherwise a full-screen dialog
        // explains the need before the system prompt.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Explain why the camera is needed before asking for the permission
            final Dialog dialog = new Dialog(this);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.activity_permissions);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Not cancelable, so the user has to choose one of the two buttons.
            dialog.setCancelable(false);
            TextView txt_title = dialog.findViewById(R.id.txt_permission_title);
            txt_title.setText(R.string.camera_permission);
            TextView txt_description = dialog.findViewById(R.id.txt_permission_description);
            txt_description.setText(R.string.camera_permission_description);

            Button btn_yes_please = dialog.findViewById(R.id.btn_yes_please);
            btn_yes_please.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result arrives in onRequestPermissionsResult
                    ActivityCompat.requestPermissions(LoyaltyCardScanActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            PERMISSION_CAMERA_REQUEST_CODE);
                    dialog.dismiss();
                }
            });
            Button btn_no_thanks = dialog.findViewById(R.id.btn_no_thanks);
            btn_no_thanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining only closes the dialog, and the scanner screen stays open without
                    // the permission.
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            // When the permission is granted the user gets a toast. When it is denied or the
            // request is cancelled, a dialog explains how to grant it from the system settings.
            case PERMISSION_CAMERA_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Camera permission granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, " ", Toast.LENGTH_SHORT).show();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Please grant camera permissions to scan.");
                    builder.setMessage("You can do it manually. \n Goto-> Settings-> Apps-> Zippy-> Permissions-> Camera")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    // Create the AlertDialog
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return;
            }
        }
    }

}
