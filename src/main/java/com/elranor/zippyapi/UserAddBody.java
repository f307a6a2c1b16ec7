/*
 * Request body for creating a user. Gson writes each field under its annotated snake_case key, and
 * ZippyApi's Gson setup wraps the whole body in an "object" container. setName fills the first and
 * last name fields from one full name, and Agreements nests three integer consent values under
 * "agreement".
 */
package com.elranor.zippyapi;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class UserAddBody {

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("email")
    public String email;

    @SerializedName("password")
    public String password;

    @SerializedName("gender")
    public String gender;

    @SerializedName("origin")
    public String origin;

    @SerializedName("agreement")
    public Agreements agreements;

    /**
     * Splits at the first space only, so "Ann Lee Smith" gives firstName "Ann" and lastName "Lee
     * Smith". A null name sets both fields to empty strings.
     */
    public void setName(@Nullable String name) {
        if (name == null) {
            firstName = "";
            lastName = "";
        } else {
            int index = name.indexOf(" ");
            // A name with no space gives -1, and a leading space gives 0; both keep the whole name
            // as firstName. For example, " Ann" becomes firstName " Ann" with an empty lastName.
            if (index > 0) {
                firstName = name.substring(0, index);
                lastName = name.substring(index + 1);
            } else {
                firstName = name;
                lastName = "";
            }
        }
    }

    public class Agreements {
        @SerializedName("privacy")
        public int privacy;
        @SerializedName("privacy_collection")
        public int privacy_collection;
        @SerializedName("terms")
        public int terms;
    }
}
