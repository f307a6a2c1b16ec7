package com.elranor.zippyapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A business object
 */
public class Business implements Serializable {

    /**
     * Name of the preferences file. Each key is a business id as a decimal string and each value
     * is that business as Gson JSON; load(Context) parses every key as an int, so this file must
     * hold nothing else.
     */
    public static final String PREFS_NAME = "Business";

    /**
     * A status for the business to indicate enable
     */
    public static final int ENABLED = 1;

    /**
     * The business identifier
     */
    @SerializedName("id")
    public int id;

    /**
     * The status of the business
     */
    @SerializedName("status")
    public int status;

    /**
     * The name of the business
     */
    @SerializedName("name")
    public String name;

    /**
     * The uri of the business
     */
    @SerializedName("uri")
    public String uri;

    /**
     * The url of the business
     */
    @SerializedName("url")
    public String url;

    /**
     * The address of the business
     */
    @SerializedName("address_line1")
    public String addressLine1;

    /**
     * The address of the business
     */
    @SerializedName("address_line2")
    public String addressLine2;

    /**
     * The suburb of the business
     */
    @SerializedName("suburb")
    public String suburb;

    /**
     * The state the business resides in
     */
    @SerializedName("state")
    public String state;

    /**
     * The postcode of the business
     */
    @SerializedName("postcode")
    public String postcode;

    /**
     * The phone number of the business
     */
    @SerializedName("phone_primary")
    public String phone;

    /**
     * The path to the businesses logo
     */
    @SerializedName("logo")
    public String logo;

    /**
     * A list of rewards associated to the business
     */
    @SerializedName("rewards")
    public Reward rewards[];

    /**
     * The location of the business
     */
    @SerializedName("location")
    public Location location;

    /**
     * The configuration of the business
     */
    @SerializedName("config")
    public BusinessConfig config;

    @Nullable
    public String getSanitizedLogoUrl() {
        // May return null, as the annotation says.
        return ZippyApi.addBaseUrlScheme(logo);
    }

    /**
     * Function to delete all businesses saved in the shared preferences
     * @param context Android context used to access shared preferences
     */
    public static void clearAll(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the file is empty when this returns, unlike the save
        // methods, which use apply.
        settings.edit().clear().commit();
    }

    /**
     * Function to save a single business to shared preferences
     * @param context - Android context used to access shared pref
     * @param business - Business to be saved
     */
    public static void save(Context context, @NonNull Business business) {
        Gson gson = new Gson();
        String json = gson.toJson(business);
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Keyed by id, so saving a business with an existing id replaces the earlier entry.
        settings.edit().putString(String.valueOf(business.id), json).apply();
    }
    /**
     * Function to save a list of businesses to shared preferences
     * @param context - Android context used to access shared pref
     * @param business - The list of businesses to save
     */
    public static void save(Context context, @NonNull List<Business> business) {

        Gson gson = new Gson();

        // An empty list writes nothing and opens no editor.
        if (business.size() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = settings.edit();

            for (Business b : business) {
                String json = gson.toJson(b);
                prefsEditor.putString(String.valueOf(b.id), json);
            }
            // One apply for the whole list; if the list repeats an id, the last business with that
            // id wins.
            prefsEditor.apply();
        }
    }

    /**
     * Function to load a list of all the cached businesses in shared preferences
     * @param context - Android context used to access shared pref
     * @return A HashMap of businesses, with the key being the business ID
     */
    @Nullable
    public static Map<Integer, Business> load(Context context) {

        // Returns an empty map, not null, when nothing is cached.
        Map<Integer, Business> businesses = new HashMap<>();
        Map<String,?> keys = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()) {
            Gson gson = new Gson();
            Business business = gson.fromJson(entry.getValue().toString(), Business.class);
            // The key is turned back into the id, e.g. "42" becomes 42.
            businesses.put(Integer.valueOf(entry.getKey()), business);
        }
        return businesses;
    }

    /**
     * Function to load a specific business from shared preferences
     * @param context - Android context used to access shared pref
     * @param businessID - The business ID to use to lookup in the pref
     * @return The business that was requested or null
     */
    @Nullable
    public static Business load(Context context, int businessID) {
        Business business = null;
        // Reads every entry to look up one key.
        Map<String,?> keys = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll();

        String id = String.valueOf(businessID);

        if (keys.containsKey(id)) {
            Gson gson = new Gson();
            // Stays null when the id was never saved.
            business = gson.fromJson(keys.get(id).toString(), Business.class);
        }
        return business;


    }
}
