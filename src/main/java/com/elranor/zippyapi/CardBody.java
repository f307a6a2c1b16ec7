package com.elranor.zippyapi;

import com.google.gson.annotations.SerializedName;

/**
 * A class for holding the information to add a new card
 */
public class CardBody {

    /** The name of store that owns the card */
    @SerializedName("name") public String storeName;

    /** The barcode type */
    @SerializedName("bar_code_type") public String barcodeFormat;

    /** The card number */
    @SerializedName("bar_code") public String cardNumber;

    /** The file name of the card image */
    @SerializedName("image") public String logoFilename;

    /** The user associated to the card */
    @SerializedName("user") public String userUri;

    /** The card's id */
    @SerializedName("id") public int cardID;

    /** The description of the card */
    @SerializedName("description") public String description;

    /** The status of the card */
    @SerializedName("status") public int status;
}
