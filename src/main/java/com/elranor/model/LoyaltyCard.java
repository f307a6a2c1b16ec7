/*
 * Models a loyalty card and stores each card as a Gson JSON string in the LoyaltyCards shared
 * preferences, keyed by the decimal form of its cardID. A card is built either from a StoresDB
 * Store template or from a server CardBody. For a server card, display data is looked up by logo
 * filename. updateFromServer reconciles the stored set against the server list by ID: it removes
 * local cards the server lacks and saves cards it newly sends. The list form of load returns
 * non-deleted cards sorted by store name, while compareTo orders cards by cardID.
 */
package com.elranor.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.elranor.storesDB.Store;
import com.elranor.storesDB.StoresDB;
import com.elranor.zippyapi.CardBody;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Represents a loyalty card
 */
public class LoyaltyCard implements Serializable, Comparable<LoyaltyCard> {

    /**
     * The clearAll, save, delete and both load methods all open this preference file in private
     * mode; it holds one entry per card.
     */
    public static final String PREFS_NAME = "LoyaltyCards";

    @SerializedName("store_name")
    public String storeName;

    @SerializedName("description")
    public String description;

    @SerializedName("card_number")
    public String cardNumber;

    @SerializedName("barcode_format")
    public String barcodeFormat;

    @SerializedName("status")
    public int status;

    @SerializedName("id")
    public int cardID;

    @SerializedName("lastSynced")
    public long lastSynced;

    @SerializedName("dirty")
    public boolean dirty;

    /**
     * load(Context) filters out cards with this flag set, but load(Context, int) still returns
     * them.
     */
    @SerializedName("deleted")
    public boolean deleted;

    @SerializedName("homepage")
    public String homepage;

    @SerializedName("logo_filename")
    public String logoFilename;

    @SerializedName("is_numeric")
    public boolean isNumeric;

    @SerializedName("background_color")
    public int backgroundColor;

    /**
     * True when the logo filename is exactly "logoother.png". Such cards skip the store lookup
     * and, when built from a template, start with an empty store name.
     */
    @SerializedName("custom_card")
    public boolean customCard;

    @SerializedName("TicketType")
    public String TicketType;

    public LoyaltyCard() {
    }

    /**
     * Only homepage, numeric flag and colour come straight from the arguments. barcodeFormat is
     * just a fallback for a null or empty server value. lastSynced is stamped with the current
     * wall-clock time in milliseconds.
     */
    public LoyaltyCard(CardBody cardFromServer, String homepage,
                       String barcodeFormat,
                       boolean isNumeric,
                       int color) {
        // construct from card from server
        customCard = "logoother.png".equals(cardFromServer.logoFilename);
        storeName = cardFromServer.storeName;
        logoFilename = cardFromServer.logoFilename;
        description = cardFromServer.description;
        cardNumber = cardFromServer.cardNumber;
        this.barcodeFormat = cardFromServer.barcodeFormat;
        status = cardFromServer.status;
        cardID = cardFromServer.cardID;
        lastSynced = System.currentTimeMillis();
        dirty = false;
        deleted = false;
        this.homepage = homepage;
        this.isNumeric = isNumeric;
        this.backgroundColor = color;
        // Example: an empty server format with a non-empty argument takes the argument; if both
        // are empty, the server's empty or null value stays.
        if (TextUtils.isEmpty(this.barcodeFormat) && !TextUtils.isEmpty(barcodeFormat)) {
            // fill it in with the supplied barcode format if empty in card from server
            this.barcodeFormat = barcodeFormat;
        }
    }

    /**
     * Builds an unsaved card from a store template with an empty number and status 1; with cardID
     * -1, save would key it as "-1".
     */
    public LoyaltyCard(Store store) {
        // construct from template
        customCard = "logoother.png".equals(store.logoFilename);
        storeName = (customCard ? "" : store.name);
        homepage = store.homepage;
        logoFilename = store.logoFilename;
        backgroundColor = store.color;
        isNumeric = store.isNumeric;
        barcodeFormat = store.barcodeFormat;
        cardNumber = "";
        status = 1;
        dirty = false;
        deleted = false;
        lastSynced = 0;
        cardID = -1;
    }

    /**
     * Uses commit, so the file is emptied synchronously before this returns; save and delete use
     * apply instead.
     */
    public static void clearAll(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                LoyaltyCard.PREFS_NAME, Context.MODE_PRIVATE);
        sharedPrefs.edit().clear().commit();
    }

    /**
     * Overwrites any entry with the same cardID, so saving a card twice keeps one copy.
     */
    public static void save(Context context, @NonNull LoyaltyCard card) {
        Gson gson = new Gson();
        String json = gson.toJson(card);
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                LoyaltyCard.PREFS_NAME, Context.MODE_PRIVATE);
        sharedPrefs.edit()
                .putString(String.valueOf(card.cardID), json)
                .apply();
    }

    public static void delete(Context context, int cardID) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                LoyaltyCard.PREFS_NAME, Context.MODE_PRIVATE);
        sharedPrefs.edit().remove(String.valueOf(cardID)).apply();
    }

    public static void updateFromServer(Context context,
                                        @NonNull CardBody[] cardsFromServer) {
        // This list excludes cards flagged deleted, so a server card whose ID matches only a
        // deleted-flagged entry counts as new and overwrites that entry.
        List<LoyaltyCard> cards = load(context);
        // Check for deleted cards
        for (LoyaltyCard card : cards) {
            boolean found = false;
            for (CardBody cardFromServer : cardsFromServer) {
                if (card.cardID == cardFromServer.cardID) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                delete(context, card.cardID);
            }
        }
        // Check for new cards
        for (CardBody cardFromServer : cardsFromServer) {
            boolean found = false;
            for (LoyaltyCard card : cards) {
                if (card.cardID == cardFromServer.cardID) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // found a new card
                LoyaltyCard newLoyaltyCard = null;
                // Non-custom cards are matched by logo filename through StoresDB.getStore, which
                // ignores the hide flag.
                if (!"logoother.png".equals(cardFromServer.logoFilename)) {
                    // is not a custom card
                    // get store from store DB matching logo filename
                    Store store = StoresDB.getInstance(context).getStore(cardFromServer.logoFilename);
                    if (store != null) {
                        // only gets homepage, barcode format, color, and isNumeric from store
                        newLoyaltyCard = new LoyaltyCard(cardFromServer,
                                store.homepage, store.barcodeFormat,
                                store.isNumeric, store.color);
                    }
                }
                // Fallback gives an empty homepage, a non-numeric card and a white background; the
                // card keeps whatever barcode format the server sent.
                if (newLoyaltyCard == null) {
                    // store not found or custom card
                    // construct from the CardBody
                    newLoyaltyCard = new LoyaltyCard(cardFromServer, "", "", false, Color.WHITE);
                }
                // save new loyalty card
                save(context, newLoyaltyCard);
            }
        }
    }

    /**
     * Each preference value is read through toString and decoded as a LoyaltyCard. Deleted cards
     * are dropped and the rest are sorted by storeName.
     */
    @NonNull
    public static List<LoyaltyCard> load(@NonNull Context context) {
        List<LoyaltyCard> cardList = new ArrayList<>();
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                LoyaltyCard.PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> keys = sharedPrefs.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            Gson gson = new Gson();
            LoyaltyCard card = gson.fromJson(entry.getValue().toString(), LoyaltyCard.class);
            if (!card.deleted) {
                // only load cards not marked as deleted
                cardList.add(card);
            }
        }
        // sort by store name
        Collections.sort(cardList, new OrderByStoreName());
        return cardList;
    }

    /**
     * Looks up the same decimal key that save writes. Returns null when the key is absent, and
     * does not check the deleted flag.
     */
    @Nullable
    public static LoyaltyCard load(Context context, int cardID) {
        LoyaltyCard card = null;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                LoyaltyCard.PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> keys = sharedPrefs.getAll();
        String keyStr = String.valueOf(cardID);
        if (keys.containsKey(keyStr)) {
            Gson gson = new Gson();
            card = gson.fromJson(keys.get(String.valueOf(cardID)).toString(),
                    LoyaltyCard.class);
        }
        return card;
    }

    /**
     * Numeric order by cardID, e.g. -1 sorts before 5; store-name order is a separate comparator
     * used by load.
     */
    @Override
    public int compareTo(@NonNull LoyaltyCard o) {
        return cardID > o.cardID ? 1 : (cardID < o.cardID ? -1 : 0);
    }

    // sorts cards by store name alphabetically A-Z, case-sensitive
    private static class OrderByStoreName implements Comparator<LoyaltyCard> {
        /**
         * String.compareTo puts uppercase before lowercase, e.g. "Zeta" sorts before "alpha".
         */
        @Override
        public int compare(LoyaltyCard o1, LoyaltyCard o2) {
            return o1.storeName.compareTo(o2.storeName);
        }
    }
}
