/*
 * Entry screen that signs a user in with Facebook or sends them to the email login or signup
 * screens, then routes the signed-in user onward. A Facebook login is completed by the SDK through
 * the callback manager fed from onActivityResult, then sent to the server. An email login comes
 * back through onNewIntent. Both paths meet in loginSuccess, which saves the user, fetches the
 * businesses behind their points and then calls loginFinished. loginFinished starts moving any
 * legacy cards to the server in the background and opens the signup step or main screen that the
 * saved profile calls for. showProgress swaps the landing views for a spinner while this runs.
 */
package com.elranor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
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
import com.google.gson.Gson;
import com.elranor.LegacyCards.LegacyCard;
import com.elranor.LegacyCards.LegacyCardDB;
import com.elranor.model.LoyaltyCard;
import com.elranor.storesDB.Store;
import com.elranor.storesDB.StoresDB;
import com.elranor.zippyapi.Business;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.ZippyApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LandingActivity extends BaseActivity {

    /**
     * Must get each onActivityResult call so the Facebook SDK can finish a login started by the
     * button.
     */
    CallbackManager mCallbackManager;
    private TextView mErrorMsg;
    private View mLandingLayoutView, mTermsView;
    private View mProgressView;
    private View mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
          
        mErrorMsg = findViewById(R.id.error_message);
        mErrorMsg.setVisibility(View.GONE);
        
        LoginButton facebookLoginButton = findViewById(R.id.facebook_login_button);  
        // user_birthday is asked for here, but the retry after a refused email asks only for
        // public_profile and email.
        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday"));
        mCallbackManager = CallbackManager.Factory.create();
        facebookLoginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				// Check the email permission was granted.
				Set<String> permissions = loginResult.getRecentlyGrantedPermissions();
				boolean emailPermission = permissions.contains("email");
				
				// No account can be made without email, so Facebook is logged out to make the next
				// attempt prompt again, and OK in the dialog starts that attempt.
				if (!emailPermission) {
					ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
			    		.setCategory("Account")
			    		.setAction("Login Attempt")
			    		.setLabel("No Facebook email permission")
			    		.build());
					
					LoginManager.getInstance().logOut();
					
					new MaterialDialog.Builder(LandingActivity.this)
							.title("Facebook")
							.content("To create an account Zippy needs your email address.")
							.negativeText(android.R.string.cancel)
							.positiveText(android.R.string.ok)
							.callback(new MaterialDialog.ButtonCallback() {
								@Override
								public void onPositive(MaterialDialog dialog) {
									super.onPositive(dialog);
									
									LoginManager.getInstance()
										.logInWithReadPermissions(
												LandingActivity.this, 
												Arrays.asList("public_profile", "email"));
								}
							})
							.show();	
				} else {
					// Both values are copied into local strings before the asynchronous request
					// starts, so the logOut below does not affect it.
					String faceBookUserID = loginResult.getAccessToken().getUserId();
					String faceBookToken = loginResult.getAccessToken().getToken();
					
					Utils.hideKeyboard(getCurrentFocus());
					showProgress(true);
					
					ZippyApi.getInstance().loginWithFacebook(faceBookUserID, faceBookToken, new Callback<User>() {
			            @Override
			            public void success(User user, Response response) {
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
					
					// Logs out of Facebook right after sending, whatever the server answers; from
					// here on the saved app user carries the session.
					LoginManager.getInstance().logOut();
				}
			}

			@Override
			public void onCancel() {
				Log.i(" Facebook login cancelled");
			}

			@Override
			public void onError(FacebookException e) {
				Log.e(" Facebook login error.", e);

				String errorMsg;
				// No network gives the resource string; a message containing CONNECTION_FAILURE
				// becomes "Connection error"; an empty one becomes the generic text; any other is
				// shown as it is.
				if (!Utils.isNetworkConnected(LandingActivity.this)) {
					errorMsg = getString(R.string.no_network_connection);
				} else {
					errorMsg = e.getMessage();
					if (!TextUtils.isEmpty(errorMsg)) {
						if (errorMsg.contains("CONNECTION_FAILURE"))
							errorMsg = "Connection error";
					} else {
						errorMsg = "Error logging in with Facebook";
					}
				}
				
				Toast.makeText(LandingActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
            
        });
        
        setupTermsLink((TextView)findViewById(R.id.terms_link), getResources().getString(R.string.terms_url), getResources().getString(R.string.terms_of_service));
        setupTermsLink((TextView)findViewById(R.id.privacy_link), getResources().getString(R.string.privacy_url), getResources().getString(R.string.privacy));
        
        mLandingLayoutView = findViewById(R.id.scroll_view_container);
        mTermsView = findViewById(R.id.terms_container);
        mProgressView = findViewById(R.id.login_progress_container);
        mProgressBar = findViewById(R.id.login_progress);
    }
    
    /**
     * Underlines the text, and a tap opens the url and title in WebViewActivity under the extra
     * keys website and title.
     */
    private void setupTermsLink(TextView textToLink, final String linkUrl, final String linkTitle) {
		textToLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		textToLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		textToLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LandingActivity.this, WebViewActivity.class);
				intent.putExtra("website", linkUrl);
				intent.putExtra("title", linkTitle);
				startActivity(intent);
			}
		});
	}
    
    /**
     * Public with one View parameter, the shape a layout onClick handler needs; signup is started
     * for a result so onActivityResult can see it finish.
     */
    public void goToSignup(View v) {
    	Intent intent = new Intent(LandingActivity.this, SignupActivity.class);
		startActivityForResult(intent, SignupActivity.SIGNUP_ACTIVITY_REQUEST_CODE);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    /**
     * Started without a result; login comes back through onNewIntent with the user as an extra.
     */
    public void goToLogin(View v) {
    	Intent intent = new Intent(LandingActivity.this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if(mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // A RESULT_OK for the signup request ends signup.
        if (requestCode == SignupActivity.SIGNUP_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            // Signup goes straight to MainActivity without the profile routing a login gets.
            signupFinished();
        }
    }
    
    /**
     * LoginActivity comes back here (CLEAR_TOP) with the logged-in user, who then takes the same
     * route as a Facebook login.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra(LoginActivity.EXTRA_USER)) {
            showProgress(true);
            // Shows the spinner, then takes the Facebook path with the user decoded from JSON by
            // Gson.
            loginSuccess(new Gson().fromJson(intent.getStringExtra(LoginActivity.EXTRA_USER), User.class));
        }
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
    
    private void startMainActivity() {
    	Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		
		// Finishing removes the landing screen from the back stack, so Back from the main screen
		// does not return here.
		finish();
    }
    
    private void startSignupFromFacebookActivity() {
    	// Each of these fields must be non-null, since isEmpty is called on them directly.
    	User user = User.getUser(this);
    	String firstName = user.firstName;
    	String lastName = user.lastName;
    	String gender = user.gender;
    	String postcode = user.postcode;
    	String suburb = user.suburb;
    	String dob = user.dob;
    	
    	Intent intent = null;
    	
    	// First and last name, gender, postcode and suburb all set leads to step three when dob is
    	// empty and otherwise to MainActivity; if any is empty, step two. Example: all set but dob
    	// empty gives step three.
    	if (!firstName.isEmpty() && !lastName.isEmpty()
        		&& !gender.isEmpty() 
        		&& !postcode.isEmpty() && !suburb.isEmpty()) {
        	
    		if (dob.isEmpty()) {
        		intent = new Intent(this, SignUpStepThreeActivity.class);
    		} else {
        		intent = new Intent(this, MainActivity.class);
        	}
    	} else {
    		intent = new Intent(this, SignUpStepTwoActivity.class);
    	}
    	
    	startActivity(intent);
		finish();
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
	    // From API 13 the three views fade over the short animation time, and visibility is set
	    // both at once and again when each fade ends; older versions only switch visibility.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
	        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	        
	        mLandingLayoutView.setVisibility(show ? View.GONE : View.VISIBLE);
	        mLandingLayoutView.animate().setDuration(shortAnimTime).alpha(
	                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	                mLandingLayoutView.setVisibility(show ? View.GONE : View.VISIBLE);
	            }
	        });
	        
	        mTermsView.setVisibility(show ? View.GONE : View.VISIBLE);
	        mTermsView.animate().setDuration(shortAnimTime).alpha(
	                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	                mTermsView.setVisibility(show ? View.GONE : View.VISIBLE);
	            }
	        });

	        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
	        mProgressView.animate().setDuration(shortAnimTime).alpha(
	                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	                mProgressView.setVisibility(show ? View.VISIBLE
	                        : View.GONE);
	            }
	        });

	    } else {
	    	mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
	    	mLandingLayoutView.setVisibility(show ? View.GONE : View.VISIBLE);
	    	mTermsView.setVisibility(show ? View.GONE : View.VISIBLE);
	    }
	}
	
	/**
	 * The legacy database is left to the migration that signup started, which deletes it once
	 * every card in it is uploaded; a card whose upload failed stays for the next login.
	 */
	void signupFinished() {
		startMainActivity();
	}
    
    void loginFinished() {
    	// The migration runs in the background and is not waited for; the task is static, so it
    	// holds no reference to this activity, which the routing finishes right after.
    	if (LegacyCardDB.exists()) {
			new MigrateLegacyCardsTask().execute();
		}
    	
    	startSignupFromFacebookActivity();
	}
    
    void loginSuccess(User user) {
	    Log.i(user.toString());
	    
	    // Saved first, because routing later gets the user through User.getUser and migration gets
	    // the ID through User.readID, not from this object.
	    user.save(ZippyApp.getAppContext());
	    
	    // More than one QR code sets card_linked to true; one or none leaves the stored flag as it
	    // was.
	    if (user.qrCodes != null && user.qrCodes.size() > 1) {
	    	AppPrefs.getSharedPreferences().edit().putBoolean("card_linked", true).apply();
	    }
	    
	    ZippyApp.updateUrbanAirshipIdentifier();
	    ZippyApp.updateAnalyticsUserIndentifer();
	    ZippyApp.updateLoyaltyCards(user);
	    ZippyApp.resetRefreshTimer();
	    
	    ArrayList<Integer> businessIDs = new ArrayList<Integer>();
        // One ID per points entry, duplicates kept; with no entries the business request is
        // skipped.
        for (int i = 0; i < user.points.size(); i++) {
        	businessIDs.add(user.points.get(i).getBusinessID());
        }
        
        if (businessIDs.size() > 0) {
	        // Both outcomes end in loginFinished, so a failed business fetch is reported but does
	        // not stop the login.
	        ZippyApi.getInstance().getBusinesses(businessIDs, new Callback<List<Business>>() {
	            @Override
	            public void success(List<Business> result, Response response) {
	                Business.save(ZippyApp.getAppContext(), result);
	                loginFinished();
	            }
	
	            @Override
	            public void failure(RetrofitError error) {
	            	ZippyApp.sendAPIError(error, null);
	            	Log.e(error);
	            	
	            	ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
	        			.setDescription(RetrofitUtils.getErrorDescription("Failed to get business details while logging in.", error))
	        			.setFatal(false)
	        			.build());
	            	
	                loginFinished();
	            }
	        });
        } else {
        	loginFinished();
        }
	}
    
    void loginFail(RetrofitError error) {
        error.printStackTrace();
        
        // Hides the spinner first so the landing views come back before the message is shown.
        showProgress(false);
        
        // A 400 response shows the generic login error; any other status, or no response at all,
        // uses the text derived from the error.
        if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
        	mErrorMsg.setText(getString(R.string.error_login_generic));
        } else {
        	mErrorMsg.setText(RetrofitUtils.getUserErrorDescription(error));
        }
        
        mErrorMsg.setVisibility(View.VISIBLE);
    }
    
    // Migrate the user's legacy cards to loyalty card objects.
	private static class MigrateLegacyCardsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			final int userID = User.readID(ZippyApp.getAppContext());
			
			// Get saved cards.
			LegacyCardDB legacyDB = new LegacyCardDB(ZippyApp.getAppContext());
			if (legacyDB != null) {
				List<LegacyCard> legacyCards = legacyDB.getAllCards();
				// Uploads not yet answered, plus one for this loop until it has sent them all.
				final AtomicInteger pending = new AtomicInteger(1);
				// Set by any failed upload and checked by whichever step brings pending to zero,
				// so one failure keeps the database.
				final AtomicBoolean failed = new AtomicBoolean();
				for (LegacyCard legacyCard : legacyCards) {
					
					// Cards missing a merchant name or a number are not uploaded and add nothing
					// to pending.
					if (!TextUtils.isEmpty(legacyCard.merchantName) && !TextUtils.isEmpty(legacyCard.cardNumber)) {
						// Check store exists in our list, otherwise add other card.
						final LoyaltyCard loyaltyCard = new LoyaltyCard();
						loyaltyCard.cardNumber = legacyCard.cardNumber;
						
						// A matching store supplies the card's details and makes it non-custom;
						// with no match it becomes a custom card with the merchant name and a
						// default look.
						Store store = StoresDB.getInstance(ZippyApp.getAppContext()).getFirstMatchingStore(legacyCard.merchantName);
						if (store != null) {
							loyaltyCard.storeName = store.name;
							loyaltyCard.homepage = store.homepage;
							loyaltyCard.barcodeFormat = store.barcodeFormat;
							loyaltyCard.isNumeric = store.isNumeric;
							loyaltyCard.backgroundColor = store.color;
							loyaltyCard.logoFilename = store.logoFilename;
							loyaltyCard.customCard = false;
							
							// Make sure card number is valid for saved barcode format.
							if (!TextUtils.isEmpty(loyaltyCard.barcodeFormat) && !Barcode.isBarcodeValid(loyaltyCard.cardNumber, loyaltyCard.barcodeFormat)) {
								loyaltyCard.barcodeFormat = "";
							}
									
							ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
				        		.setCategory("Legacy Card Migration")
				        		.setAction("Match")
				        		.setLabel(legacyCard.merchantName)
				        		.build());
						} else {
							loyaltyCard.storeName = legacyCard.merchantName;
							loyaltyCard.homepage = "";
							loyaltyCard.barcodeFormat = "";
							loyaltyCard.isNumeric = false;
							loyaltyCard.backgroundColor = Color.WHITE;
							loyaltyCard.logoFilename = "logoother.png";
							loyaltyCard.customCard = true;
							
							ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
				        		.setCategory("Legacy Card Migration")
				        		.setAction("No Match")
				        		.setLabel(legacyCard.merchantName)
				        		.build());
						}
						
						// Counted before the request starts, so pending cannot reach zero while
						// this upload is unanswered.
						pending.incrementAndGet();
						// Answers can arrive on another thread while the loop is still running,
						// which is why the counter and flag are atomic.
						ZippyApi.getInstance().addCard(userID, loyaltyCard, new Callback<LoyaltyCard>() {
				            @Override
				            public void success(LoyaltyCard result, Response response) {
				            	// Marks the server copy as synced before saving it locally, then
				            	// removes only this card from the legacy database.
				            	result.dirty = false;
				            	result.lastSynced = System.currentTimeMillis();
								LoyaltyCard.save(ZippyApp.getAppContext(), result);
								legacyDB.deleteCard(legacyCard);
								// The last callback or the loop's own final decrement reaches
								// zero, and only that one deletes the database. Example: two cards
								// take pending from 1 to 3, two successes bring it to 1, and the
								// loop's decrement brings it to 0.
								if (pending.decrementAndGet() == 0 && !failed.get()) {
									legacyDB.deleteDB();
								}
				            }
				
				            @Override
				            public void failure(RetrofitError error) {
				            	// failed is set before the decrement, so a zero reached elsewhere
				            	// already sees it; this path deletes nothing.
				            	failed.set(true);
				            	pending.decrementAndGet();
				            	ZippyApp.sendAPIError(error, null);
				            	Log.e("Error saving legacy card. ", error);
				            	
				                ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
					    			.setDescription(RetrofitUtils.getErrorDescription("Error saving legacy card." , error))
					    			.setFatal(false)
					    			.build());
				            }
				        });
					}
				}
				
				// When every upload is answered, delete db, unless one failed: that card stays in it
				// for the next login.
				if (pending.decrementAndGet() == 0 && !failed.get()) {
					legacyDB.deleteDB();
				}
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			
		}

		@Override
		protected void onCancelled() {

		}
	}
}
