/*
 * Request body for updating a user's profile. Gson writes each field under its annotated key,
 * wrapped in an "object" container by ZippyApi's converter, and every value travels as a string,
 * including over_18 and dob.
 */
package com.elranor.zippyapi;

import com.google.gson.annotations.SerializedName;

public class UserUpdateBody {

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("over_18")
    public String over_18;

    @SerializedName("phone_primary")
    public String phonePrimary;

    @SerializedName("gender")
    public String gender;

    @SerializedName("dob")
    public String dob;

    @SerializedName("postcode")
    public String postcode;

    @SerializedName("suburb")
    public String suburb;

    @SerializedName("email")
    public String email;
}
