/*
 * Checks how LoyaltyCard.updateFromServer merges the server's card list into the cards saved on
 * the device. Three cards are saved first, the third marked deleted, and then a list of five
 * server cards is merged. Afterwards card 1 keeps its stored fields, card 2, which the list leaves
 * out, is gone, and card 3 takes the server's details. New cards 4 to 6 are added, and their store
 * details depend on the logo file name.
 */
package com.elranor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.elranor.ZippyApp;
import com.elranor.zippyapi.CardBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardSyncTest {

    /**
     * Builds a server card from the four fields the test varies.
     */
    static CardBody fromServer(int id, String name, String logo, String format) {
        CardBody b = new CardBody();
        b.cardID = id;
        b.storeName = name;
        b.logoFilename = logo;
        b.barcodeFormat = format;
        return b;
    }

    /**
     * Joins the compared fields with "|". Null fields print as "null", which some assertions strip
     * with replace.
     */
    static String fields(LoyaltyCard c) {
        return c.storeName + "|" + c.barcodeFormat + "|" + c.homepage + "|" + c.isNumeric + "|" + c.backgroundColor + "|" + c.customCard;
    }

    @Test
    public void serverListIsMergedIntoTheStoredCards() {
        Context ctx = ZippyApp.getAppContext();
        String[] local = {"Kept as stored", "Gone from the server", "Deleted here"};
        for (int id = 1; id <= 3; id++) {
            // Every local card uses logoother.png and these constructor values. Card 1's expected
            // colour 1 and custom-card flag come from here, since the merge leaves that card as
            // stored.
            LoyaltyCard card = new LoyaltyCard(fromServer(id, local[id - 1], "logoother.png", ""), "", "", false, 1);
            card.deleted = id == 3;
            LoyaltyCard.save(ctx, card);
        }

        LoyaltyCard.updateFromServer(ctx, new CardBody[]{
                fromServer(1, "Renamed on the server", "logoother.png", ""),
                fromServer(3, "Petal & Stem", "logopetalstem.png", "QR_CODE"),
                fromServer(4, "Fuel Stop", "logofuelstop.png", ""),
                fromServer(5, "Market", "logonosuchstore.png", null),
                fromServer(6, "Gym", "logoother.png", null)});

        // The stored name wins over "Renamed on the server".
        assertEquals("Kept as stored|||false|1|true", fields(LoyaltyCard.load(ctx, 1)).replace("null", ""));
        assertNull(LoyaltyCard.load(ctx, 2));
        assertEquals("Petal & Stem|QR_CODE|https://petalstem.example|false|-5434281|false", fields(LoyaltyCard.load(ctx, 3)));
        // For the Fuel Stop logo the merge supplies EAN_13 and the numeric flag, although the
        // server sent an empty format.
        assertEquals("Fuel Stop|EAN_13|https://fuelstop.example|true|-415707|false", fields(LoyaltyCard.load(ctx, 4)));
        // An unknown logo gives no homepage, colour -1 and no custom-card flag, while
        // logoother.png in the next line does mark a custom card.
        assertEquals("Market|||false|-1|false", fields(LoyaltyCard.load(ctx, 5)).replace("null", ""));
        assertEquals("Gym|||false|-1|true", fields(LoyaltyCard.load(ctx, 6)).replace("null", ""));
        // Five cards remain: 1, 3, 4, 5 and 6.
        assertEquals(5, LoyaltyCard.load(ctx).size());
    }
}
