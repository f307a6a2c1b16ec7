package com.elranor.zippyapi;

import com.google.gson.annotations.SerializedName;

/**
 * A class for holding the container for information of object returned from API
 */
public class CardObject {

    /** The object body */
    public Body object;

    /**
     * A class for holding the information of a card
     */
    public static class Body {

        /** The name of store that owns the card */
        @SerializedName("name") public String storeName;

        /** The barcode type */
        @SerializedName("bar_code_type") public String barcodeFormat;

        /** The card number */
        @SerializedName("bar_code") public String cardNumber;

        /** The file name of the card image */
        @SerializedName("image") public String logoFilename;

        /** The card's id */
        @SerializedName("id") public int cardID;

        /** The description of the card */
        @SerializedName("description") public String description;

        /** The status of the card */
        @SerializedName("status") public int status;

        /**
         * Gson leaves this null when the response has no "metadata" key.
         */
        @SerializedName("metadata") public Metadata metadata;
    };

    public static class Metadata {

        /**
         * Null when "ekka" is absent, so reading a ticket type needs a null check at both metadata
         * and ekka.
         */
        @SerializedName("ekka") public Ekka ekka;

    }

    public static class Ekka {
        /**
         * The field name keeps the JSON key's capitalisation exactly.
         */
        @SerializedName("TicketType") public String TicketType;
    }
}
