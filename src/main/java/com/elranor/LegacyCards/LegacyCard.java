package com.elranor.LegacyCards;

/**
 * A card stored in the Legacy Cards DB
 *
 */

public class LegacyCard {

    /**
     * Filled from the card_number and merchant_name columns.
     */
    public String cardNumber;
    public String merchantName;

}
