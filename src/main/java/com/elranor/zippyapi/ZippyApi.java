/*
 * Process-wide client for the REST API. initialize builds one instance, getInstance hands it out,
 * and getApiService lazily creates a Retrofit service over one OkHttp client with 30-second
 * connect and read timeouts. Most public methods make one asynchronous call, report failures
 * through ZippyApp.sendAPIError and relay the result to the caller's callback; the login paths
 * also store the new token and credentials in the shared ZippyAccountManager. RequestInterceptor
 * sees every request: it renews an expired token under the account-manager lock, adds the Bearer
 * header, records timing and error analytics, and on a 401 or 403 re-authenticates and repeats the
 * request at most once. initialize must run before getInstance or any call.
 */
package com.elranor.zippyapi;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.elranor.AppPrefs;
import com.elranor.Log;
import com.elranor.ZippyApp;
import com.elranor.model.DeviceStats;
import com.elranor.model.LoyaltyCard;
import com.elranor.model.RewardCompetitionCollection;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ZippyApi {

    /**
     * Shared token and credential store. The login callbacks, logout and the interceptor lock this
     * object around their reads and writes, so a token renewal and a new login cannot interleave
     * their saves.
     */
    private final ZippyAccountManager mAccountManager;
    private ZippyApiService mZippyService; // constructed lazily, only get from getApiService()

    /**
     * volatile so the unlocked first check in initialize sees a fully built instance published by
     * another thread.
     */
    private static volatile ZippyApi sSingleton;

    private final OkClient mOkClient;

    private static final String ZIPPY_API_ENDPOINT = "https://api.cardwallet.example";

    /**
     * The system property "zippy.api.endpoint" points the app at another server.
     */
    private static String getEndpoint() {
        // Read on every call. The service adapter captures the endpoint once, when getApiService
        // first builds it, whereas addBaseUrlScheme reads the property again each time.
        return System.getProperty("zippy.api.endpoint", ZIPPY_API_ENDPOINT);
    }

    /**
     * Registered through interceptors(), so the interceptor runs once per call and may call
     * chain.proceed again to repeat a request after renewing the token.
     */
    private ZippyApi(Application application) {
        mAccountManager = new ZippyAccountManager(application);
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        // Without this interceptor no request would carry the Bearer header or trigger token
        // renewal.
        client.interceptors().add(new RequestInterceptor());
        mOkClient = new OkClient(client);
    }

    /**
     * Double-checked locking. While an instance exists, later calls are ignored even with another
     * Application; after destroy, the next call builds a fresh instance with a new account manager
     * and client.
     */
    public static void initialize(@NonNull Application application) {
        if (sSingleton == null) {
            synchronized (ZippyApi.class) {
                if (sSingleton == null) {
                    sSingleton = new ZippyApi(application);
                }
            }
        }
    }

    /**
     * Throws IllegalStateException before initialize and again after destroy, so callers must not
     * cache the missing-instance case.
     */
    public static synchronized ZippyApi getInstance() {
        if (sSingleton == null) {
            throw new IllegalStateException("ZippyApi is not yet initialized.");
        }
        return sSingleton;
    }

    /**
     * Clears only the static reference. Code still holding the old instance keeps using its
     * service and account manager.
     */
    public static synchronized void destroy() {
        sSingleton = null;
    }

    /**
     * Get the api service, creating it on first access and reusing it afterwards.
     */
    public synchronized ZippyApiService getApiService() {
        // synchronized on the instance, so two threads arriving first still build a single
        // service, which every later call reuses.
        if (mZippyService == null) {
            RestAdapter adapter = getApiAdapter();
            mZippyService = adapter.create(ZippyApiService.class);
        }
        return mZippyService;
    }

    public boolean isAuthorized() {
        return mAccountManager.isAuthorized();
    }

    /**
     * Unlike the other calls, this does not report failures to sendAPIError; it only relays both
     * outcomes unchanged.
     */
    public void postDeviceStats(DeviceStats deviceStats, final retrofit.Callback<retrofit.client.Response> callback) throws JSONException {
        getApiService().deviceStats(deviceStats,
                new Callback<Response>() {
                    @Override
                    public void success(Response retrofitResponse, Response response) {
                        callback.success(retrofitResponse, response);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        callback.failure(retrofitError);
                    }

                }
        );
    }

    public void getListRewardCompetition(final retrofit.Callback<RewardCompetitionCollection> callback) {
        // The user is sent as a bracketed link value; for example, user ID 42 gives "</users/42>".
        String targetUri = "</users/" + User.readID(ZippyApp.getAppContext()) + ">";
        getApiService().getRewardCompetitionList(targetUri,
                new Callback<RewardCompetitionCollection>() {
                    @Override
                    public void success(RewardCompetitionCollection response, Response response2) {
                        callback.success(response, response2);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ZippyApp.sendAPIError(retrofitError, null);
                        callback.failure(retrofitError);
                    }
                });
    }

    /**
     * rewardID travels as its own argument, and the current user goes as "</users/ID>", the same
     * form used for the reward list.
     */
    public void claimReward(int rewardID, final retrofit.Callback<retrofit.client.Response> callback) {
        String targetUri = "</users/" + User.readID(ZippyApp.getAppContext()) + ">";
        getApiService().claimReward(rewardID, targetUri,
                new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        callback.success(response, response2);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ZippyApp.sendAPIError(retrofitError, null);
                        callback.failure(retrofitError);
                    }
                });
    }

    /**
     * The server answer arrives as a BusinessCollection, and only its businesses list reaches the
     * caller.
     */
    public void getBusinesses(@NonNull ArrayList<Integer> businessIDs, final retrofit.Callback<List<Business>> callback) {
        BusinessQueryBody query = new BusinessQueryBody(businessIDs);
        getApiService().getBusinesses(query,
                new Callback<BusinessCollection>() {
                    @Override
                    public void success(BusinessCollection response, Response response2) {
                        callback.success(response.businesses, response2);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ZippyApp.sendAPIError(retrofitError, null);
                        callback.failure(retrofitError);
                    }
                });
    }

    /**
     * Chains two calls: create the user, then request a password-grant token with the same email
     * and password. The caller's success fires only after both succeed and the token, email and
     * password are stored, and it receives the User from the create call, not from a ping.
     */
    public void signUp(final UserAddBody userToAdd, final retrofit.Callback<User> callback) {
        getApiService().addUser(userToAdd,
                new Callback<User>() {
                    @Override
                    public void success(final User user, Response response) {
                        getApiService().getAccessToken("password",
                                "YOUR_CLIENT_ID",
                                "YOUR_CLIENT_SECRET",
                                userToAdd.email,
                                userToAdd.password,
                                new Callback<AccessToken>() {
                                    @Override
                                    public void success(AccessToken newAccessToken, Response response) {

                                        response.getStatus();
                                        // The three saves happen under one lock, so the
                                        // interceptor never sees the new token paired with old
                                        // credentials.
                                        synchronized (mAccountManager) {
                                            mAccountManager.save(newAccessToken);
                                            mAccountManager.saveEmail(userToAdd.email);
                                            mAccountManager.savePassword(userToAdd.password);
                                        }

                                        callback.success(user, response);
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        ZippyApp.sendAPIError(error, null);
                                        // error here is a SERIOUS issue, the sign up worked but the auto login failed
                                        callback.failure(error);
                                    }
                                });
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ZippyApp.sendAPIError(retrofitError, null);
                        callback.failure(retrofitError);
                    }
                });
    }

    public void login(final String username, final String password, final retrofit.Callback<User> callback) {
        // Snapshot of the current account, taken before the token request, so a failed ping can
        // restore exactly what was signed in before.
        final ZippyAccount initialAccount;
        synchronized (mAccountManager) {
            initialAccount = mAccountManager.getAccount();
        }

        getApiService().getAccessToken("password",
                "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET",
                username,
                password,
                new Callback<AccessToken>() {
                    @Override
                    public void success(AccessToken newAccessToken, Response response) {
                        // The token must be stored before userPing is sent, because the
                        // interceptor reads the Bearer token from the manager when that request
                        // goes out.
                        synchronized (mAccountManager) {
                            mAccountManager.save(newAccessToken);
                            mAccountManager.saveEmail(username);
                            mAccountManager.savePassword(password);
                        }

                        // successfully logged in, ping will return us our user
                        getApiService().userPing(
                                new Callback<PingResponse>() {
                                    @Override
                                    public void success(PingResponse pingResponse, Response response) {
                                        callback.success(pingResponse.user, response);
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        //roll back
                                        synchronized (mAccountManager) {
                                            // Puts the snapshot back, undoing the token, email and
                                            // password saved above, so a failed ping leaves the
                                            // previous session active.
                                            mAccountManager.putAccount(initialAccount);
                                        }
                                        ZippyApp.sendAPIError(error, null);
                                        // error here is not very serious, the login worked but the userinfomation fetch failed
                                        callback.failure(error);
                                    }
                                });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ZippyApp.sendAPIError(error, null);
                        callback.failure(error);
                    }
                });
    }

    /**
     * Follows the same token-then-ping sequence as login, but a failed ping clears the whole
     * account instead of restoring the earlier one. The grant type is passed as a URL string.
     */
    public void loginWithFacebook(final String facebookID, String facebookToken, final retrofit.Callback<User> callback) {
        ZippyApi.getInstance().getApiService().getAccessTokenUsingFacebookToken(
                "https://api.cardwallet.example/security/grants/facebook",
                "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET",
                facebookToken,
                new Callback<AccessToken>() {
                    @Override
                    public void success(AccessToken newAccessToken, Response response) {
                        synchronized (mAccountManager) {
                            mAccountManager.save(newAccessToken);
                            // Only the token and Facebook ID are saved here. In authenticate, an
                            // account with a Facebook ID and no stored password cannot be renewed
                            // and posts EventUnauthorized instead.
                            mAccountManager.saveFacebookID(facebookID);
                        }

                        // successfully logged in, ping will return us our user
                        getApiService().userPing(
                                new Callback<PingResponse>() {
                                    @Override
                                    public void success(PingResponse pingResponse, Response response) {
                                        callback.success(pingResponse.user, response);
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        //roll back
                                        synchronized (mAccountManager) {
                                            mAccountManager.clear();
                                        }
                                        ZippyApp.sendAPIError(error, null);
                                        // error here is not very serious, the login worked but the userinfomation fetch failed
                                        callback.failure(error);
                                    }
                                });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ZippyApp.sendAPIError(error, null);
                        callback.failure(error);
                    }
                });
    }

    public void linkQRCodeToUser(String qrCode, final retrofit.Callback<Response> callback) {
        // The code is placed into the link as given; for example, "ABC" gives
        // "</qrcodes/ABC/resolve/user>", which is merged into the current user's link.
        String mergeUri = "</qrcodes/" + qrCode + "/resolve/user>";
        String targetUri = "</users/" + User.readID(ZippyApp.getAppContext()) + ">";
        getApiService().userMerge(mergeUri, targetUri,
                new retrofit.Callback<retrofit.client.Response>() {
                    @Override
                    public void success(Response ignore, Response response) {
                        callback.success(ignore, response);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ZippyApp.sendAPIError(retrofitError, null);
                        callback.failure(retrofitError);
                    }
                });
    }

    /**
     * Revokes the token on the server, then clears local state in both the success and the failure
     * branch, so logout always ends signed out locally. The clearing waits for the callback, and
     * no result is reported to a caller.
     */
    public void logout() {
        // An empty JSON object serves as the request body.
        JsonObject ignore = new JsonObject();

        // This request still gets a Bearer header, because the interceptor exempts URLs containing
        // security/token but not security/token/revoke.
        getApiService().revokeAccessToken(ignore,
                new retrofit.Callback<retrofit.client.Response>() {
                    @Override
                    public void success(Response ignore, Response response) {
                        synchronized (mAccountManager) {
                            // The account is cleared under the lock first, then the cached cards,
                            // businesses, user and the "card_linked" preference are removed.
                            mAccountManager.clear();
                        }

                        LoyaltyCard.clearAll(ZippyApp.getAppContext());
                        Business.clearAll(ZippyApp.getAppContext());
                        User.clearAll(ZippyApp.getAppContext());
                        AppPrefs.getSharedPreferences().edit().remove("card_linked").apply();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ZippyApp.sendAPIError(retrofitError, null);
                        synchronized (mAccountManager) {
                            mAccountManager.clear();
                        }
                        LoyaltyCard.clearAll(ZippyApp.getAppContext());
                        Business.clearAll(ZippyApp.getAppContext());
                        User.clearAll(ZippyApp.getAppContext());
                        AppPrefs.getSharedPreferences().edit().remove("card_linked").apply();
                    }
                });
    }

    /**
     * New cards are sent with status 1 and the owner link "</users/userID>", built from the userID
     * argument rather than the stored user ID.
     */
    public void addCard(int userID, final LoyaltyCard card, final retrofit.Callback<LoyaltyCard> callback) {
        CardBody body = new CardBody();

        body.cardNumber = card.cardNumber;
        body.barcodeFormat = card.barcodeFormat;
        body.logoFilename = card.logoFilename;
        body.description = card.description;
        body.storeName = card.storeName;
        body.status = 1;
        body.userUri = "</users/" + userID + ">";

        getApiService().addCard(body, new retrofit.Callback<CardObject>() {

            @Override
            public void success(CardObject newCardObject, Response response) {
                // The returned card combines the input card's fields with the server's cardID and
                // status. customCard, homepage and backgroundColor are copied from the input, and
                // deleted starts false.
                LoyaltyCard retCard = new LoyaltyCard();
                retCard.cardID = newCardObject.object.cardID;
                retCard.storeName = card.storeName;
                retCard.customCard = card.customCard;
                retCard.cardNumber = card.cardNumber;
                retCard.logoFilename = card.logoFilename;
                retCard.description = card.description;
                retCard.barcodeFormat = card.barcodeFormat;
                retCard.homepage = card.homepage;
                retCard.backgroundColor = card.backgroundColor;
                retCard.deleted = false;
                retCard.status = newCardObject.object.status;

                // TicketType is copied only when storeName equals "ekka" in any letter case and
                // the response holds both metadata and its ekka section. card.storeName must be
                // non-null, or this comparison throws.
                if (card.storeName.equalsIgnoreCase("ekka")) {
                    if (newCardObject.object.metadata != null && newCardObject.object.metadata.ekka != null) {
                        retCard.TicketType = newCardObject.object.metadata.ekka.TicketType;
                    }
                }
                callback.success(retCard, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ZippyApp.sendAPIError(retrofitError, null);
                callback.failure(retrofitError);
            }
        });
    }

    /**
     * Unlike addCard, this sends the card's own status and no user link, and the card ID appears
     * both as the path argument and in the body.
     */
    public void updateCard(LoyaltyCard card, final retrofit.Callback<retrofit.client.Response> callback) {
        CardBody body = new CardBody();
        body.cardID = card.cardID;
        body.cardNumber = card.cardNumber;
        body.barcodeFormat = card.barcodeFormat;
        body.logoFilename = card.logoFilename;
        body.description = card.description;
        body.storeName = card.storeName;
        body.status = card.status;

        getApiService().updateCard(body.cardID, body, new retrofit.Callback<retrofit.client.Response>() {
            @Override
            public void success(Response ignore, Response response) {
                callback.success(ignore, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ZippyApp.sendAPIError(retrofitError, null);
                callback.failure(retrofitError);
            }
        });
    }

    public void referUser(String referrerURI, String refereeURI, String referralCode, String businessURI, final retrofit.Callback<retrofit.client.Response> callback) {
        // Passes the four values straight through to the service and relays the outcome after
        // reporting failures.
        getApiService().referUser(referrerURI, refereeURI, referralCode, businessURI,
                new retrofit.Callback<retrofit.client.Response>() {

                    @Override
                    public void success(Response ignore, Response response) {
                        callback.success(ignore, response);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ZippyApp.sendAPIError(retrofitError, null);
                        callback.failure(retrofitError);
                    }
                });
    }

    /**
     * Get a new access token using the refresh token.
     */
    public void blockingRefreshToken() {
        // Runs synchronously on the calling thread and throws RetrofitError on failure;
        // authenticate relies on that throw to pick its fallback. A stored access token must
        // exist, or this line fails.
        AccessToken accessToken = mAccountManager.getAccessToken();

        // perform token refresh request to get new token using the refresh token.
        AccessToken newToken = getApiService().refreshAccessToken(
                "refresh_token",
                "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET",
                accessToken.refreshToken
        );
        // Stored only after the request returns, so a thrown error leaves the old token in place.
        mAccountManager.save(newToken);
    }

    /**
     * Get a new token without any existing auth token.  The new token will be saved to storage.
     */
    private void blockingNewToken() {
        // perform auth request to get a new token.
        AccessToken newToken = getApiService().getAccessToken(
                "password",
                "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET",
                mAccountManager.getEmail(),
                mAccountManager.getPassword()
        );
        // Built from the stored email and password, so it fails the same way as a bad login when
        // those are stale; the error propagates to authenticate.
        mAccountManager.save(newToken);
    }

    /**
     * Returns the same manager instance this class locks on, so changes made through it affect the
     * token on the next request.
     */
    public ZippyAccountManager getTokenStore() {
        return mAccountManager;
    }

    private RestAdapter getApiAdapter() {

        // User, PingResponse and LatestAppVersionResponse are read from inside an "object" field,
        // while User and the request bodies are written wrapped in one. Types not listed here use
        // plain Gson mapping.
        GsonConverter gsonConverter = new GsonConverter(new GsonBuilder()
                .registerTypeAdapter(User.class, new JsonContainerDeserializer<>(User.class, "object"))
                .registerTypeAdapter(User.class, new JsonContainerSerializer<>(User.class, "object"))
                .registerTypeAdapter(UserUpdateBody.class, new JsonContainerSerializer<>(UserUpdateBody.class, "object"))
                .registerTypeAdapter(UserAddBody.class, new JsonContainerSerializer<>(UserAddBody.class, "object"))
                .registerTypeAdapter(CardBody.class, new JsonContainerSerializer<>(CardBody.class, "object"))
                .registerTypeAdapter(PingResponse.class, new JsonContainerDeserializer<>(PingResponse.class, "object"))
                .registerTypeAdapter(LatestAppVersionResponse.class, new JsonContainerDeserializer<>(LatestAppVersionResponse.class, "object"))
                .create());

        // Logging is off, and the shared OkClient is used, so every service call passes through
        // RequestInterceptor.
        return new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setConverter(gsonConverter)
                .setClient(mOkClient)
                .setEndpoint(getEndpoint())
                .build();
    }

    /**
     * Note this method may be invoked from a none UI thread
     *
     * @return true if successfully authenticated and token refreshed/obtained
     */
    private boolean authenticate() {
        // Both callers hold the mAccountManager lock around this method, so only one thread renews
        // at a time and others wait, then use the stored result.
        Log.i("Access token expired. Refreshing token.");

        boolean isSuccessful = false;

        // First attempt is the refresh token. For example, a refresh answered with 500, or a
        // network error with no response, returns false with no fallback and no event.
        try {
            blockingRefreshToken();
            isSuccessful = true;
            Log.i("Access token refreshed.");

        } catch (RetrofitError retrofitError) {
            Log.i("Failed to refresh auth token. ");
            if (retrofitError.getResponse() != null) {
                int status = retrofitError.getResponse().getStatus();
                // Only 400, 401 and 403 count as a rejected refresh token and lead to the fallback
                // below.
                if (status == 400 || status == 401 || status == 403) {

                    // The password is checked before the Facebook ID, so an account with both
                    // tries the password grant.
                    if (!TextUtils.isEmpty(mAccountManager.getPassword())) {
                        try {
                            Log.i("Trying to get new access token.");
                            blockingNewToken();
                            isSuccessful = true;
                            Log.i("New access token.");
                        } catch (RetrofitError retrofitError2) {
                            if (retrofitError2.getResponse() != null) {
                                int status2 = retrofitError2.getResponse().getStatus();
                                // Only a rejection code posts EventUnauthorized. Other failures of
                                // the password grant return false silently, so a later request can
                                // try again.
                                if (status2 == 400 || status2 == 401 || status2 == 403) {
                                    Log.i("Failed to get new access token. User needs to login again");
                                    EventBus.getDefault().post(new ZippyApp.EventUnauthorized());
                                }
                            }
                        }
                    } else if (!TextUtils.isEmpty(mAccountManager.getKeyFacebookId())) {
                        Log.i("Failed to get new access token. Need to login via facebook again");
                        EventBus.getDefault().post(new ZippyApp.EventUnauthorized());
                    }
                }
            }
        }
        return isSuccessful;
    }

    /**
     * Returns the top-level "message" string of the error body. It returns null when there is no
     * body, the body is not a JSON object, or the key is missing; any exception is logged and also
     * yields null. For example, {"message":"Bad card"} gives "Bad card".
     */
    public static String getServerResponseErrorMessage(RetrofitError retrofitError) {
        String retval = null;
        try {
            String responseData = RetrofitUtils.getBodyString(retrofitError.getResponse());
            if (responseData != null) {
                JsonParser parser = new JsonParser();
                JsonObject jsonObj = parser.parse(responseData).getAsJsonObject();
                if (jsonObj != null && jsonObj.has("message")) {
                    retval = jsonObj.get("message").getAsString();
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return retval;
    }

    @NonNull
    private static String getApiAnalyticsLabel(@Nullable String method, @Nullable URL url) {
        StringBuilder bld = new StringBuilder("API");
        if (method != null) {
            bld.append(" ").append(method);
        }
        if (url != null) {
            String pathStr = url.getPath();
            if (pathStr != null) {
                if (pathStr.contains("/users/")) {
                    pathStr = "/users";
                } else if (pathStr.contains("/business/")) {
                    pathStr = "/business";
                } else if (pathStr.contains("/cards/")) {
                    pathStr = "/cards";
                } else if (pathStr.contains("/devices/appreleases/latest/")) {
                    pathStr = "/devices/appreleases/latest";
                }

                bld.append(" ").append(pathStr);
            }
        }
        return bld.toString();
    }

    /**
     * Inner class, so it reaches the owning instance's mAccountManager and authenticate.
     */
    private class RequestInterceptor implements Interceptor {

        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {

            Request originalRequest = chain.request();
            // && binds tighter than ||, so each line is a separate test. Token requests other than
            // revoke, a PUT to a URL ending in /users, and the password reset trigger go out
            // without a Bearer header and never trigger renewal.
            boolean isAuthorizationNotRequired = originalRequest.urlString().contains("security/token") && !originalRequest.urlString().contains("security/token/revoke")
                    || originalRequest.urlString().endsWith("/users") && originalRequest.method().equals("PUT")
                    || originalRequest.urlString().endsWith("/users/trigger/reset/password");

            // Renews an expired token before sending, under the lock so parallel requests do not
            // each renew. The result is ignored: if renewal fails, the request carries the stored
            // token and the 401/403 handling below deals with the answer.
            if (!isAuthorizationNotRequired) {
                synchronized (mAccountManager) {
                    if (mAccountManager.isExpired()) {
                        authenticate();
                    } else {
                        //token not expired
                        Log.i("Access token not expired.");
                    }
                }
            }

            // retry is true only while a request is being repeated after a successful
            // authenticate.
            boolean retry = false;
            com.squareup.okhttp.Response response;
            do {
                Request request = originalRequest;
                if (!isAuthorizationNotRequired) {
                    // Rebuilt on each pass so a repeated request picks up the token authenticate
                    // just stored. header() replaces any Authorization value already set.
                    request = originalRequest.newBuilder().header("Authorization", "Bearer " + mAccountManager.getAccessToken().accessToken).build();
                }

                // Demark the start of an web api call
                long t1 = System.currentTimeMillis();
                // An IOException here propagates out of the interceptor with no retry and no
                // analytics hit.
                response = chain.proceed(request);
                // The timing covers only this network round trip, and each attempt, including a
                // repeat, is sent as its own hit.
                long t2 = System.currentTimeMillis();

                // Analytics
                ZippyApp.getTracker().send(
                        new HitBuilders.TimingBuilder()
                                .setCategory("API Request")
                                .setValue(t2 - t1)
                                .setLabel(response.isSuccessful() ? "success" : "failed")
                                .setVariable(getApiAnalyticsLabel(request.method(), request.url()))
                                .build());

                // Non-success answers are also sent as non-fatal exceptions, for example "API GET
                // /users  code: 404 message: Not Found".
                if (!response.isSuccessful()) {
                    String message = response.message();
                    StringBuilder desc = new StringBuilder();
                    desc.append(getApiAnalyticsLabel(request.method(), request.url())).append("  code: ").append(response.code());
                    desc.append(message != null ? (" message: " + message) : "");
                    ZippyApp.getTracker().
                            send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(desc.toString())
                                    .setFatal(false)
                                    .build());
                }

                // Trace: a first 401 runs authenticate; if that succeeds, the loop repeats with
                // the new token. If the repeat also gets 401, retry is already true, so
                // EventUnauthorized is posted and that second response is returned.
                if (response.code() == 401 || response.code() == 403) {
                    if (isAuthorizationNotRequired || retry) {
                        // we are either doing authorization token retrieval or we have already dealt with this response by getting a new token.
                        // OR, we have already tried requesting a new token but still getting an error
                        // Regardless of which, we can't do anything about it at this stage.
                        // Someone higher up the chain of responsibility must handle the this response.
                        // A refused token request is left to authenticate, which may still renew
                        // with the stored password.
                        if (retry) {
                            EventBus.getDefault().post(new ZippyApp.EventUnauthorized());
                        }
                        return response;
                    }

                    Log.i("Server returned " + response.code() + ". We are going to try and get another access token and retry.");
                    // Need to get a new access token.  It is necessary to synchronize access here
                    // in case another thread is performing the same action.
                    synchronized (mAccountManager) {
                        // A failed authenticate sets retry false, so the loop ends and the
                        // original 401 or 403 response is returned with its body open.
                        retry = authenticate();
                    }
                    if (retry) {
                        // The refused answer is dropped for the retry, so its connection is freed.
                        response.body().close();
                    }
                } else {
                    // Any other code, including success on a repeat, clears retry and ends the
                    // loop.
                    retry = false;
                }

            } while (retry);
            return response;
        }
    }

    @Nullable
    public static String addBaseUrlScheme(@Nullable final String url_) {
        if (!TextUtils.isEmpty(url_) && !isHttpUrl(url_) && !isHttpsUrl(url_)) {
            try {
                final URL baseUrl = new URL(getEndpoint());
                if (url_.startsWith("//")) {
                    return baseUrl.getProtocol() + ":" + url_;
                }
                return baseUrl.getProtocol() + "://" + url_;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return url_;
    }

    private static boolean isHttpUrl(final String url_) {
        return url_ != null && url_.length() > 6 && url_.substring(0, 7).equalsIgnoreCase("http://");
    }

    private static boolean isHttpsUrl(final String value_) {
        return value_ != null && value_.length() > 7 && value_.substring(0, 8).equalsIgnoreCase("https://");
    }
}
