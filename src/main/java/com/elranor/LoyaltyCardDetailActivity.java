/*
 * Shows one stored card, passed in the launch intent and kept in mCard, which showCard draws into
 * the title, the text views, the logo and a generated barcode bitmap. Edits come back through
 * onActivityResult, which swaps in the returned card and redraws. A delete is confirmed in a
 * dialog. A card with ID -1 is then removed only on the device. Any other card is first deleted on
 * the server, with both buttons disabled while the request runs. encodeBarcode is static and
 * package-visible, so other classes in the package can draw a card's barcode without opening this
 * screen.
 */
package com.elranor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.squareup.picasso.Picasso;
import com.elranor.model.LoyaltyCard;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.ZippyApi;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows one loyalty card: store logo, name, number drawn as its barcode, and description. Edit
 * opens LoyaltyCardEditActivity and shows the card it returns; delete asks, removes the card from
 * the account (a card never synced only locally), then from this device, and closes.
 */
public class LoyaltyCardDetailActivity extends BaseActivity {
    /**
     * This is a transition name, not an intent key. Both launch and onCreate must use this same
     * constant, or the shared logo animation has no matching pair.
     */
    private static final String EXTRA_TRANSITION_IMAGE = "transition_image";
    /**
     * Intent key for the serialized LoyaltyCard. launch always puts it, and onCreate casts it with
     * no null check.
     */
    private static final String EXTRA_CARD_ITEM = "list_item";
    private static final int EDIT_CARD_REQUEST_CODE = 1;

    /**
     * The card on screen. It is replaced whole after an edit, and deleteCard reads its ID and
     * store name.
     */
    private LoyaltyCard mCard;
    private ImageView mLogo;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyaltycard_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // showCard reads mCard at once, so this extra must be present.
        mCard = (LoyaltyCard) getIntent().getSerializableExtra(EXTRA_CARD_ITEM);
        mLogo = findViewById(R.id.img_logo);
        mProgressView = findViewById(R.id.progress);
        // Same name as launch() gives the grid cell, so the logo is the shared element.
        ViewCompat.setTransitionName(mLogo, EXTRA_TRANSITION_IMAGE);

        findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mLogo is the transition view for the edit screen. Its answer arrives in
                // onActivityResult under EDIT_CARD_REQUEST_CODE.
                LoyaltyCardEditActivity.launchForResult(LoyaltyCardDetailActivity.this, mLogo, mCard, EDIT_CARD_REQUEST_CODE);
            }
        });
        findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is deleted until the positive button is pressed. Cancel only dismisses
                // the dialog.
                new MaterialDialog.Builder(LoyaltyCardDetailActivity.this)
                        .content(R.string.delete_loyaltycard_confirmation)
                        .positiveText(R.string.card_delete)
                        .negativeText(android.R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                deleteCard();
                            }
                        })
                        .show();
            }
        });

        // The first draw uses the card from the intent. Later redraws come only from
        // onActivityResult.
        showCard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The edit screen hands back the card it saved, with the ID the server gave it.
        if (requestCode == EDIT_CARD_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            mCard = (LoyaltyCard) data.getSerializableExtra(LoyaltyCardEditActivity.EXTRA_CARD_ITEM);
            // Every field is redrawn, so the barcode is rebuilt from the returned number and
            // format.
            showCard();
        }
    }

    private void showCard() {
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(mCard.storeName);
        ((TextView) findViewById(R.id.card_store_name)).setText(mCard.storeName);
        ((TextView) findViewById(R.id.card_number)).setText(mCard.cardNumber);
        TextView description = findViewById(R.id.card_description);
        description.setText(mCard.description);
        // A null or empty description hides the view instead of leaving a blank gap.
        description.setVisibility(TextUtils.isEmpty(mCard.description) ? View.GONE : View.VISIBLE);

        // With no logo file name, the background colour is not applied and the logo view keeps
        // whatever it showed before.
        if (!TextUtils.isEmpty(mCard.logoFilename)) {
            mLogo.setBackgroundColor(mCard.backgroundColor);
            // noFade draws the asset at once, without Picasso's fade-in.
            Picasso.with(this).load("file:///android_asset/logos/" + mCard.logoFilename).noFade().into(mLogo);
        }

        ImageView barcode = findViewById(R.id.img_barcode);
        // The barcode is 80% of the screen width, in integer pixels. For example, a 1080 px wide
        // screen gives 1080 * 4 / 5 = 864 px.
        Bitmap bitmap = encodeBarcode(mCard.cardNumber, mCard.barcodeFormat,
                getResources().getDisplayMetrics().widthPixels * 4 / 5);
        barcode.setImageBitmap(bitmap);
        // A null bitmap (no number, or a number the format can't hold) hides the view instead of
        // showing it empty.
        barcode.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Black on white, widthPx wide; square for 2D formats, a third as high for the others. A card
     * without a format is drawn as CODE_128, as the edit screen saves it. Null when the number
     * doesn't fit the format.
     */
    @Nullable
    static Bitmap encodeBarcode(String number, String format, int widthPx) {
        // With no number there is nothing to encode, and the null result makes showCard hide the
        // barcode view.
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        try {
            // valueOf throws IllegalArgumentException for a name that is not a BarcodeFormat
            // constant. The catch below turns that into null.
            BarcodeFormat barcodeFormat = BarcodeFormat.valueOf(TextUtils.isEmpty(format) ? "CODE_128" : format);
            boolean square = barcodeFormat == BarcodeFormat.QR_CODE || barcodeFormat == BarcodeFormat.DATA_MATRIX
                    || barcodeFormat == BarcodeFormat.AZTEC;
            // Linear formats are a third as high as they are wide. At 864 px that is 864 x 288,
            // while QR, Data Matrix and Aztec get 864 x 864.
            BitMatrix matrix = new MultiFormatWriter().encode(number, barcodeFormat, widthPx, square ? widthPx : widthPx / 3);
            // Set cells become black and empty cells white.
            return QRCodeEncode.toBitmap(matrix, Color.WHITE, Color.BLACK);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e(e);
            return null;
        }
    }

    /**
     * Busy state: the progress view shows, and edit and delete are disabled, so a second delete
     * can't start while a request is pending.
     */
    private void setStateEnabled(boolean enabled) {
        mProgressView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_edit).setEnabled(enabled);
        findViewById(R.id.btn_delete).setEnabled(enabled);
    }

    private void deleteCard() {
        // cardID -1 is a card the server never got (see LoyaltyCard(Store)).
        if (mCard.cardID == -1) {
            deleteLocally();
            return;
        }
        // Only the server call needs a network. Without one, nothing changes and a toast tells the
        // user.
        if (!Utils.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        // The buttons stay disabled until a callback runs. Success closes the screen and failure
        // re-enables them.
        setStateEnabled(false);
        // On Android, Retrofit delivers these asynchronous callbacks on the main thread, so they
        // can touch views and show toasts.
        ZippyApi.getInstance().getApiService().deleteCard(mCard.cardID, new Callback<Response>() {
            @Override
            public void success(Response ignore, Response response) {
                // The local copy is removed only after the server confirms, so a failed request
                // leaves the card in place everywhere.
                deleteLocally();
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure is reported three ways: the app's API error hook, the log, and a
                // non-fatal analytics exception whose description is built from the error.
                ZippyApp.sendAPIError(error, null);
                Log.e(error);
                ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription(RetrofitUtils.getErrorDescription("Error deleting loyalty card.", error))
                        .setFatal(false)
                        .build());
                // Re-enabling the buttons allows a retry. The card and the screen stay as they
                // were.
                setStateEnabled(true);
                Toast.makeText(LoyaltyCardDetailActivity.this,
                        getString(R.string.card_delete_failed, RetrofitUtils.getUserErrorDescription(error)),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void deleteLocally() {
        // The analytics event is labelled with the store name. It is sent for synced and
        // local-only cards alike.
        ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Loyalty Cards")
                .setAction("Delete Card")
                .setLabel(mCard.storeName)
                .build());
        LoyaltyCard.delete(this, mCard.cardID);
        Toast.makeText(this, R.string.card_deleted, Toast.LENGTH_SHORT).show();
        // Closes without setting a result.
        finish();
    }

    /**
     * The transition view, if any, gets the shared name that onCreate puts on the logo.
     */
    public static void launch(@NonNull Activity activity, @Nullable View transitionView, @NonNull LoyaltyCard card) {
        Intent intent = new Intent(activity, LoyaltyCardDetailActivity.class);
        intent.putExtra(EXTRA_CARD_ITEM, card);

        ActivityOptionsCompat options = null;
        // With no transition view the options stay null, and the screen opens with the default
        // animation.
        if (transitionView != null) {
            ViewCompat.setTransitionName(transitionView, EXTRA_TRANSITION_IMAGE);
            // The view is paired with the shared name. ActivityCompat starts the screen without
            // the shared-element animation on platforms that lack it.
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                    transitionView,
                    EXTRA_TRANSITION_IMAGE);
        }
        ActivityCompat.startActivity(activity, intent, options != null ? options.toBundle() : null);
    }
}
