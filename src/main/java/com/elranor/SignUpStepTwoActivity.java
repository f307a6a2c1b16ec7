/*
 * Shows a form filled from the stored profile and checks that every required field has text. It
 * then copies the trimmed values into the held User and sends those five fields as an update. On
 * success it saves the profile and moves on to step three or Main, depending on the stored date of
 * birth. A failure re-enables the button and shows the error text. The single User read in
 * onCreate is shared by the form, the request and the save.
 */
package com.elranor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.UserUpdateBody;
import com.elranor.zippyapi.ZippyApi;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Second signup step: name, gender, postcode and suburb, all required because LandingActivity sends
 * a user back here while any of them is empty. Then step three if the date of birth is missing,
 * else the main screen.
 */
public class SignUpStepTwoActivity extends BaseActivity {

    private EditText mFirstName;
    private EditText mLastName;
    private MaterialBetterSpinner mGender;
    private EditText mPostCode;
    private EditText mSuburb;
    private TextView mErrorMsg;
    private View mProgressView;
    private View mNextButton;

    /**
     * Read once in onCreate and kept for the life of the screen. save() writes the form into it
     * before the request. After a failure those values stay only in memory until the next attempt
     * overwrites them.
     */
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.account_about_you_title);

        mFirstName = findViewById(R.id.firstname);
        mLastName = findViewById(R.id.lastname);
        mGender = findViewById(R.id.gender);
        mPostCode = findViewById(R.id.post_code);
        mSuburb = findViewById(R.id.suburb);
        mErrorMsg = findViewById(R.id.error_message);
        mProgressView = findViewById(R.id.progress);
        mNextButton = findViewById(R.id.next_button);

        // Whatever the account already has (e.g. the name from Facebook) is filled in.
        mUser = new User();
        // Any field missing from the stored profile leaves its box as setText sets it.
        mUser.readUserProfile(this);
        mFirstName.setText(mUser.firstName);
        mLastName.setText(mUser.lastName);
        mPostCode.setText(mUser.postcode);
        mSuburb.setText(mUser.suburb);
        mGender.setAdapter(ArrayAdapter.createFromResource(this, R.array.gender,
                android.R.layout.simple_spinner_dropdown_item));
        // Matched ignoring case, as AccountEditActivity does.
        for (String item : getResources().getStringArray(R.array.gender)) {
            // Gender is stored lowercased (see save), so a stored "female" would match a list item
            // "Female". A null stored gender matches nothing, and the field stays blank.
            if (item.equalsIgnoreCase(mUser.gender)) {
                mGender.setText(item);
                break;
            }
        }

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        mErrorMsg.setVisibility(View.GONE);
        // The order of this array decides which empty field gets the error and the focus. Only the
        // first empty one is flagged per tap.
        EditText[] required = {mFirstName, mLastName, mGender, mPostCode, mSuburb};
        for (EditText field : required) {
            // Trimming makes a field of only spaces count as empty.
            if (TextUtils.isEmpty(field.getText().toString().trim())) {
                // The two name fields get their own messages, and every other field gets the
                // generic required text.
                field.setError(getString(field == mFirstName ? R.string.error_invalid_first_name
                        : field == mLastName ? R.string.error_invalid_last_name : R.string.account_field_required));
                field.requestFocus();
                return;
            }
        }
        // The network check runs only after the form is valid. Without a connection nothing is
        // changed or sent.
        if (!Utils.isNetworkConnected(this)) {
            // hideKeyboard accepts a null focused view, so this holds when nothing has focus.
            Utils.hideKeyboard(getCurrentFocus());
            Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_LONG).show();
            return;
        }

        mUser.setFirstName(mFirstName.getText().toString().trim());
        mUser.setLastName(mLastName.getText().toString().trim());
        // Gender is lowercased before it is stored and sent, which is why onCreate matches it
        // ignoring case.
        mUser.gender = mGender.getText().toString().trim().toLowerCase();
        mUser.postcode = mPostCode.getText().toString().trim();
        mUser.suburb = mSuburb.getText().toString().trim();

        // Only these five fields go to the server, and the stored date of birth is not part of
        // this request.
        UserUpdateBody body = new UserUpdateBody();
        body.firstName = mUser.firstName;
        body.lastName = mUser.lastName;
        body.gender = mUser.gender;
        body.postcode = mUser.postcode;
        body.suburb = mUser.suburb;

        // The keyboard is hidden before the busy state so the progress view is not covered.
        Utils.hideKeyboard(getCurrentFocus());
        setBusy(true);
        // The user id comes from the profile read in onCreate.
        ZippyApi.getInstance().getApiService().updateUser(mUser.id, body, new retrofit.Callback<Response>() {
            @Override
            public void success(Response ignore, Response response) {
                ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Account").setAction("Update").setLabel("Sign Up Step Two").build());

                // The profile is saved before the next screen is chosen, so the following screen
                // reads the new values.
                mUser.saveUserProfile(SignUpStepTwoActivity.this);
                // Same rule as LandingActivity: without a date of birth the third step follows.
                Class<?> next = TextUtils.isEmpty(mUser.dob) ? SignUpStepThreeActivity.class : MainActivity.class;
                // Landing underneath (signup started for result) opens Main in its signupFinished.
                if (next != MainActivity.class || isTaskRoot()) {
                    // Traced: with dob empty, step three always starts. With dob set and this
                    // screen as task root, Main starts. With dob set and another screen below,
                    // nothing starts and finish() returns to it.
                    startActivity(new Intent(SignUpStepTwoActivity.this, next));
                }
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                ZippyApp.sendAPIError(error, null);
                ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription(RetrofitUtils.getErrorDescription("Sign up step two update failed.", error))
                        .setFatal(false)
                        .build());

                // Re-enabling the button lets the user correct the form or retry.
                setBusy(false);
                mErrorMsg.setText(getString(R.string.account_save_failed, RetrofitUtils.getUserErrorDescription(error)));
                mErrorMsg.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setBusy(boolean busy) {
        mProgressView.setVisibility(busy ? View.VISIBLE : View.GONE);
        mNextButton.setEnabled(!busy);
    }
}
