/*
 * Two separate server calls sit behind two buttons: one saves a phone number and one submits the
 * SMS code. Both share setBusy for the progress and button state. Both share showError for
 * failures, which keeps the typed text so the user can retry. The code does not enforce any order
 * between them, so verify can be pressed straight away when a code has already arrived.
 */
package com.elranor;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.UserUpdateBody;
import com.elranor.zippyapi.ZippyApi;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Verifies the mobile number with the code the server sends by SMS when phone_primary changes.
 * With the extra "hasCode" (from AccountEditActivity, which has just saved the number) only the
 * code is asked for, unless no number is stored; otherwise the number can be entered and sent
 * first. On success the user is pinged again, so the stored verified flags gain
 * User.VERIFIED_PHONE, and RESULT_OK is returned.
 */
public class MobileVerify extends BaseActivity {

    private EditText mPhone;
    private EditText mCode;
    private TextView mErrorMsg;
    private View mProgressView;
    /**
     * setBusy disables the send and verify buttons together, so only one request is pending at a
     * time.
     */
    private View mSendButton;
    private View mVerifyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verify);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.account_verify_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPhone = findViewById(R.id.phone);
        mCode = findViewById(R.id.code);
        mErrorMsg = findViewById(R.id.error_message);
        mProgressView = findViewById(R.id.progress);
        mSendButton = findViewById(R.id.send_code_button);
        mVerifyButton = findViewById(R.id.verify_button);

        // Prefilled from the stored profile. It may be empty, and the visibility check below
        // relies on that.
        mPhone.setText(User.readPhoneNumber(this));
        // Defaults to false, so without the extra the number field is always shown.
        boolean hasCode = getIntent().getBooleanExtra("hasCode", false);
        // Without a stored number no code was sent, so the number is asked for even then.
        findViewById(R.id.phone_container).setVisibility(hasCode && mPhone.length() > 0 ? View.GONE : View.VISIBLE);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        mVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });
    }

    /**
     * Saves the number on the account; the server answers a new number with an SMS code.
     */
    private void sendCode() {
        mErrorMsg.setVisibility(View.GONE);
        // The number is trimmed, so one made only of spaces counts as empty and is rejected before
        // any request.
        final String phone = mPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            mPhone.setError(getString(R.string.account_field_required));
            mPhone.requestFocus();
            return;
        }

        // Only phonePrimary is filled in on the body.
        UserUpdateBody body = new UserUpdateBody();
        body.phonePrimary = phone;
        setBusy(true);
        // The update is addressed by the stored user ID.
        ZippyApi.getInstance().getApiService().updateUser(User.readID(this), body, new Callback<Response>() {
            @Override
            public void success(Response ignore, Response response) {
                setBusy(false);
                // The stored profile is read, its number replaced and the profile written back, so
                // the local copy matches what the server accepted.
                User user = new User();
                user.readUserProfile(MobileVerify.this);
                user.phonePrimary = phone;
                user.saveUserProfile(MobileVerify.this);

                Toast.makeText(MobileVerify.this, R.string.account_code_sent, Toast.LENGTH_LONG).show();
                // Focus moves to the code field, since typing the SMS code is the next step.
                mCode.requestFocus();
            }

            @Override
            public void failure(RetrofitError error) {
                showError(error);
            }
        });
    }

    private void verify() {
        mErrorMsg.setVisibility(View.GONE);
        // Trimmed before the empty check, the same way sendCode treats the number.
        String code = mCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            mCode.setError(getString(R.string.account_field_required));
            mCode.requestFocus();
            return;
        }

        Utils.hideKeyboard(getCurrentFocus());
        setBusy(true);
        // Only the code is sent, with no phone number or user ID.
        ZippyApi.getInstance().getApiService().verifyPhone(code, new Callback<Response>() {
            @Override
            public void success(Response ignore, Response response) {
                ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Account").setAction("Update").setLabel("Phone Verified").build());

                Toast.makeText(MobileVerify.this, R.string.account_phone_verified, Toast.LENGTH_SHORT).show();
                ZippyApp.updateUserDetails();
                // RESULT_OK tells the caller the number is verified. Leaving by back or Up returns
                // RESULT_CANCELED instead.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                showError(error);
            }
        });
    }

    /**
     * Shared failure path for both requests. It re-enables the buttons and shows the server's
     * user-facing message under the form.
     */
    private void showError(RetrofitError error) {
        ZippyApp.sendAPIError(error, null);
        setBusy(false);
        mErrorMsg.setText(RetrofitUtils.getUserErrorDescription(error));
        mErrorMsg.setVisibility(View.VISIBLE);
    }

    private void setBusy(boolean busy) {
        mProgressView.setVisibility(busy ? View.VISIBLE : View.GONE);
        mSendButton.setEnabled(!busy);
        mVerifyButton.setEnabled(!busy);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts as back, so no result is set.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
