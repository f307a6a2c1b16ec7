package com.elranor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elranor.model.LoyaltyCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LegacyCardsTest extends ApiTest {

    @Test
    public void oldAppsCardsGoToTheAccountAtLoginAndItsDatabaseIsDeleted() {
        Context ctx = ZippyApp.getAppContext();
        // As the previous app generation left it on the device.
        File file = ctx.getDatabasePath("Zippy_database.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE cards (card_number TEXT, merchant_name TEXT)");
        String[][] rows = {{"9300000000019", "Fuel"}, {"12345", "Corner Grocer"}, {"777", "Video Barn"},
                {"", "Fuel"}, {"888", null}};
        for (String[] row : rows) {
            old.execSQL("INSERT INTO cards (card_number, merchant_name) VALUES (?, ?)", row);
        }
        old.close();

        SyncTest.logIn();
        waitFor(() -> !file.exists() && api.cards("demo@example.com").size() == 4);
        // Sent concurrently, so in any order. Corner Grocer's is not an EAN-13 number: sent without a format.
        assertEquals(new HashSet<>(Arrays.asList("Fuel Stop|9300000000019|EAN_13|logofuelstop.png",
                "Corner Grocer|12345||logocornergrocer.png", "Video Barn|777||logoother.png")),
                new HashSet<>(Arrays.asList(AddCardTest.serverCard(api, 1), AddCardTest.serverCard(api, 2),
                        AddCardTest.serverCard(api, 3))));
        waitFor(() -> LoyaltyCard.load(ctx).size() == 4);
    }
}
