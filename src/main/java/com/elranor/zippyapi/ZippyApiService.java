/*
 * Declares the Retrofit 1.x endpoints of a rewards backend. Retrofit builds an implementation of
 * this interface at runtime, turning each method's annotations into an HTTP request and converting
 * the response into the declared type. Methods that return a value block the calling thread.
 * Methods whose last parameter is a Callback return at once and deliver success or failure later.
 * The four token methods post form fields to the same path and differ only in the grant type and
 * credential fields they send.
 */
package com.elranor.zippyapi;

import com.google.gson.JsonElement;
import com.elranor.model.DeviceStats;
import com.elranor.model.RewardCompetitionCollection;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface ZippyApiService {

    // CONSTANTS //

    public static final String GRANT_TYPE_PASSWORD = "password";
    public static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
    public static final String GRANT_TYPE_FACEBOOK = "https://api.rewards-app.example/security/grants/facebook";

    /**
     * Values meant for the clientId and clientSecret parameters, which every token request sends
     * alongside the grant.
     */
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    // NETWORK METHODS //

    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("/security/token")
    AccessToken getAccessToken(@Field("grant_type") String grantType,
                               @Field("client_id") String clientId,
                               @Field("client_secret") String clientSecret,
                               @Field("email") String email,
                               @Field("password") String password);

    /**
     * Callback overload of the blocking password login above; the blocking form throws
     * RetrofitError on failure instead of calling failure.
     */
    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("/security/token")
    void getAccessToken(@Field("grant_type") String grantType,
                        @Field("client_id") String clientId,
                        @Field("client_secret") String clientSecret,
                        @Field("email") String email,
                        @Field("password") String password,
                        Callback<AccessToken> callback);

    /**
     * Sends fb_token where the password grant sends email and password; pass GRANT_TYPE_FACEBOOK
     * as grantType.
     */
    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("/security/token")
    void getAccessTokenUsingFacebookToken(@Field("grant_type") String grantType,
                                          @Field("client_id") String clientId,
                                          @Field("client_secret") String clientSecret,
                                          @Field("fb_token") String fbToken,
                                          Callback<AccessToken> callback);

    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("/security/token")
    AccessToken refreshAccessToken(@Field("grant_type") String grantType,
                                   @Field("client_id") String clientId,
                                   @Field("client_secret") String clientSecret,
                                   @Field("refresh_token") String refreshToken);

    /**
     * Asynchronous twin of the blocking refresh above; both send refresh_token in place of user
     * credentials.
     */
    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("/security/token")
    void refreshAccessToken(@Field("grant_type") String grantType,
                            @Field("client_id") String clientId,
                            @Field("client_secret") String clientSecret,
                            @Field("refresh_token") String refreshToken,
                            Callback<AccessToken> callback);

    /**
     * Sends a JSON body rather than form fields, and Callback<Response> receives the raw response
     * unconverted.
     */
    @Headers("Accept: application/json")
    @POST("/security/token/revoke")
    void revokeAccessToken(@Body JsonElement body, Callback<Response> callback);

    /**
     * Users and cards follow the same pattern: PUT on the collection creates, POST on /{id}
     * updates.
     */
    @Headers("Accept: application/json")
    @PUT("/users")
    void addUser(@Body UserAddBody body, Callback<User> callback);

    @Headers("Accept: application/json")
    @POST("/users/{id}")
    void updateUser(@Path("id") int id, @Body UserUpdateBody body, Callback<Response> callback);

    @GET("/security/ping")
    @Headers("Accept: application/json")
    void userPing(Callback<PingResponse> callback);

    /**
     * Queries businesses with a POST body rather than GET parameters, and sends the custom
     * Accept-Serialize header. addCard asks for mobile-list while the business calls ask for
     * mobile-detail.
     */
    @Headers({"Accept: application/json", "Accept-Serialize: mobile-detail"})
    @POST("/business")
    void getBusinesses(@Body BusinessQueryBody body, final Callback<BusinessCollection> callback);

    @Headers({"Accept: application/json", "Accept-Serialize: mobile-detail"})
    @GET("/business/{id}")
    void getBusiness(@Path("id") int id, final Callback<Business> callback);

    @Headers({"Accept: application/json", "Accept-Serialize: mobile-list"})
    @PUT("/cards")
    void addCard(@Body CardBody body, final Callback<CardObject> callback);

    @Headers("Accept: application/json")
    @POST("/cards/{id}")
    void updateCard(@Path("id") int id, @Body CardBody body, final Callback<Response> callback);

    /**
     * The int id is substituted into the path; no body is sent.
     */
    @DELETE("/cards/{id}")
    @Headers("Accept: application/json")
    void deleteCard(@Path("id") int id, final Callback<Response> callback);

    @Headers("Accept: application/json")
    @PUT("/stats")
    void deviceStats(@Body DeviceStats deviceStats, final Callback<Response> callback);

    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("/users/token/verify/phone")
    void verifyPhone(@Field("token") String token, final Callback<Response> callback);

    /**
     * All four ids travel as string form fields, even where other calls take int ids.
     */
    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("/users/refer")
    void referUser(@Field("referer") String refererId, @Field("referee") String refereeId, @Field("code") String code, @Field("business") String businessId, final Callback<Response> callback);

    /**
     * The reward id goes in the path while the claiming user goes in the form body.
     */
    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("/rewards/{id}/claim")
    void claimReward(@Path("id") int id, @Field("user") String userId, final Callback<Response> callback);

    @GET("/devices/appreleases/latest/{app_id}")
    @Headers("Accept: application/json")
    void latestAppVersion(@Path("app_id") String appId, final Callback<LatestAppVersionResponse> callback);

    /**
     * Posts the user as a form field and expects a RewardCompetitionCollection converted from the
     * JSON reply.
     */
    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("/reports/ekka/catalogue/v1")
    void getRewardCompetitionList(@Field("user") String userId, Callback<RewardCompetitionCollection> callback);

    @DELETE("/qrcodes/{id}")
    @Headers("Accept: application/json")
    void deleteQRCode(@Path("id") int id, final Callback<Response> callback);

    /**
     * The sourceId parameter is sent under the field name merge and targetId under target.
     */
    @Headers("Accept: application/json")
    @POST("/users/merge")
    @FormUrlEncoded
    void userMerge(@Field("merge") String sourceId, @Field("target") String targetId, final Callback<Response> callback);
    
    /**
     * The only call here without an Accept header.
     */
    @POST("/users/trigger/reset/password")
    @FormUrlEncoded
    void userResetPassword(@Field("email") String email, final Callback<Response> callback);

}
