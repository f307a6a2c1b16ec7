/*
 * Lets the user edit their stored profile, check it, and send changed fields to the server.
 * onCreate loads the stored profile into mUser and fills the form from it. On OK,
 * validateAccountDetails must pass before saveAccountDetails compares each form field with mUser,
 * copies any differences into it, and sends them with updateUser. The profile is written to
 * storage only after the server accepts the update. The activity is registered on the EventBus
 * from onCreate to onDestroy, and its onEvent handler decides whether to close the screen or open
 * phone verification.
 */
package com.elranor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.UserUpdateBody;
import com.elranor.zippyapi.ZippyApi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountEditActivity extends BaseActivity {
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mPhoneNumber;
    private AutoCompleteTextView mEmail;
    private EditText mPostCode;
    private MaterialBetterSpinner mGender;

    private TextView mErrorMsg;
    private View mProgressView;

    /**
     * Holds the profile read from storage; saveAccountDetails writes the edited values into it and
     * compares the form against it.
     */
    private User mUser;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_account);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set up the main form.
        mFirstName       = findViewById(R.id.firstname);
        mLastName        = findViewById(R.id.lastname);
        mEmail           = findViewById(R.id.email);
        mPostCode        = findViewById(R.id.post_code);
        mGender          = findViewById(R.id.gender);
        mPhoneNumber     = findViewById(R.id.primaryPhoneEdit);
        mProgressView    = findViewById(R.id.progress);

        populateEmailAutoComplete();

        // Edit the stored details
        mUser = new User();
        mUser.readUserProfile(this);
        mFirstName.setText(mUser.getFirstName());
        mLastName.setText(mUser.getLastName());
        mEmail.setText(mUser.email);
        mPostCode.setText(mUser.postcode);
        mPhoneNumber.setText(mUser.phonePrimary);
        ArrayAdapter<CharSequence> genderArrayAdapter = ArrayAdapter.createFromResource(this,
                R.array.gender,
                android.R.layout.simple_spinner_dropdown_item);
        mGender.setAdapter(genderArrayAdapter);
        String[] genderArray = getResources().getStringArray(R.array.gender);
        // The gender match ignores case, but the spinner shows the resource entry's own spelling;
        // if no entry matches, the spinner text stays empty.
        String gender = mUser.gender.toLowerCase();
        for (String aGenderArray : genderArray) {
            if (aGenderArray.toLowerCase().contentEquals(gender)) {
                mGender.setText(aGenderArray);
                break;
            }
        }

        mErrorMsg = findViewById(R.id.error_message);
        mErrorMsg.setVisibility(View.GONE);

        // Pairs with the unregister call in onDestroy, so onEvent only receives EventSyncEnd while
        // this activity exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_account_menu, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean handled = true;
        switch (mi.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_item_ok:
                // The save step runs only when every check passes; a failed check leaves the
                // screen open with its field errors.
                if (validateAccountDetails()) {
                    saveAccountDetails();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(mi);
                break;
        }
        return handled;
    }

    private boolean validateAccountDetails() {
        boolean success = true;

        // Each failed check below replaces focusView, so focus goes to the last failing field in
        // the order email, first name, last name. For example, an invalid email and an empty last
        // name mark both fields but focus the last name.
        View focusView = mFirstName;
        // The values are trimmed, so a field holding only spaces counts as empty.
        String firstName = mFirstName.getText().toString().trim();
        String lastName = mLastName.getText().toString().trim();
        String email = mEmail.getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            mEmail.setError(getString(R.string.error_email_required));
            focusView = mEmail;
            success = false;
        } else if (!Utils.isEmailValid(email)) {
            mEmail.setError(getString(R.string.error_invalid_email));
            focusView = mEmail;
            success = false;
        }
        if (TextUtils.isEmpty(firstName)) {
            mFirstName.setError(getString(R.string.error_invalid_first_name));
            focusView = mFirstName;
            success = false;
        }
        if (TextUtils.isEmpty(lastName)) {
            mLastName.setError(getString(R.string.error_invalid_last_name));
            focusView = mLastName;
            success = false;
        }

        if (!success) {
            focusView.requestFocus();
        }

        return success;
    }

    private void saveAccountDetails() {
        // This flag is set by any field that differs from mUser; it decides between sending an
        // update and just closing.
        boolean fChanges = false;

        String firstName = mFirstName.getText().toString().trim();
        String lastName = mLastName.getText().toString().trim();
        String email = mEmail.getText().toString().trim();
        String postcode = mPostCode.getText().toString().trim();
        // Gender is lowercased before it is compared and stored, so the saved value is the
        // lowercase form of the spinner text.
        String gender = mGender.getText().toString().trim().toLowerCase();
        String primaryPhone = mPhoneNumber.getText().toString().trim();

        // TextUtils.equals treats two nulls as equal. Each field that differs is written into
        // mUser at once, before any network call.
        if (!TextUtils.equals(firstName, mUser.getFirstName())) {
            mUser.setFirstName(firstName);
            fChanges = true;
        }
        if (!TextUtils.equals(lastName, mUser.getLastName())) {
            mUser.setLastName(lastName);
            fChanges = true;
        }
        if (!TextUtils.equals(email, mUser.email)) {
            mUser.email = email;
            fChanges = true;
        }
        if (!TextUtils.equals(postcode, mUser.postcode)) {
            mUser.postcode = postcode;
            fChanges = true;
        }
        // Both sides are lowercased, so a difference only in case does not count as a change.
        if (!TextUtils.equals(gender, mUser.gender.toLowerCase())) {
            mUser.gender = gender;
            fChanges = true;
        }
        if (!TextUtils.equals(primaryPhone, mUser.phonePrimary)) {
            mUser.phonePrimary = primaryPhone;
            fChanges = true;
        }

        /*
        * If changes have been made, we need to send the data back to server for update
        */
        if (fChanges) {
            // mUser already holds the edits here, but saveUserProfile runs only after the server
            // accepts them; when the save fails, mUser is read back from storage, so pressing OK
            // again still finds the edits.
            if (!Utils.isNetworkConnected(this)) {
                // With no connection, no request is sent and the screen stays open with the user's
                // text still in the form.
                mUser.readUserProfile(this);
                Utils.hideKeyboard(getCurrentFocus());
                Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_LONG).show();
            } else {
                // This disables every field and shows the progress view until the request ends.
                // Only the failure path turns them back on; success leaves the form disabled and
                // does not call finish.
                setStateEnabled(false);
                mErrorMsg.setVisibility(View.GONE);

                // The request body is filled from mUser's fields, so it carries the merged values,
                // changed and unchanged alike.
                UserUpdateBody userObject = new UserUpdateBody();
                userObject.firstName = mUser.firstName;
                userObject.lastName = mUser.lastName;
                userObject.email = mUser.email;
                userObject.postcode = mUser.postcode;
                userObject.gender = mUser.gender;
                userObject.phonePrimary = mUser.phonePrimary;

                ZippyApi.getInstance().getApiService().updateUser(mUser.id, userObject,
                        new retrofit.Callback<Response>() {
                            @Override
                            public void success(Response ignore, Response response) {
                                // Tracker Hit
                                ZippyApp.getTracker().send(
                                        new HitBuilders.EventBuilder()
                                                .setCategory("Account").setAction("Update")
                                                .setLabel("User Profile")
                                                .build()
                                );

                                // The profile reaches storage only here, after the server has
                                // accepted the update.
                                mUser.saveUserProfile(AccountEditActivity.this);
                                ZippyApp.updateUserDetails();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                ZippyApp.sendAPIError(error, null);
                                mUser.readUserProfile(AccountEditActivity.this);

                                ZippyApp.getTracker().send(
                                        new HitBuilders.ExceptionBuilder()
                                                .setDescription(RetrofitUtils.getErrorDescription("User Profile Update failed.", error))
                                                .setFatal(false)
                                                .build()
                                );

                                setStateEnabled(true);
                                // A 409 response is shown as an error on the email field. Any
                                // other failure, including one with no response at all, shows the
                                // general message instead.
                                if ((error.getResponse() != null) && (error.getResponse().getStatus() == 409)) {
                                    mEmail.setError("Email address is invalid or already taken.");
                                    mEmail.requestFocus();
                                } else {
                                    mErrorMsg.setText("Could not save changes. "+
                                            RetrofitUtils.getUserErrorDescription(error));
                                    mErrorMsg.setVisibility(View.VISIBLE);
                                }
                            }
                        });
            }
        } else {
            // When nothing changed, the screen closes without a request and without setting a
            // result.
            finish();
        }
    }

    public void onEvent(ZippyApp.EventSyncEnd event) {
        // Check if the phone number is verified
        if ((User.readVerified(getApplicationContext()) & User.VERIFIED_PHONE) == User.VERIFIED_PHONE) {
            finish();
        } else {
            Intent intent = new Intent(this, MobileVerify.class);
            // MobileVerify is started with hasCode set to true; this activity stays open
            // underneath it.
            intent.putExtra("hasCode", true);
            startActivity(intent);
        }
    }

    private void setStateEnabled(boolean enabled) {
        // The progress view is shown exactly while the fields are disabled.
        mProgressView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        mFirstName.setEnabled(enabled);
        mLastName.setEnabled(enabled);
        mEmail.setEnabled(enabled);
        mPostCode.setEnabled(enabled);
        mGender.setEnabled(enabled);
        mPhoneNumber.setEnabled(enabled);
    }

    private void populateEmailAutoComplete() {
        Set<String> emailSet = new HashSet<>();
        // Only account names that pass the email check are offered. The HashSet drops a name that
        // appears under more than one account type.
        Account[] mAccounts = AccountManager.get(this).getAccounts();
        for (Account account : mAccounts) {
            if (Utils.isEmailValid(account.name)) {
                emailSet.add(account.name);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(emailSet));
        mEmail.setAdapter(adapter);
        // A threshold of 1 shows suggestions after the first character is typed.
        mEmail.setThreshold(1);
    }
}
