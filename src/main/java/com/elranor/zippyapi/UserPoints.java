package com.elranor.zippyapi;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elranor.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * User Points container
 * sample json: "points_wallet": {
 * "points": 0,
 * "business": "\/businesses\/20",
 * "referral": "7",
 * "render": true
 * }
 */
public class UserPoints {

    /**
     * The number of points the user has to spend at this business
     */
    @SerializedName("points")
    public String points = "";

    /**
     * Reference to business that user identified themselves with when obtaining points wallet,
     * e.g. /businesses/9
     */
    @SerializedName("business")
    public String businessUri = "";

    /**
     * Referral code that user can pass to friends to enable a referral mechanism
     */
    @SerializedName("referral")
    public String referral = "";

    /**
     * Whether the points wallet for this business should be rendered on the user’s device
     */
    @SerializedName("render")
    public Boolean render = false;

    /**
     * Points arrive as a string. Null or empty gives 0. Anything Integer.parseInt rejects, such as
     * "12.5" or a value above Integer.MAX_VALUE, is logged and also gives 0.
     */
    public int getBusinessPoints(){
        int pointsValue = 0;
        if (!TextUtils.isEmpty(points)) {
            try {
                pointsValue = Integer.parseInt(points);
            } catch (Exception e) {
                Log.e("Exception converting users point to int", e);
                pointsValue = 0;
            }
        }

        return pointsValue;
    }

    /**
     * Returns -1 unless the URI contains "/business" in any letter case and its first run of
     * uppercase letters or digits parses as an int. "/business/20" and "/businesses/20" give 20,
     * because the lowercase path letters never match.
     */
    public int getBusinessID(){
        int businessID = -1;
        if (businessUri != null && businessUri.toLowerCase().contains("/business")) {
            Pattern pattern = Pattern.compile("[A-Z0-9]{1,}"); // One or more char A-Z or 0-9
            Matcher m = pattern.matcher(businessUri);
            if (m.find()) {
                try {
                    businessID = Integer.parseInt(m.group(0));
                } catch (Exception e) {
                    Log.e("Exception converting business id string to int", e);
                    businessID = -1;
                }
            }
        }
        return businessID;
    }
}
