/*
 * Lets a user create an account either with an email and password or through a Facebook login,
 * then sends them on to a second signup step. The email route runs through attemptSignup, which
 * checks the form and posts a signup body. The Facebook route runs through loginWithFacebook and
 * loginSuccess, which saves the user and fetches the user's businesses. Both routes end in
 * loginFinished, which may start a background task that copies cards from an older local database
 * to the server, then opens the next step and closes with RESULT_OK. showProgress swaps the form
 * for a spinner around each request, and only the email route checks the privacy checkbox flag.
 */
package com.elranor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.elranor.LegacyCards.LegacyCard;
import com.elranor.LegacyCards.LegacyCardDB;
import com.elranor.model.LoyaltyCard;
import com.elranor.storesDB.Store;
import com.elranor.storesDB.StoresDB;
import com.elranor.zippyapi.Business;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.UserAddBody;
import com.elranor.zippyapi.ZippyApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignupActivity extends BaseActivity {

	/**
	 * Public request code with the value 1, exposed so that another activity starting this screen
	 * can tell its result apart from other requests.
	 */
	public final static int SIGNUP_ACTIVITY_REQUEST_CODE = 1;
	/**
	 * Compared against the trimmed password, so padding spaces do not count toward the minimum.
	 */
	private final static int MIN_PASSWORD_LEN = 4;
	/**
	 * Sent as the origin field of every email signup body.
	 */
	private final static String SIGNUP_ORIGIN = "Android Consumer App";
	
	// UI references.
	private AutoCompleteTextView mEmail;
	/**
	 * Password field; pressing the keyboard's login or enter action in it submits the form.
	 */
	private EditText mPassword;
	/**
	 * Shared error line for both routes: hidden at the start of each attempt and shown by
	 * loginFail or by a signup failure that is not a 409.
	 */
	private TextView mErrorMsg;
	/**
	 * Spinner container; showProgress always sets it opposite to mSignupView and mTermsView.
	 */
	private View mProgressView;
	private View mSignupView;
	private View mTermsView;
	private View mProgressBar;
	
	/**
	 * Created in onCreate before the login button registers its callback; onActivityResult needs
	 * it to exist so the Facebook result reaches that callback.
	 */
	CallbackManager callbackManager;

	
	/**
	 * Starts false, so an email signup is refused until the checkbox image is tapped once; each
	 * tap flips it, so two taps leave it false again.
	 */
	private boolean privacy_collection_agreed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_1);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		assert getSupportActionBar() != null;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set up the login form.
		mEmail = findViewById(R.id.email);
		populateEmailAutoComplete();

		mPassword = findViewById(R.id.password);
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// R.id.login is the field's custom IME action and IME_NULL is a hardware enter
				// key; either one submits the form, and any other action is left to the system.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptSignup();
					return true;
				}
				return false;
			}
		});

		mErrorMsg = findViewById(R.id.error_message);
		mErrorMsg.setVisibility(View.GONE);

		View signUpButton = findViewById(R.id.signup_button);
		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptSignup();
			}
		});
		
		// Tapping the login prompt opens LoginActivity rather than a web page.
		setupTextLink((TextView) findViewById(R.id.login_prompt), LoginActivity.class);
		
		setupTermsLink((TextView) findViewById(R.id.terms_link), getResources().getString(R.string.terms_url), getResources().getString(R.string.terms_of_service));
		setupTermsLink((TextView) findViewById(R.id.privacy_link), getResources().getString(R.string.privacy_url), getResources().getString(R.string.privacy));
		// The privacy collection statement uses a fixed address and title, unlike the two links
		// above, which take both from string resources.
		setupTermsLink((TextView) findViewById(R.id.privacy_collection_link), "https://cdn.loyalty-app.example/docs/privacycollection/1/index.html", "Privacy Collection Statement");

		mSignupView = findViewById(R.id.signup_scrollview);
		mTermsView = findViewById(R.id.terms_container);
		mProgressView = findViewById(R.id.signup_progress_container);
		mProgressBar = findViewById(R.id.signup_progress);
				
		final ImageView termsImage = findViewById(R.id.terms_check);
		termsImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag and the checkbox image change together, so the image always shows the
				// current agreement state.
				privacy_collection_agreed = !privacy_collection_agreed;
				if (privacy_collection_agreed) {
					termsImage.setImageResource(R.drawable.preview_check_01);
				} else {
					termsImage.setImageResource(R.drawable.preview_check_lightgrey_01);
				}
			}
		});
		
		LoginButton loginButton = findViewById(R.id.facebook_login_button);
		// Email is requested on top of the public profile because onSuccess refuses to create an
		// account without it.
		loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
		
		// Callback registration
		callbackManager = CallbackManager.Factory.create();
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				
				// The user can decline the email permission in the Facebook dialog while the login
				// itself still succeeds; this branch catches that case.
				if (!loginResult.getRecentlyGrantedPermissions().contains("email")) {

					ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
							.setCategory("Account")
							.setAction("Login Attempt")
							.setLabel("No Facebook email permission")
							.build());
					
					// Logs out so that the next attempt asks for permissions again instead of
					// reusing the session that lacks email.
					LoginManager.getInstance().logOut();
					
					new MaterialDialog.Builder(SignupActivity.this)
					.title("Facebook")
					.content("To create an account Zippy needs your email address.")
					.negativeText(android.R.string.cancel)
					.positiveText(android.R.string.ok)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							super.onPositive(dialog);
							// Pressing OK requests the same two permissions again straight away;
							// Cancel just closes the dialog.
							LoginManager.getInstance().logInWithReadPermissions(SignupActivity.this, Arrays.asList("public_profile", "email"));
						}
					})
					.show();
				
				} else {
					
					// The user id and token are copied out here, so the logOut below does not
					// affect the request that uses them.
					String fbUserIdentifier = loginResult.getAccessToken().getUserId();
					String fbAuthToken = loginResult.getAccessToken().getToken();
		
					Log.i("Facebook Login. ID=" + fbUserIdentifier);
				
					Utils.hideKeyboard(getCurrentFocus());
					showProgress(true);
		
					ZippyApi.getInstance().loginWithFacebook(fbUserIdentifier, fbAuthToken, new Callback<User>() {
						
						@Override
						public void success(User user, retrofit.client.Response response) {
							ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
									.setCategory("Account")
									.setAction("Login")
									.setLabel("Facebook")
									.build());
							loginSuccess(user);
						}
		
						@Override
						public void failure(RetrofitError error) {
							ZippyApp.sendAPIError(error, null);
							loginFail(error);
							ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
									.setDescription(RetrofitUtils.getErrorDescription("Facebook login failed.", error))
									.setFatal(false)
									.build());
						}
					});
					
					// Runs as soon as the request is queued, not when it answers, so no Facebook
					// session is left open whatever the result.
					LoginManager.getInstance().logOut();
				}
			}

			@Override
			public void onCancel() {
			    Log.i(" Facebook login cancelled");
			}
		
			@Override
			public void onError(FacebookException error) {
			    Log.e(" Facebook login error.", error);
			    String errorMsg;
			    // The no-network message takes priority over Facebook's own text, e.g. offline you
			    // see the network string even if the error says CONNECTION_FAILURE.
			    if (!Utils.isNetworkConnected(SignupActivity.this)) {
			    	errorMsg = getString(R.string.no_network_connection);
			    } else {
				    errorMsg = error.getMessage();
				    if (TextUtils.isEmpty(errorMsg)) {
				    	errorMsg = "Error logging in with Facebook";
				    } else if (errorMsg.contains("CONNECTION_FAILURE")) {
				    	errorMsg = "Connection error";
				    }
			    }
			    Toast.makeText(SignupActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the Facebook login result to the button's callback, as LandingActivity does.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private void setupTextLink(TextView textToLink, final Class activityToLink) {
		// Underlines the prompt so it reads as a link; the click listener, not a URL span, does
		// the navigation.
		textToLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		textToLink.setMovementMethod(LinkMovementMethod.getInstance());
		textToLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        Intent intent = new Intent(SignupActivity.this, activityToLink);
		        startActivity(intent);
		        // Slides the new screen in from the right, the reverse of the transition used by
		        // back and up.
		        SignupActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}
	
	private void setupTermsLink(TextView textToLink, final String linkUrl, final String linkTitle) {
		textToLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		textToLink.setMovementMethod(LinkMovementMethod.getInstance());
		textToLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        Intent intent = new Intent(SignupActivity.this, WebViewActivity.class);
		        // WebViewActivity reads the page address and toolbar title from the "website" and
		        // "title" extras.
		        intent.putExtra("website", linkUrl);
		        intent.putExtra("title", linkTitle);
		        startActivity(intent);
			}
		});
	}	
	
	void loginFail(RetrofitError error) {
		error.printStackTrace();
		showProgress(false);

		// A 400 from the Facebook login is shown as an invalid email or password message; every
		// other failure, including one with no response, gets the generic user-facing text from
		// RetrofitUtils.
		if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
			mErrorMsg.setText(getString(R.string.error_invalid_email_password));
        } else {
			mErrorMsg.setText(RetrofitUtils.getUserErrorDescription(error));
        }
		mErrorMsg.setVisibility(View.VISIBLE);
		
		// Focus returns to the email field so the user can switch to the email form.
		mEmail.requestFocus();
	}
	
	void loginSuccess(User user) {
		Log.i(user.toString());
		user.save(ZippyApp.getAppContext());
        // The flag is set only for more than one QR code: with 2 codes card_linked becomes true,
        // and with 0 or 1 it is left as it was.
        if (user.qrCodes != null && user.qrCodes.size() > 1) {
            AppPrefs.getSharedPreferences().edit().putBoolean("card_linked", true).apply();
        }
		ZippyApp.updateUrbanAirshipIdentifier();
		ZippyApp.updateAnalyticsUserIndentifer();
		ZippyApp.updateLoyaltyCards(user);
		ZippyApp.resetRefreshTimer();
		
		// Load up the businesses using a separate API call.
		ArrayList<Integer> businessIDs = new ArrayList<Integer>();
		// Takes one id per points entry in order, without removing duplicates, so two entries for
		// business 7 send 7 twice.
		for (int i=0; i<user.points.size(); i++) {
			businessIDs.add(user.points.get(i).getBusinessID());
		}
		
		// A user with no points skips the network call and finishes at once.
		if (businessIDs.size() > 0) {

			ZippyApi.getInstance().getBusinesses(businessIDs, new Callback<List<Business>>() {

				@Override
				public void failure(RetrofitError error) {
					ZippyApp.sendAPIError(error, null);
					Log.e(error);
					ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
							.setDescription(RetrofitUtils.getErrorDescription("Failed to get business details while logging in.", error))
							.setFatal(false)
							.build());
					// Failure still calls loginFinished, so a missing business list never stops
					// the user from moving on.
					loginFinished();
				}

				@Override
				public void success(List<Business> businesses, Response arg1) {
					Business.save(ZippyApp.getAppContext(), businesses);
					loginFinished();
				}
			});
		} else {
			loginFinished();
		}		
	}

	void loginFinished() {
		// Start a background task to migrate any legacy cards into the new database.
		if (LegacyCardDB.exists()) {
			// Runs in the background while this activity opens the next step and finishes, so the
			// migration does not delay navigation.
			new MigrateLegacyCardsTask().execute();
		}

		startSignupSecondActivity();
	}
	
	private void startSignupSecondActivity() {
        Intent intent = new Intent(this, SignUpStepTwoActivity.class);
        startActivity(intent);
        // Email and Facebook signups alike end here; Landing's signupFinished then opens Main.
        setResult(RESULT_OK);
        finish();
	}
	
	private void populateEmailAutoComplete() {
		// A set keeps one entry per address when several device accounts share the same name.
		Set<String> emailSet = new HashSet<String>();
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts) {
		    if (Utils.isEmailValid(account.name)) {
		        emailSet.add(account.name);
		    }
		}
		ArrayAdapter<String> adapter =
	            new ArrayAdapter<String>(SignupActivity.this,
	                    android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(emailSet));
	    mEmail.setAdapter(adapter);
	    // Suggestions appear after a single typed character instead of the default two.
	    mEmail.setThreshold(1);
	}
	
	/**
	 * Attempts to sign up the account specified by the login form.
	 */
	private void attemptSignup() {
		// Reset errors.
		mErrorMsg.setVisibility(View.GONE);

		// Store values at the time of the login attempt.
		String email = mEmail.getText().toString().trim(); 
		// Trimmed before validation and sending, so "  ab  " becomes "ab", which has length 2 and
		// fails the minimum of 4.
		String password = mPassword.getText().toString().trim();

		boolean cancel = false;
		View focusView = null;
		boolean doErrorFocus = true;
		
		// Check for a valid password.
		if (!isPasswordValid(password)) {
			mPassword.setError(getString(R.string.error_invalid_password));
			focusView = mPassword;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			mEmail.setError(getString(R.string.error_email_required));
			focusView = mEmail;
			cancel = true;
		} else if (!Utils.isEmailValid(email)) {
			mEmail.setError(getString(R.string.error_invalid_email));
			focusView = mEmail;
			cancel = true;
		}

		if (!privacy_collection_agreed) {
			Toast.makeText(SignupActivity.this, "You must agree to the terms and conditions", Toast.LENGTH_SHORT).show();
			cancel = true;
			// Turning off error focus also covers the case where only the checkbox is missing and
			// focusView is still null; if a field is also wrong, no field is focused.
			doErrorFocus = false;
		}
		
		if (cancel) {
			// There was an error; don't attempt signup and focus the first form field with an error.
			if (doErrorFocus) {
				focusView.requestFocus();
			}
		} else if (!Utils.isNetworkConnected(this)) {
			Utils.hideKeyboard(getCurrentFocus());
			Toast.makeText(SignupActivity.this, "No network connection", Toast.LENGTH_SHORT).show();
		} else {
			// Show a progress spinner and send the signup request.
			Utils.hideKeyboard(getCurrentFocus());
			showProgress(true);
			
			UserAddBody user = new UserAddBody();
			user.email = email;
			user.password = password;
			user.origin = SIGNUP_ORIGIN;
			
			// Agreement versions stored in the preferences
			final UserAddBody.Agreements usrAgreements = user.new Agreements();
			// If no version has been stored yet, the default of 0 is sent for terms and privacy,
			// while privacy_collection is always sent as 1.
			usrAgreements.terms = AppPrefs.getSharedPreferences().getInt("terms_version", 0);
			usrAgreements.privacy = AppPrefs.getSharedPreferences().getInt("privacy_version", 0);
			usrAgreements.privacy_collection = 1;
			user.agreements = usrAgreements;

			ZippyApi.getInstance().signUp(user, new Callback<User>() {
				
				@Override
				public void success(User user, retrofit.client.Response response) {
					Log.i(user.toString());
					user.save(SignupActivity.this);
					ZippyApp.updateUrbanAirshipIdentifier();
					ZippyApp.updateAnalyticsUserIndentifer();
					showProgress(false);

					// Email signup skips loginSuccess, so no business list is fetched here;
					// loginFinished sets RESULT_OK again and closes the screen.
					setResult(RESULT_OK);
					loginFinished();
				}

				@Override
				public void failure(RetrofitError error) {
					ZippyApp.sendAPIError(error, null);
					Log.e(error);
					
					ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
							.setDescription(RetrofitUtils.getErrorDescription("Error creating account.", error))
							.setFatal(false)
							.build());
					
					showProgress(false);
					// A 409 is attached to the email field itself; any other failure uses the
					// shared error line.
					if (error.getResponse() != null && error.getResponse().getStatus() == 409) {
	
						mEmail.setError("Email address is invalid or already taken.");
						mEmail.requestFocus();

					} else {
						mErrorMsg.setText(RetrofitUtils.getUserErrorDescription(error));
						mErrorMsg.setVisibility(View.VISIBLE);
						mEmail.requestFocus();
					}
				}
			});
		}
	}

	private boolean isPasswordValid(String password) {
		// Uses the length only, so any four characters, for example "1111", pass.
		return password.length() >= MIN_PASSWORD_LEN;
	}

	@Override
	public void onBackPressed() {
        // Sets the result before super finishes the activity, so the caller receives
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
		super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow hides the keyboard and leaves with the same reverse slide as back,
			// without signing up.
			Utils.hideKeyboard(getCurrentFocus());
			finish();
	        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}	

	/**
	 * Shows the progress UI and hides the signup form.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		
		// From API 13 the views fade using the system's short animation time; older devices just
		// switch visibility.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {

			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			mSignupView.setVisibility(show ? View.GONE : View.VISIBLE);
			mSignupView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// The end listener sets the final visibility again, so each view settles in
					// the state that show asks for once its fade completes.
					mSignupView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			mTermsView.setVisibility(show ? View.GONE : View.VISIBLE);
			mTermsView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mTermsView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			// Without animation the spinner and the two form views are simply set to opposite
			// visibilities.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mSignupView.setVisibility(show ? View.GONE : View.VISIBLE);
			mTermsView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
	private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
		//Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(SignupActivity.this,
						android.R.layout.simple_dropdown_item_1line, emailAddressCollection);

		mEmail.setAdapter(adapter);
	}

	private static class MigrateLegacyCardsTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// The user id comes from the user saved by the login or signup that ran before this
			// task.
			int userID = User.readID(ZippyApp.getAppContext());
			LegacyCardDB legacyDB = new LegacyCardDB(ZippyApp.getAppContext());
			if (legacyDB != null) {
				List<LegacyCard> legacyCards = legacyDB.getAllCards();
				// Uploads not yet answered, plus one for this loop until it has sent them all.
				final AtomicInteger pending = new AtomicInteger(1);
				final AtomicBoolean failed = new AtomicBoolean();
				for (LegacyCard legacyCard : legacyCards) {
					// Cards missing a merchant name or number are not uploaded and are not counted
					// in pending.
					if (!TextUtils.isEmpty(legacyCard.merchantName) && !TextUtils.isEmpty(legacyCard.cardNumber)) {
						LoyaltyCard card = new LoyaltyCard();
						card.cardNumber = legacyCard.cardNumber;
						// A store that matches the merchant name supplies the name, colours, logo
						// and barcode settings, and the card is marked as not custom.
						Store store = StoresDB.getInstance(ZippyApp.getAppContext()).getFirstMatchingStore(legacyCard.merchantName);
						if (store != null) {
							card.storeName = store.name;
							card.homepage = store.homepage;
							card.barcodeFormat = store.barcodeFormat;
							card.isNumeric = store.isNumeric;
							card.backgroundColor = store.color;
							card.logoFilename = store.logoFilename;
							card.customCard = false;
							// The store's barcode format is kept only when the card number is
							// valid for it; otherwise the format is cleared, so that card is
							// stored without a barcode format.
							if (!TextUtils.isEmpty(card.barcodeFormat) && !Barcode.isBarcodeValid(card.cardNumber, card.barcodeFormat)) {
								card.barcodeFormat = "";
							}
							ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
									.setCategory("Legacy Card Migration")
									.setAction("Match")
					                .setLabel(legacyCard.merchantName)
					                .build());
						} else {
							// With no matching store the card becomes a custom card: the legacy
							// merchant name on a white background with the generic logo.
							card.storeName = legacyCard.merchantName;
							card.homepage = "";
							card.barcodeFormat = "";
							card.isNumeric = false;
							card.backgroundColor = Color.WHITE;
							card.logoFilename = "logoother.png";
							card.customCard = true;
							ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
									.setCategory("Legacy Card Migration")
									.setAction("No Match")
					                .setLabel(legacyCard.merchantName)
					                .build());
						}
						// Counted before the request starts, so a quick answer cannot bring
						// pending to 0 while the loop is still running. With two cards the count
						// goes 1, 2, 3; two successes and the final loop decrement then reach 0 in
						// any order.
						pending.incrementAndGet();
						ZippyApi.getInstance().addCard(userID, card, new Callback<LoyaltyCard>() {
							@Override
							public void failure(RetrofitError error) {
								// The flag is set before the decrement, so whichever decrement
								// reaches 0 already sees the failure and keeps the database.
								failed.set(true);
								pending.decrementAndGet();
								ZippyApp.sendAPIError(error, null);
								Log.e("Error saving legacy card. ", error);
								ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
										.setDescription(RetrofitUtils.getErrorDescription("Error saving legacy card.", error))
										.setFatal(false)
										.build());
							}

							@Override
							public void success(LoyaltyCard retrievedLoyaltyCard, Response response) {
								retrievedLoyaltyCard.dirty = false;
								retrievedLoyaltyCard.lastSynced = System.currentTimeMillis();
								LoyaltyCard.save(ZippyApp.getAppContext(), retrievedLoyaltyCard);
								// Each card is deleted from the legacy database as soon as its
								// upload succeeds, so a later run retries only the cards that did
								// not upload.
								legacyDB.deleteCard(legacyCard);
								if (pending.decrementAndGet() == 0 && !failed.get()) {
									legacyDB.deleteDB();
								}
							}
						});
					}
				}
				// The legacy database is deleted once every addCard request has been answered, unless
				// one failed: its card stays in it for the next login. Cards skipped by the
				// empty-field check are dropped with it.
				if (pending.decrementAndGet() == 0 && !failed.get()) {
					legacyDB.deleteDB();
				}
			}
			// Always returns true; nothing uses the result, since onPostExecute is empty.
			return true;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean success) {
		}

	}

}
