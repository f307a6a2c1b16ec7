/*
 * Shows a camera preview that decodes only QR codes and returns what it read to the activity that
 * started it. onCreate copies the business ID and URI from the incoming intent, configures the
 * scanner and arms a single decode. The first code found reaches handleResult through the callback
 * field, which pauses the camera, plays a beep and finishes with RESULT_OK. The No scan button
 * also finishes with RESULT_OK but sends an empty card number. Both OK results send the business
 * ID and URI back unchanged. Cancel and the Up arrow finish without setting a result, so the
 * caller receives RESULT_CANCELED.
 */
package com.elranor;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.EnumSet;
import java.util.List;

/**
 * Scans a QR code and returns the result to the parent activity.
 */
public class UserShareScanActivity extends BaseActivity {

    /**
     * Keys under which the scan result is returned to the caller; the business extras are read and
     * echoed under the same keys.
     */
    public static final String EXTRA_SCAN_CARD_NUMBER = "scan_card_number";
    public static final String EXTRA_SCAN_RESULT = "scan_result";
    public static final String EXTRA_BUSINESS_URI = "business_uri";
    public static final String EXTRA_BUSINESS_ID = "business_id";
    /**
     * Values sent under EXTRA_SCAN_RESULT: RESULT_SCANNED when a code was read and RESULT_NOSCAN
     * when the user chose No scan. Both go out with the activity result RESULT_OK, so the caller
     * must check this extra to tell them apart.
     */
    public static final int RESULT_SCANNED = 1;
    public static final int RESULT_NOSCAN = 2;

    private CompoundBarcodeView mScannerView;
    private String businessUri;
    private int businessID;

    /**
     * Passed to decodeSingle, so barcodeResult fires only for the first decoded code;
     * possibleResultPoints does nothing.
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
        setContentView(R.layout.activity_scan_user);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Read business ID and URI from incoming extras
        Intent callingIntent = getIntent();
        // -1 when the caller passed no ID; it is sent back as is, and so is a null URI.
        businessID = callingIntent.getIntExtra(EXTRA_BUSINESS_ID, -1);
        businessUri = callingIntent.getStringExtra(EXTRA_BUSINESS_URI);

        mScannerView = findViewById(R.id.barcode_scanner);

        CameraSettings settings = new CameraSettings();
        settings.setContinuousFocusEnabled(true);
        // Hides the library's viewfinder overlay and status text, so only the raw camera preview
        // is shown.
        findViewById(R.id.zxing_viewfinder_view).setVisibility(View.GONE);
        findViewById(R.id.zxing_status_view).setVisibility(View.GONE);

        mScannerView.getBarcodeView().setCameraSettings(settings);

        // Restricts decoding to QR codes; the two nulls leave decode hints and character set at
        // the library defaults.
        mScannerView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(EnumSet.of(BarcodeFormat.QR_CODE), null, null));
        // One-shot decode: after the first result the callback is detached, so scanning again
        // needs another decodeSingle call.
        mScannerView.decodeSingle(mScannerCallback);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops the camera before finishing; no result is set, so the caller gets
                // RESULT_CANCELED with no extras.
                mScannerView.pause();

                // Close the activity
                UserShareScanActivity.this.finish();
            }
        });

        findViewById(R.id.btn_no_scan).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mScannerView.pause();

                Intent i = new Intent();
                // An empty card number together with RESULT_NOSCAN marks a skipped scan, even
                // though the activity result is still RESULT_OK.
                i.putExtra(EXTRA_SCAN_CARD_NUMBER, "");
                i.putExtra(EXTRA_SCAN_RESULT, RESULT_NOSCAN);
                i.putExtra(EXTRA_BUSINESS_URI,businessUri);
                i.putExtra(EXTRA_BUSINESS_ID, businessID);
                setResult(RESULT_OK, i);
                UserShareScanActivity.this.finish();
            }
        });
    }

    // Handled the menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                mScannerView.pause();
                this.finish();

                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview runs only while the activity is in the foreground: resume here is paired
        // with pause in onPause.
        mScannerView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.pause();
    }

    @Override
    protected void onDestroy() {
        // Ends any pending decode, so the callback cannot run after the activity is destroyed.
        mScannerView.getBarcodeView().stopDecoding();
        super.onDestroy();
    }

    /**
     * Runs for the first decoded QR code and returns its text as the card number together with
     * RESULT_SCANNED.
     */
    private void handleResult(BarcodeResult result) {
        // Stop scanning
        mScannerView.pause();

        // A failing beep is only logged. MediaPlayer.create returns null when the clip can't be
        // prepared, and the resulting exception is caught, so the scan result is still returned.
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
        } catch (Exception ex) {
            Log.e(ex.getMessage());
        }

        Intent i = new Intent();
        // The decoded text is passed on as is, without parsing or validation.
        i.putExtra(EXTRA_SCAN_CARD_NUMBER, result.getText());
        i.putExtra(EXTRA_SCAN_RESULT, RESULT_SCANNED);
        i.putExtra(EXTRA_BUSINESS_URI,businessUri);
        i.putExtra(EXTRA_BUSINESS_ID, businessID);
        setResult(RESULT_OK, i);
        UserShareScanActivity.this.finish();

    }
}
