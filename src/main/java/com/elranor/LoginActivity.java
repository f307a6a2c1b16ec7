/*
 * Checks the email and password fields, calls ZippyApi.login and, on success, hands the user to
 * LandingActivity as JSON; on failure it shows an error under the form. A second path asks for an
 * email in a dialog and requests a password reset. While a login request runs the form is swapped
 * for a progress view, and the failure callback swaps it back.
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
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.ZippyApi;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Email and password login, opened from the landing and signup screens. On success it goes back to
 * LandingActivity (clearing what is above it) with the user as JSON in EXTRA_USER, and Landing runs
 * the same loginSuccess route as for a Facebook login.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Package-private key that LandingActivity reads to rebuild the User from JSON.
     */
    static final String EXTRA_USER = "login_user";

    private EditText mEmail;
    private EditText mPassword;
    private TextView mErrorMsg;
    private View mFormView;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.account_login_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        mErrorMsg = findViewById(R.id.error_message);
        mFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askResetPassword();
            }
        });
    }

    private void attemptLogin() {
        mErrorMsg.setVisibility(View.GONE);
        final String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();

        if (TextUtils.isEmpty(email)) {
            mEmail.setError(getString(R.string.error_email_required));
            mEmail.requestFocus();
        } else if (!Utils.isEmailValid(email)) {
            mEmail.setError(getString(R.string.error_invalid_email));
            mEmail.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            mPassword.setError(getString(R.string.account_password_required));
            mPassword.requestFocus();
        } else if (!Utils.isNetworkConnected(this)) {
            Utils.hideKeyboard(getCurrentFocus());
            Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
        } else {
            Utils.hideKeyboard(getCurrentFocus());
            // Hiding the form keeps the login button from being tapped again while the request
            // runs.
            showProgress(true);
            ZippyApi.getInstance().login(email, password, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    // Records a successful email login as an analytics event before leaving the
                    // screen.
                    ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Account")
                            .setAction("Login")
                            .setLabel("Email")
                            .build());

                    // CLEAR_TOP with SINGLE_TOP closes the screens above an existing
                    // LandingActivity and delivers this intent to that instance instead of
                    // creating a new one.
                    Intent intent = new Intent(LoginActivity.this, LandingActivity.class);
                    // The user travels as a Gson JSON string, so LandingActivity must parse it
                    // back with Gson.
                    intent.putExtra(EXTRA_USER, new Gson().toJson(user));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    // Finishing here also closes this screen when LandingActivity was not in the
                    // task.
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    // Failures are sent to analytics as non-fatal exceptions, with a description
                    // built from the Retrofit error.
                    ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
                            .setDescription(RetrofitUtils.getErrorDescription("Email login failed.", error))
                            .setFatal(false)
                            .build());

                    // The form comes back so the user can correct the input and try again.
                    showProgress(false);
                    // A 400 from the token request means a wrong email or password.
                    if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
                        mErrorMsg.setText(R.string.error_invalid_email_password);
                    } else {
                        // Network failures have no response, so they land here with a generic,
                        // user-readable description.
                        mErrorMsg.setText(RetrofitUtils.getUserErrorDescription(error));
                    }
                    mErrorMsg.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Asks for the account email (prefilled from the form) and triggers the reset email.
     */
    private void askResetPassword() {
        // The dialog's input starts with whatever email is typed in the form; the OK button passes
        // the trimmed text to resetPassword.
        new MaterialDialog.Builder(this)
                .title(R.string.account_reset_title)
                .content(R.string.account_reset_content)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .input(getString(R.string.account_email), mEmail.getText().toString().trim(), new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        resetPassword(input.toString().trim());
                    }
                })
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .show();
    }

    private void resetPassword(final String email) {
        // The success body is ignored; only the outcome matters, and the toast repeats the address
        // the email was sent to.
        ZippyApi.getInstance().getApiService().userResetPassword(email, new Callback<Response>() {
            @Override
            public void success(Response ignore, Response response) {
                Toast.makeText(LoginActivity.this, getString(R.string.account_reset_sent, email), Toast.LENGTH_LONG).show();
            }

            @Override
            public void failure(RetrofitError error) {
                // The error goes to ZippyApp.sendAPIError before the user sees its readable form
                // in a long toast.
                ZippyApp.sendAPIError(error, null);
                Toast.makeText(LoginActivity.this, getString(R.string.account_reset_failed,
                        RetrofitUtils.getUserErrorDescription(error)), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Exactly one of the progress view and the form is visible at a time.
     */
    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The keyboard is hidden first so it does not stay over the previous screen after
            // finish.
            Utils.hideKeyboard(getCurrentFocus());
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
