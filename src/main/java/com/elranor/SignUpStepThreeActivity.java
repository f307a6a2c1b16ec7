/*
 * Collects the date of birth and the over-18 tick and sends only those two fields as an update for
 * the stored profile's user id. While the request runs, the finish button is disabled. On success
 * the stored profile is rewritten with the new values and the screen closes. On failure the button
 * is enabled again and the error text explains why.
 */
package com.elranor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.UserUpdateBody;
import com.elranor.zippyapi.ZippyApi;

import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Third signup step: date of birth (sent as yyyy-MM-dd) and the over-18 tick ("1" or "0"), then
 * the main screen.
 */
public class SignUpStepThreeActivity extends BaseActivity {

    private DatePicker mDob;
    private CheckBox mOver18;
    private TextView mErrorMsg;
    private View mProgressView;
    private View mFinishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_3);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.account_birthday_title);

        mDob = findViewById(R.id.dob);
        // Capping the picker at the current time keeps a future date of birth from being picked.
        mDob.setMaxDate(System.currentTimeMillis());
        mOver18 = findViewById(R.id.over_18);
        mErrorMsg = findViewById(R.id.error_message);
        mProgressView = findViewById(R.id.progress);
        mFinishButton = findViewById(R.id.finish_button);

        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * A fresh User is read from the stored profile on each attempt, so values from a failed
     * attempt never linger.
     */
    private void save() {
        mErrorMsg.setVisibility(View.GONE);
        if (!Utils.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_LONG).show();
            return;
        }

        final User user = new User();
        // The profile is read first so that saveUserProfile on success writes back every stored
        // field, with only dob and over_18 replaced; the id used in the request URL also comes
        // from here.
        user.readUserProfile(this);
        // DatePicker months count from zero, hence the +1: year 1990, month index 0, day 5 gives
        // "1990-01-05". Locale.US keeps the digits ASCII whatever the device language.
        user.dob = String.format(Locale.US, "%04d-%02d-%02d", mDob.getYear(), mDob.getMonth() + 1, mDob.getDayOfMonth());
        user.over_18 = mOver18.isChecked() ? "1" : "0";

        // The body carries just these two fields, so the other account fields are left out of the
        // request.
        UserUpdateBody body = new UserUpdateBody();
        body.dob = user.dob;
        body.over_18 = user.over_18;

        // The finish button is disabled until the callback runs, so a second tap cannot send a
        // second request.
        setBusy(true);
        ZippyApi.getInstance().getApiService().updateUser(user.id, body, new retrofit.Callback<Response>() {
            @Override
            public void success(Response ignore, Response response) {
                ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Account").setAction("Update").setLabel("Sign Up Step Three").build());

                // The local profile is saved only after the server accepted the update.
                user.saveUserProfile(SignUpStepThreeActivity.this);
                // Landing underneath (signup started for result) opens Main in its signupFinished.
                if (isTaskRoot()) {
                    // When this screen is the only one in its task, nothing below it would open
                    // Main, so it is started here before finishing.
                    startActivity(new Intent(SignUpStepThreeActivity.this, MainActivity.class));
                }
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                ZippyApp.sendAPIError(error, null);
                ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription(RetrofitUtils.getErrorDescription("Sign up step three update failed.", error))
                        .setFatal(false)
                        .build());

                // The stored profile is left untouched, and the re-enabled button lets the user
                // try again.
                setBusy(false);
                mErrorMsg.setText(getString(R.string.account_save_failed, RetrofitUtils.getUserErrorDescription(error)));
                mErrorMsg.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setBusy(boolean busy) {
        mProgressView.setVisibility(busy ? View.VISIBLE : View.GONE);
        mFinishButton.setEnabled(!busy);
    }
}
