/*
 * Edits a loyalty card's number, description and, for custom cards only, store name, then decides
 * how to persist the change. onCreate snapshots the card's original values and fills the form, and
 * the OK handler validates the input before calling saveCard. saveCard copies only the edited
 * fields into mCard and then picks one of three paths: it updates the card on the account when an
 * already synced card changed, adds it when it was never synced, or otherwise returns it
 * unchanged. Every successful path ends in setResultAndFinish, which returns the card to the
 * caller under EXTRA_CARD_ITEM.
 */
package com.elranor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;
import com.elranor.model.LoyaltyCard;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.ZippyApi;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoyaltyCardEditActivity extends BaseActivity {
    /**
     * Shared transition name: launch and launchForResult put it on the caller's view and onCreate
     * puts it on the logo, so the shared-element animation pairs the two views.
     */
    private static final String EXTRA_TRANSITION_IMAGE = "transition_image";
    /**
     * Key used both for the card passed in and for the card handed back in the result intent.
     */
    public static final String EXTRA_CARD_ITEM = "list_item";
    /**
     * Only launch sets this extra, so after launchForResult it reads as null.
     */
    private static final String EXTRA_SCANNED_BARCODE_FORMAT = "scanned_barcode_format";

    private LoyaltyCard mCard;
    private String mScannedBarCodeFormat;
    private EditText mStoreNameEditText;
    private EditText mCardNumberEditText;
    private EditText mCardDescriptionEditText;
    /**
     * Snapshot of the card's values before editing; saveCard compares the trimmed input against
     * these to decide whether anything changed.
     */
    private String mInitialStoreName;
    private String mInitialCardNumber;
    private String mInitialCardDescription;
    private View mCancelButton;
    private View mOKButton;
    /**
     * Its visibility also serves as the busy flag: setStateEnabled(false) makes it visible for the
     * length of a network request.
     */
    private View mProgressView;

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is running, so the activity cannot close before the
        // callback arrives.
        if (mProgressView.getVisibility() == View.GONE)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_loyaltycard);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The card extra is required, because its fields are read straight away and a missing
        // extra would throw a NullPointerException here.
        mCard = (LoyaltyCard) getIntent().getSerializableExtra(EXTRA_CARD_ITEM);
        mScannedBarCodeFormat = getIntent().getStringExtra(EXTRA_SCANNED_BARCODE_FORMAT);

        mProgressView = findViewById(R.id.progress);
        ImageView logo = findViewById(R.id.img_logo);
        mStoreNameEditText = findViewById(R.id.card_store_name);
        mCancelButton = findViewById(R.id.btn_cancel);
        mOKButton = findViewById(R.id.btn_ok);

        mInitialStoreName = mCard.storeName;
        mInitialCardNumber = mCard.cardNumber;
        mInitialCardDescription = mCard.description;

        // Fills in a format only when the card has none. For example, an empty card format with a
        // scanned "QR_CODE" becomes QR_CODE, and with nothing scanned it falls back to CODE_128.
        if (TextUtils.isEmpty(mCard.barcodeFormat))
            mCard.barcodeFormat = !TextUtils.isEmpty(mScannedBarCodeFormat) ? mScannedBarCodeFormat : "CODE_128";

        // Only custom cards let the user edit the store name; for other cards the field is hidden
        // and the OK handler passes "" instead.
        if (mCard.customCard) {
            mStoreNameEditText.setText(mCard.storeName);
            mStoreNameEditText.setVisibility(View.VISIBLE);
        } else {
            mStoreNameEditText.setVisibility(View.GONE);
        }

        mCardNumberEditText = findViewById(R.id.card_number);
        if (!TextUtils.isEmpty(mCard.cardNumber))
            mCardNumberEditText.setText(mCard.cardNumber);
        // Picks the keyboard in three steps: numeric cards get a number pad, cards with either of
        // the two listed logo files get a text keyboard with all capitals, and the rest get plain
        // text. All three switch suggestions off.
        mCardNumberEditText.setInputType(
                mCard.isNumeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS :
                (mCard.logoFilename != null && (mCard.logoFilename.equals("logozippy.png") || mCard.logoFilename.equals("logorewardle.png"))) ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS :
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mCardDescriptionEditText = findViewById(R.id.card_description);
        if (!TextUtils.isEmpty(mCard.description))
            mCardDescriptionEditText.setText(mCard.description);

        // Sizes the logo and gradient from the screen. Landscape 1920x1080 with a 63px status bar
        // gives windowHeight 1017, so m = 508. Portrait 1080x1920 gives 720, which is capped to
        // 1857/3 = 619.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int m;
        int windowHeight = dm.heightPixels - Utils.getStatusBarSize(this);
        if (dm.widthPixels > dm.heightPixels) {
            m = windowHeight / 2;
        } else {
            m = dm.widthPixels * 2 / 3;
            if (m > windowHeight / 3) m = windowHeight / 3;
        }
        logo.setMinimumHeight(m);
        findViewById(R.id.gradient).setMinimumHeight(m);

        ViewCompat.setTransitionName(logo, EXTRA_TRANSITION_IMAGE);

        // The logo is loaded from the bundled assets folder over the card's background colour, and
        // noFade keeps the shared-element transition from flickering.
        if (!TextUtils.isEmpty(mCard.logoFilename)) {
            logo.setBackgroundColor(mCard.backgroundColor);
            Picasso
                    .with(this)
                    .load("file:///android_asset/logos/" + mCard.logoFilename)
                    .noFade()
                    .into(logo);
        } else {
            Log.i("missing loyalty program mStore details");
        }

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For non-custom cards the store name is "", which is harmless because saveCard
                // only compares it when customCard is true.
                final String storeName = mCard.customCard ? mStoreNameEditText.getText().toString().trim() : "";
                final String cardNumber = mCardNumberEditText.getText().toString().trim();
                final String cardDescription = mCardDescriptionEditText.getText().toString().trim();

                // Validation runs in order (store name, then card number, then barcode format) and
                // stops at the first failure, leaving focus on the faulty field.
                if (mCard.customCard && TextUtils.isEmpty(storeName)) {
                    mStoreNameEditText.setError("Please enter name of store");
                    mStoreNameEditText.requestFocus();
                    return;
                }

                if (TextUtils.isEmpty(cardNumber)) {
                    mCardNumberEditText.setError("Please enter card number");
                    mCardNumberEditText.requestFocus();
                    return;
                }

                // When the number does not fit the card's format, OK resets the format to the
                // scanned one or CODE_128 and saves anyway, while Cancel keeps the user on the
                // form.
                if (!Barcode.isBarcodeValid(cardNumber, mCard.barcodeFormat)) {
                    new MaterialDialog.Builder(LoyaltyCardEditActivity.this)
                            .content(R.string.card_number_invalid_format)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    mCard.barcodeFormat = !TextUtils.isEmpty(mScannedBarCodeFormat) ? mScannedBarCodeFormat : "CODE_128";
                                    saveCard(storeName, cardNumber, cardDescription);
                                }
                            })
                            .show();
                    return;
                }

                saveCard(storeName, cardNumber, cardDescription);
            }
        });

        // For a store named "ekka" (in any case) the form submits itself at once, going through
        // the same validation as a tap on OK.
        if (mCard.storeName.equalsIgnoreCase("ekka"))
            mOKButton.performClick();
    }

    /**
     * Passing false shows the progress view and disables every input and both buttons; passing
     * true reverses all of it.
     */
    private void setStateEnabled(boolean enabled) {
        mProgressView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        mCancelButton.setEnabled(enabled);
        mOKButton.setEnabled(enabled);
        mStoreNameEditText.setEnabled(enabled);
        mCardNumberEditText.setEnabled(enabled);
        mCardDescriptionEditText.setEnabled(enabled);
    }

    /**
     * Writes each field that differs from its snapshot into mCard and records whether any changed.
     * A synced card (lastSynced > 0) with changes is updated, a card with lastSynced == 0 is added
     * even without edits, and any other case just returns the card.
     */
    void saveCard(@NonNull String storeName, @NonNull String cardNumber, @NonNull String cardDescription) {
        boolean fChanges = false;

        // The store name counts as a change only for custom cards, matching the field being hidden
        // for other cards.
        if (mCard.customCard && !TextUtils.equals(mInitialStoreName, storeName)) {
            mCard.storeName = storeName;
            fChanges = true;
        }
        if (!TextUtils.equals(mInitialCardNumber, cardNumber)) {
            mCard.cardNumber = cardNumber;
            fChanges = true;
        }
        if (!TextUtils.equals(mInitialCardDescription, cardDescription)) {
            mCard.description = cardDescription;
            fChanges = true;
        }

        if (mCard.lastSynced > 0 && fChanges) {
            // When offline, mCard already holds the edits but nothing is sent. The keyboard is
            // hidden so the toast is visible, and the user stays on the form.
            if (!Utils.isNetworkConnected(this)) {
                Utils.hideKeyboard(getCurrentFocus());
                Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                return;
            }

            // The UI is locked before the call. Only failure unlocks it, because success closes
            // the activity.
            setStateEnabled(false);
            ZippyApi.getInstance().updateCard(mCard, new Callback<Response>() {
                @Override
                public void success(Response ignore, Response response) {
                    ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Loyalty Cards")
                            .setAction("Update Card")
                            .setLabel(mCard.storeName)
                            .build());

                    // Marks the card clean and stamps the sync time before saving it locally, so
                    // the local copy records that it matches the account.
                    mCard.dirty = false;
                    mCard.lastSynced = System.currentTimeMillis();
                    LoyaltyCard.save(LoyaltyCardEditActivity.this, mCard);

                    setResultAndFinish(mCard);
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the error is reported, logged and tracked, and the form is
                    // unlocked so the user can retry.
                    ZippyApp.sendAPIError(error, null);
                    Log.e(error);
                    ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
                            .setDescription(RetrofitUtils.getErrorDescription("Error updating loyalty card.", error))
                            .setFatal(false)
                            .build());
                    // Re-enable control
                    setStateEnabled(true);
                    Toast.makeText(LoyaltyCardEditActivity.this, "Error saving to account. " + RetrofitUtils.getUserErrorDescription(error), Toast.LENGTH_LONG).show();
                }
            });
        } else if (mCard.lastSynced == 0) {
            // Never-synced cards need the network too, and go through the same offline handling as
            // updates.
            if (!Utils.isNetworkConnected(this)) {
                Utils.hideKeyboard(getCurrentFocus());
                Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
                return;
            }

            setStateEnabled(false);
            // The card is added under the stored user ID. The server's returned card, not mCard,
            // is the one saved locally and returned.
            ZippyApi.getInstance().addCard(User.readID(this), mCard, new Callback<LoyaltyCard>() {
                @Override
                public void success(LoyaltyCard card, Response response) {
                    ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Loyalty Cards")
                            .setAction("Add Card")
                            .setLabel(card.storeName)
                            .build());

                    card.dirty = false;
                    card.lastSynced = System.currentTimeMillis();
                    LoyaltyCard.save(LoyaltyCardEditActivity.this, card);
                    setResultAndFinish(card);
                }

                @Override
                public void failure(RetrofitError error) {
                    ZippyApp.sendAPIError(error, null);
                    Log.e(error);
                    ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
                            .setDescription(RetrofitUtils.getErrorDescription("Error saving loyalty card.", error))
                            .setFatal(false)
                            .build());
                    // Re-enable control
                    setStateEnabled(true);
                    Toast.makeText(LoyaltyCardEditActivity.this, "Card not saved to account. " + RetrofitUtils.getUserErrorDescription(error), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Reached when a synced card has no edits, so nothing needs sending.
            setResultAndFinish(mCard);
        }
    }

    /**
     * Returns RESULT_OK with the card under EXTRA_CARD_ITEM; the caller only sees it when the
     * activity was started for a result.
     */
    void setResultAndFinish(LoyaltyCard card) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CARD_ITEM, card);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Starts the editor without expecting a result, passing a scanned barcode format that onCreate
     * can use as the card's default.
     */
    public static void launch(@NonNull Activity activity, @Nullable View transitionView, @NonNull LoyaltyCard card,
            @Nullable String scannedBarcodeFormat) {
        Intent intent = new Intent(activity, LoyaltyCardEditActivity.class);
        intent.putExtra(EXTRA_CARD_ITEM, card);
        // A null format is simply left out, and onCreate then reads it as null.
        if (scannedBarcodeFormat != null) {
            intent.putExtra(EXTRA_SCANNED_BARCODE_FORMAT, scannedBarcodeFormat);
        }

        ActivityOptionsCompat options = null;
        if (transitionView != null) {
            // Gives the source view the same transition name as the logo so the two are animated
            // as one shared element.
            ViewCompat.setTransitionName(transitionView, EXTRA_TRANSITION_IMAGE);
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                    transitionView,
                    EXTRA_TRANSITION_IMAGE);
        }
        // With no transition view the options are null and the activity opens with the default
        // animation.
        ActivityCompat.startActivity(activity, intent, options != null ? options.toBundle() : null);
    }

    /**
     * requestCode comes back in the caller's onActivityResult.
     */
    public static void launchForResult(@NonNull Activity activity, @Nullable View transitionView, @NonNull LoyaltyCard card,
            int requestCode) {
        // No scanned format is passed here, so a card without a format falls back to CODE_128 in
        // onCreate.
        Intent intent = new Intent(activity, LoyaltyCardEditActivity.class);
        intent.putExtra(EXTRA_CARD_ITEM, card);

        ActivityOptionsCompat options = null;
        if (transitionView != null) {
            ViewCompat.setTransitionName(transitionView, EXTRA_TRANSITION_IMAGE);
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                    transitionView,
                    EXTRA_TRANSITION_IMAGE);
        }
        ActivityCompat.startActivityForResult(activity, intent, requestCode,
                options != null ? options.toBundle() : null);
    }
}
