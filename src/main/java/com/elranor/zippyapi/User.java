/*
 * Holds one user's account data as parsed by Gson and copies chosen fields into the private
 * SharedPreferences file named by PREFS_NAME, one key per field. The points and QR code lists are
 * stored there as JSON strings and turned back into lists when read. The instance methods read and
 * save cover more keys than readUserProfile and saveUserProfile. The static read helpers fetch
 * single or derived values straight from storage without building a User. getUser is the usual way
 * to get a filled instance.
 */
package com.elranor.zippyapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.elranor.Log;
import com.elranor.ZippyQRCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A class for holding information about a user
 */
public class User {

    /**
     * Preference file name; every key below lives in this one file, so clearAll wipes them
     * together.
     */
    public static final String PREFS_NAME = "User";

    public static final String PREF_USER_ID = "user.id";
    public static final String PREF_USER_FIRSTNAME = "user.firstname";
    public static final String PREF_USER_LASTNAME = "user.lastname";
    public static final String PREF_USER_EMAIL = "user.email";
    public static final String PREF_USER_POSTCODE = "user.postcode";
    public static final String PREF_USER_SUBURB = "user.suburb";
    public static final String PREF_USER_DOB = "user.dob";
    public static final String PREF_USER_OVER_18 = "user.over18";
    public static final String PREF_USER_PHONE_PRIMARY = "user.phone.primary";
    public static final String PREF_USER_PROFILE_PICTURE_URL = "user.profilepictureurl";
    public static final String PREF_USER_GENDER = "user.gender";
    public static final String PREF_USER_POINTS = "user.points";
    public static final String PREF_USER_QRCODES = "user.qrcodes";
    public static final String PREF_USER_STATUS = "user.status";
    public static final String PREF_USER_VERIFIED = "user.verified";

    /**
     * Bit flags combined into the verified field; for example verified 5 is 1 | 4, so email and
     * phone are set and their alternates are not. Test one flag with (verified & VERIFIED_PHONE)
     * != 0.
     */
    public static final int VERIFIED_EMAIL = 1;
    public static final int VERIFIED_EMAIL_ALT = 2;
    public static final int VERIFIED_PHONE = 4;
    public static final int VERIFIED_PHONE_ALT = 8;

    /**
     * id - The identifier that represents the user
     */
    @SerializedName("id")
    public int id;

    /**
     * status - The status of the user
     */
    @SerializedName("status")
    public int status;

    /**
     * verified - The verification flags of the user
     */
    @SerializedName("verified")
    public int verified;

    /**
     * A URI that points to the user's resources
     */
    @SerializedName("uri")
    public String uri;
    /**
     * first_name - The first name of the user
     */
    @SerializedName("first_name")
    public String firstName;
    /**
     * last_name - The last name of the user
     */
    @SerializedName("last_name")
    public String lastName;

    /**
     * title - The title of the user, i.e: mr, mrs etc
     */
    @SerializedName("title")
    public String title;

    /**
     * gender - The gender the user associates with themselves
     */
    @SerializedName("gender")
    public String gender;

    /**
     * email - The email address of the user.
     */
    @SerializedName("email")
    public String email;

    /**
     * email_alternate - The alternate email address for the user
     */
    @SerializedName("email_alternate")
    public String emailAlternate;

    /**
     * password - The password the user uses to login to the API.
     */
    @SerializedName("password")
    public String password;

    /**
     * address_line1 - The address the user associates with themselves
     */
    @SerializedName("address_line1")
    public String addressLine1;

    /**
     * address_line2 - The address the user associates with themselves
     */
    @SerializedName("address_line2")
    public String addressLine2;

    /**
     * suburb - The suburb the user resides in
     */
    @SerializedName("suburb")
    public String suburb;

    /**
     * state - The state the user resides in
     */
    @SerializedName("state")
    public String state;

    /**
     * postcode - The postcode the user associates with themselves
     */
    @SerializedName("postcode")
    public String postcode;

    /**
     * phone_primary - The primary phone number the user uses
     */
    @SerializedName("phone_primary")
    public String phonePrimary;

    /**
     * phone_alternate - The secondary phone number the user uses
     */
    @SerializedName("phone_alternate")
    public String phoneAlternate;

    /**
     * profile_picture - The profile picture of the user
     */
    @SerializedName("profile_picture")
    public String profilePictureUrl;

    /**
     * qr_code - A list of qr codes associated to the user
     */
    @SerializedName("qr_code")
    public List<QRCode> qrCodes;

    /**
     * points - A list of user points
     */
    @SerializedName("points")
    public List<UserPoints> points;

    /**
     * cards - An array of card objects
     */
    @SerializedName("cards")
    public List<CardBody> cards;

    /**
     * Kept as a String both in the JSON and in preferences, so read and save store it unchanged.
     */
    @SerializedName("over_18")
    public String over_18;

    /**
     * dob - The date of birth of the user
     */
    @SerializedName("dob")
    public String dob;

    /**
     * Function to get the sanitized profile picture url
     * @return The standardized URL of the profile picture
     */
    @Nullable
    public String getSanitizedProfilePictureUrl() {
        // The result may be null, as the @Nullable marks; readSanitizedProfilePictureUrl maps that
        // case to an empty string.
        return ZippyApi.addBaseUrlScheme(profilePictureUrl);
    }

    /**
     * Set the default state of the user
     */
    public User() { }

    /**
     * Function to read the user credential from the shared preferences into the 'this' object
     * @param context Android context to access the shared pref
     */
    public void read(Context context) {

        // Overwrites each persisted field of this object. Missing string keys become "" and
        // missing ints become 0, so a never-saved user has id 0. Fields that save does not write,
        // such as uri, title and the addresses, are left untouched.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        id = settings.getInt(PREF_USER_ID, 0);
        email = settings.getString(PREF_USER_EMAIL,"");
        firstName = settings.getString(PREF_USER_FIRSTNAME,"");
        lastName = settings.getString(PREF_USER_LASTNAME,"");
        postcode = settings.getString(PREF_USER_POSTCODE,"");
        dob = settings.getString(PREF_USER_DOB,"");
        over_18 = settings.getString(PREF_USER_OVER_18,"");
        suburb = settings.getString(PREF_USER_SUBURB,"");
        phonePrimary = settings.getString(PREF_USER_PHONE_PRIMARY,"");
        profilePictureUrl = settings.getString((PREF_USER_PROFILE_PICTURE_URL), "");
        gender = settings.getString(PREF_USER_GENDER,"");
        status = settings.getInt(PREF_USER_STATUS,0);
        verified = settings.getInt(PREF_USER_VERIFIED,0);

        Gson converter = new Gson();

        // An empty stored string makes Gson return null rather than throw, and the null check
        // below turns that into an empty list. Malformed JSON is logged and leaves points at its
        // prior value, which becomes an empty list only if it was null.
        try {
            points = converter.fromJson(settings.getString(PREF_USER_POINTS, ""),
                    new TypeToken<List<UserPoints>>() {
                    }.getType());
        } catch (Exception e) {
            Log.e("Exception converting user points from json", e);
        }

        // Ensure that if nothing is present, allocate a list
        if (points == null) {
            points = new ArrayList<>();
        }

        try {
            qrCodes = converter.fromJson(settings.getString(PREF_USER_QRCODES, ""),
                    new TypeToken<List<QRCode>>() {
                    }.getType());
        } catch (Exception e) {
            Log.e("Exception converting user qrcode from json", e);
        }

        // Ensure that if nothing is present, allocate a list
        if (qrCodes == null) {
            qrCodes = new ArrayList<>();
        }
    }

    /**
     * Writes the full persisted set, including the serialized lists, in one asynchronous apply. A
     * null list serializes to the JSON text null, which read later turns back into an empty list.
     */
    public void save(Context context) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Gson converter = new Gson();
        // Starts as null, so a failed conversion passes null to putString, which removes the key.
        String json_points = null;

        try {
            json_points = converter.toJson(points);
        } catch (Exception e) {
            Log.e("Exception converting user points from json", e);
        }

        String json_qrcodes = null;
        try {
            json_qrcodes = converter.toJson(qrCodes);
        } catch (Exception e) {
            Log.e("Exception converting user qrcodes from json", e);
        }

        // Built as one editor chain so all keys land together. A null string given to putString
        // removes that key, so read then sees its "" default.
        settings.edit()
                .putInt(PREF_USER_ID, id)
                .putString(PREF_USER_EMAIL, email)
                .putString(PREF_USER_FIRSTNAME, firstName)
                .putString(PREF_USER_LASTNAME, lastName)
                .putString(PREF_USER_POSTCODE, postcode)
                .putString(PREF_USER_DOB,dob)
                .putString(PREF_USER_OVER_18,over_18)
                .putString(PREF_USER_SUBURB, suburb)
                .putString(PREF_USER_PHONE_PRIMARY, phonePrimary)
                .putString(PREF_USER_PROFILE_PICTURE_URL, profilePictureUrl)
                .putString(PREF_USER_GENDER, gender)
                .putInt(PREF_USER_STATUS,status)
                .putInt(PREF_USER_VERIFIED, verified)
                .putString(PREF_USER_POINTS, json_points)
                .putString(PREF_USER_QRCODES, json_qrcodes)
                .apply();
    }

    /**
     * Reads only the editable profile keys; profile picture, status, the verified flags and the
     * lists keep their current values.
     */
    public void readUserProfile(Context context) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        id = settings.getInt(PREF_USER_ID, 0);
        email = settings.getString(PREF_USER_EMAIL,"");
        firstName = settings.getString(PREF_USER_FIRSTNAME,"");
        lastName = settings.getString(PREF_USER_LASTNAME,"");
        postcode = settings.getString(PREF_USER_POSTCODE,"");
        suburb = settings.getString(PREF_USER_SUBURB,"");
        dob = settings.getString(PREF_USER_DOB,"");
        over_18 = settings.getString(PREF_USER_OVER_18,"");
        phonePrimary = settings.getString(PREF_USER_PHONE_PRIMARY,"");
        gender = settings.getString(PREF_USER_GENDER,"");
    }

    /**
     * Counterpart of readUserProfile that writes only the profile strings. It leaves id, status,
     * verified, picture and the lists as already stored, so it can run after save without losing
     * them.
     */
    public void saveUserProfile(Context context) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        settings.edit()
                .putString(PREF_USER_EMAIL, email)
                .putString(PREF_USER_FIRSTNAME, firstName)
                .putString(PREF_USER_LASTNAME, lastName)
                .putString(PREF_USER_POSTCODE, postcode)
                .putString(PREF_USER_DOB,dob)
                .putString(PREF_USER_OVER_18,over_18)
                .putString(PREF_USER_SUBURB, suburb)
                .putString(PREF_USER_PHONE_PRIMARY, phonePrimary)
                .putString(PREF_USER_GENDER, gender)
                .apply();
    }

    /**
     * Null and empty input both store "", so getFirstName and getName get a string, not null, once
     * this has run.
     */
    public void setFirstName(@Nullable String first) {

        if (TextUtils.isEmpty(first)) {
            firstName = "";
        } else {
            firstName = first;
        }
    }

    @NonNull
    public String getFirstName() {

        return firstName;
    }

    public void setLastName(@Nullable String last) {

        if (TextUtils.isEmpty(last)) {
            lastName = "";
        } else {
            lastName = last;
        }
    }

    @NonNull
    public String getLastName() {

        return lastName;
    }


    @NonNull
    public String getName() {
        // Adds the space only when a first name exists. "Ann" and "Lee" give "Ann Lee", "" and
        // "Lee" give "Lee", and "Ann" and "" give "Ann " with a trailing space.
        return firstName + (TextUtils.isEmpty(firstName) ? "" : " ") + lastName;
    }

    /**
     * Function to read the user from the shared preferences
     * @return The user object with the stored values
     */
    @NonNull
    public static User getUser(Context context) {
        // Fresh instance filled by read, so its lists are non-null even when nothing was saved.
        User user = new User();
        user.read(context);

        return user;
    }

    public static void clearAll(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously before returning, unlike the apply used by the save methods.
        settings.edit().clear().commit();
    }

    @NonNull
    public static String readEmail(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREF_USER_EMAIL, "");
    }

    @NonNull
    public static String readFirstname(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREF_USER_FIRSTNAME, "");
    }

    @NonNull
    public static String readLastname(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREF_USER_LASTNAME, ""); }

    /**
     * Returns 0 when no status has been saved.
     */
    @NonNull
    public static int readStatus(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(PREF_USER_STATUS, 0);
    }

    @NonNull
    public static int readVerified(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(PREF_USER_VERIFIED, 0);
    }

    /**
     * Same joining rule as getName, applied to the stored names instead of the fields.
     */
    @NonNull
    public static String readUsername(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String firstname = settings.getString(PREF_USER_FIRSTNAME,"");
        String lastname = settings.getString(PREF_USER_LASTNAME,"");

        return firstname + (TextUtils.isEmpty(firstname) ? "" : " ") + lastname;
    }

    @NonNull
    public static String readPostCode(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREF_USER_POSTCODE, "");
    }

    @NonNull
    public static String readPhoneNumber(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREF_USER_PHONE_PRIMARY, "");
    }

    @NonNull
    public static String readSanitizedProfilePictureUrl(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String urlString = settings.getString(PREF_USER_PROFILE_PICTURE_URL, "");
        urlString = ZippyApi.addBaseUrlScheme(urlString);
        // Maps a null result from addBaseUrlScheme to "" so the @NonNull contract holds.
        return urlString == null ? "" : urlString;
    }

    @NonNull
    public static String readGender(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREF_USER_GENDER, "");
    }

    /**
     * Returns a new list each call; it is empty when nothing usable is stored.
     */
    @NonNull
    public static ArrayList<UserPoints> readUserPoints(Context context) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        ArrayList<UserPoints> localPoints = new ArrayList<>();
        Gson converter = new Gson();

        UserPoints[] points = null;

        try {
            // Parses into an array rather than a List. Empty storage gives null and bad JSON is
            // logged, and both end as an empty list.
            points = converter.fromJson(settings.getString(PREF_USER_POINTS, ""),
                    UserPoints[].class);
        } catch (Exception e) {
            Log.e("Exception converting user points from json", e);
        }
        if (points != null && points.length > 0) {
            Collections.addAll(localPoints, points);
        }

        return localPoints;
    }

    /**
     * Returns the points of the first stored entry whose business ID matches. It returns -1 when
     * no entry matches, nothing is stored or the JSON cannot be parsed.
     */
    public static int readBusinessPoints(Context context, int businessID) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Gson converter = new Gson();
        List<UserPoints> points = null;

        try {
            points = converter.fromJson(settings.getString(PREF_USER_POINTS, ""),
                    new TypeToken<List<UserPoints>>() {
                    }.getType());

            for(UserPoints p : points) {
                if(p.getBusinessID() == businessID) {

                    return p.getBusinessPoints();
                }
            }
        } catch (Exception e) {
            Log.e("Exception converting user points from json", e);
        }

        return -1;
    }

    /**
     * Same lookup as readBusinessPoints, returning the matching entry's referral field. Null means
     * no match, no stored points or unreadable JSON, and it can also be the entry's own value.
     */
    public static String readBusinessReferral(Context context, int businessID) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Gson converter = new Gson();
        List<UserPoints> points = null;

        try {
            points = converter.fromJson(settings.getString(PREF_USER_POINTS, ""),
                    new TypeToken<List<UserPoints>>() {
                    }.getType());

            for(UserPoints p : points) {
                if(p.getBusinessID() == businessID) {
                    return p.referral;
                }
            }
        } catch (Exception e) {
            Log.e("Exception no referral object found in json", e);
        }

        return null;
    }

    /**
     * Same lookup again for the render field, with null for no match or unreadable data; the
     * Boolean return lets null stand apart from false.
     */
    public static Boolean readBusinessRender(Context context, int businessID) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Gson converter = new Gson();
        List<UserPoints> points = null;

        try {
            points = converter.fromJson(settings.getString(PREF_USER_POINTS, ""),
                    new TypeToken<List<UserPoints>>() {
                    }.getType());

            for (UserPoints p : points) {
                if (p.getBusinessID() == businessID) {
                    return p.render;
                }
            }
        } catch (Exception e) {
            Log.e("Exception no referral object found in json", e);
        }

        return null;
    }

    /**
     * Returns the slug of the first stored QR code, or "" when the list is empty, absent or
     * unreadable; the raw stored text is logged at info level first.
     */
    @NonNull
    public static String readQRCode(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Gson converter = new Gson();
        String returnValue = null;

        try {
            String text = settings.getString(PREF_USER_QRCODES, "");
            Log.i("QRCode String " + text);
            List<QRCode> qrCodes = converter.fromJson(text,
                    new TypeToken<List<QRCode>>() {
                    }.getType());

            if (qrCodes != null && qrCodes.size() > 0) {
                // Returns the first slug
                returnValue = qrCodes.get(0).slug;
            }

        } catch (Exception e) {
            Log.e("Exception converting user qrcodes from json", e);
        }

        return returnValue == null ? "" : returnValue;
    }

    /**
     * Parses the stored QR codes and, when removeDefaultCode is true, drops each code whose
     * encoded version from ZippyQRCode is "01". It never returns null: empty or unreadable storage
     * gives an empty list.
     */
    @NonNull
    public static List<QRCode> readQRCodes(Context context, Boolean removeDefaultCode) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Gson converter = new Gson();
        List<QRCode> qrCodes = null;
        try {
            String text = settings.getString(PREF_USER_QRCODES, "");
            qrCodes = converter.fromJson(text, new TypeToken<List<QRCode>>() { }.getType());

            if(qrCodes != null & removeDefaultCode && qrCodes.size() > 0) {

                // Removal goes through the iterator so the list can shrink during the loop without
                // a ConcurrentModificationException.
                Iterator<QRCode> iter = qrCodes.iterator();
                while(iter.hasNext()) {
                    QRCode qrCodeItem = iter.next();
                    if(ZippyQRCode.getEncodedVersion(qrCodeItem.slug).equals("01")) {
                        iter.remove();
                    }
                }
            }

        } catch (Exception e) {
            Log.e("Exception converting user qrcodes from json", e);
        }

        if (qrCodes == null) {
            qrCodes = new ArrayList<>();
        }

        return qrCodes;
    }

    /**
     * Unlike read, which gives 0, this returns -1 when no id has been stored. The catch covers a
     * value stored under the key with another type, where getInt throws ClassCastException, and
     * also leaves -1.
     */
    public static int readID(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int id = -1;

        try {
            id = settings.getInt(PREF_USER_ID, -1);
        } catch (Exception e) {
            Log.e("Exception converting user points from json", e);
        }
        return id;
    }
}
