/*
 * Shows a business's cached details and the user's points and referral code for it. When the cache
 * lacks the business, it is fetched from the API once, and the screen is redrawn on every sync end
 * through EventBus. The refer button opens the scanner, whose result either carries a scanned code
 * or leads to a dialog for entering one by hand. Both paths end in referFriend, which calls the
 * referral API. showBusiness reads everything from local storage each time, so it can safely run
 * again after a fetch, a sync or start-up.
 */
package com.elranor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;
import com.elranor.zippyapi.Business;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.ZippyApi;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One business from the points list (extra "business_id"): logo, name, address, the user's points
 * there and their referral code. "Refer a friend" scans the friend's Zippy QR code with
 * UserShareScanActivity and records the referral with the user's code for this business.
 */
public class BusinessDetailActivity extends BaseActivity {
    /**
     * The key under which callers pass the business id.
     */
    public static final String EXTRA_BUSINESS_ID = "business_id";
    /**
     * Matched in onActivityResult to pick out the scanner's answer from any other result.
     */
    private static final int SCAN_FRIEND_REQUEST_CODE = 1;

    /**
     * -1 when the launching intent carries no id.
     */
    private int mBusinessID;
    /**
     * Shown only while a referral request is in flight.
     */
    private View mProgressView;
    /**
     * showBusiness decides its visibility. referFriend disables it during a request so a second
     * referral cannot start while the first is pending.
     */
    private View mReferButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mBusinessID = getIntent().getIntExtra(EXTRA_BUSINESS_ID, -1);
        mProgressView = findViewById(R.id.progress);
        mReferButton = findViewById(R.id.btn_refer);
        mReferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BusinessDetailActivity.this, UserShareScanActivity.class);
                intent.putExtra(UserShareScanActivity.EXTRA_BUSINESS_ID, mBusinessID);
                // The scanner echoes this angle-bracket URI back, and it is passed unchanged to
                // referUser as the business reference.
                intent.putExtra(UserShareScanActivity.EXTRA_BUSINESS_URI, "</business/" + mBusinessID + ">");
                startActivityForResult(intent, SCAN_FRIEND_REQUEST_CODE);
            }
        });

        // Drawing from the cache first makes a cached business appear at once; the fetch below
        // redraws when it answers.
        showBusiness();
        // A business not cached yet is fetched once.
        if (Business.load(this, mBusinessID) == null) {
            ZippyApi.getInstance().getApiService().getBusiness(mBusinessID, new Callback<Business>() {
                @Override
                public void success(Business business, Response response) {
                    // The fetched business is stored first and the screen is redrawn from the
                    // store, so display always follows the same path as for a cached business.
                    Business.save(ZippyApp.getAppContext(), business);
                    showBusiness();
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the error is reported and logged and a long toast is shown, while
                    // the screen keeps whatever the cache gave it.
                    ZippyApp.sendAPIError(error, null);
                    Log.e(error);
                    Toast.makeText(BusinessDetailActivity.this, R.string.business_not_found, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Registered after the first draw. onEvent then redraws on each sync end until onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Points and businesses are stored again at the end of every sync, e.g. after a referral.
     */
    @SuppressWarnings("unused")
    public void onEvent(ZippyApp.EventSyncEnd event) {
        showBusiness();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow just closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showBusiness() {
        Business business = Business.load(this, mBusinessID);
        // An uncached business leaves the name, address and logo as the layout set them. Points
        // and the referral code below are still drawn.
        if (business != null) {
            assert getSupportActionBar() != null;
            getSupportActionBar().setTitle(business.name);
            ((TextView) findViewById(R.id.business_name)).setText(business.name);
            ((TextView) findViewById(R.id.business_address)).setText(business.addressLine1 != null ? business.addressLine1 : "");
            String url = business.getSanitizedLogoUrl();
            // The logo is loaded only when a sanitized URL exists; otherwise the image view is
            // left unchanged.
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(this).load(url).into((ImageView) findViewById(R.id.img_business));
            }
        }

        // -1 means no points entry for this business.
        int points = User.readBusinessPoints(this, mBusinessID);
        ((TextView) findViewById(R.id.points)).setText(getString(R.string.business_points, Math.max(points, 0)));

        // Without a referral code, or where the business's config allows no referrals, there is
        // nothing to refer with.
        String referral = User.readBusinessReferral(this, mBusinessID);
        TextView referralView = findViewById(R.id.referral_code);
        // The text is set even for an empty code, but the view is hidden in that case.
        referralView.setText(getString(R.string.business_referral_code, referral));
        referralView.setVisibility(TextUtils.isEmpty(referral) ? View.GONE : View.VISIBLE);
        // Referrals count as switched off only when both the business and its config are present
        // and feature_refer is false. An uncached business, or one without config, leaves the
        // button visible whenever a referral code exists.
        boolean referOff = business != null && business.config != null && !business.config.feature_refer;
        mReferButton.setVisibility(TextUtils.isEmpty(referral) || referOff ? View.GONE : View.VISIBLE);
    }

    /**
     * The scanner answers RESULT_OK for a scan and for "enter manually"; EXTRA_SCAN_RESULT tells
     * them apart. It echoes the business URI it was given.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a cancelled scan and a missing intent all end here with nothing done.
        if (requestCode != SCAN_FRIEND_REQUEST_CODE || resultCode != RESULT_OK || data == null) {
            return;
        }
        final String businessUri = data.getStringExtra(UserShareScanActivity.EXTRA_BUSINESS_URI);
        // RESULT_NOSCAN is the default, so a result without the extra goes to the manual-entry
        // dialog.
        if (data.getIntExtra(UserShareScanActivity.EXTRA_SCAN_RESULT, UserShareScanActivity.RESULT_NOSCAN)
                == UserShareScanActivity.RESULT_SCANNED) {
            referFriend(data.getStringExtra(UserShareScanActivity.EXTRA_SCAN_CARD_NUMBER), businessUri);
        } else {
            // The input callback does nothing; the entered text is read only when OK is pressed.
            // Typing is forced to capitals with suggestions off.
            new MaterialDialog.Builder(this)
                    .title(R.string.refer_friend_title)
                    .content(R.string.refer_friend_manual_content)
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                    .input(getString(R.string.refer_friend_card_number), "", new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                        }
                    })
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // The text is read at the moment OK is pressed and goes through the
                            // same parsing as a scanned code.
                            EditText input = dialog.getInputEditText();
                            assert input != null;
                            referFriend(input.getText().toString(), businessUri);
                        }
                    })
                    .show();
        }
    }

    /**
     * The user is the referer, with their referral code for this business; the friend is named by
     * their Zippy QR code, the way linking a card names its owner.
     */
    private void referFriend(String rawCode, String businessUri) {
        // A code that doesn't parse stops here with a toast and no request. Because this check
        // comes before the network check, an offline user with a bad code sees the invalid
        // message.
        ZippyQRCode friendCode = ZippyQRCode.createFromZippyQRCodeUrl(rawCode);
        if (friendCode == null) {
            Toast.makeText(this, R.string.refer_friend_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        if (!Utils.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        // Progress stays visible and the button stays disabled until either callback restores
        // both.
        mProgressView.setVisibility(View.VISIBLE);
        mReferButton.setEnabled(false);
        // The referrer is this user's resource path and the friend is the resolve path built from
        // the parsed slug. The user's referral code for this business and the echoed business URI
        // complete the request.
        ZippyApi.getInstance().referUser("</users/" + User.readID(this) + ">",
                "</qrcodes/" + friendCode.slug + "/resolve/user>",
                User.readBusinessReferral(this, mBusinessID),
                businessUri,
                new Callback<Response>() {
                    @Override
                    public void success(Response ignore, Response response) {
                        // A successful referral is tracked under the Referral category, labelled
                        // with the business id.
                        ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Referral")
                                .setAction("Referred")
                                .setLabel(String.valueOf(mBusinessID))
                                .build());
                        mProgressView.setVisibility(View.GONE);
                        mReferButton.setEnabled(true);
                        Toast.makeText(BusinessDetailActivity.this, R.string.refer_friend_done, Toast.LENGTH_LONG).show();
                        // Asks the app to update the user details once the referral has been
                        // recorded.
                        ZippyApp.updateUserDetails();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(error);
                        // A failure is sent as a non-fatal exception with a description built from
                        // the error. The toast shows the user-facing description of the same
                        // error.
                        ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
                                .setDescription(RetrofitUtils.getErrorDescription("Error referring friend.", error))
                                .setFatal(false)
                                .build());
                        mProgressView.setVisibility(View.GONE);
                        mReferButton.setEnabled(true);
                        Toast.makeText(BusinessDetailActivity.this,
                                getString(R.string.refer_friend_failed, RetrofitUtils.getUserErrorDescription(error)),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }
}
