/*
 * Seeds the previous app's SQLite card database and checks that logging in moves its rows to the
 * account. oldDatabase writes the file, and SyncTest.logIn triggers the migration. The tests then
 * poll the fake server's card list, the analytics tracker and whether the file still exists. The
 * first test shows unusable rows are skipped and the file is deleted. The second shows a refused
 * row keeps the file until a later login succeeds.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    /** The cards database as the previous app generation left it on the device. */
    static File oldDatabase(String[]... rows) {
        // The path comes from the app context under this exact file name, so the migration finds
        // the file where it looks for it.
        File file = ZippyApp.getAppContext().getDatabasePath("Zippy_database.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE cards (card_number TEXT, merchant_name TEXT)");
        for (String[] row : rows) {
            // The values go in as bind arguments, so an empty number and a null merchant are
            // stored exactly as given.
            old.execSQL("INSERT INTO cards (card_number, merchant_name) VALUES (?, ?)", row);
        }
        old.close();
        return file;
    }

    @Test
    public void oldAppsCardsGoToTheAccountAtLoginAndItsDatabaseIsDeleted() {
        Context ctx = ZippyApp.getAppContext();
        File file = oldDatabase(new String[][]{{"9300000000019", "Fuel"}, {"12345", "Corner Grocer"},
                {"777", "Video Barn"}, {"", "Fuel"}, {"888", null}});

        SyncTest.logIn();
        // The five seeded rows include an empty card number and a null merchant, and neither is
        // sent. That leaves three uploads on top of the one card the demo account already holds,
        // hence four.
        waitFor(() -> !file.exists() && api.cards("demo@example.com").size() == 4);
        // Sent concurrently, so in any order. Corner Grocer's is not an EAN-13 number: sent without a format.
        assertEquals(new HashSet<>(Arrays.asList("Fuel Stop|9300000000019|EAN_13|logofuelstop.png",
                "Corner Grocer|12345||logocornergrocer.png", "Video Barn|777||logoother.png")),
                new HashSet<>(Arrays.asList(AddCardTest.serverCard(api, 1), AddCardTest.serverCard(api, 2),
                        AddCardTest.serverCard(api, 3))));
        // The device's own card store also reaches four, so the uploaded cards come back into the
        // local list.
        waitFor(() -> LoyaltyCard.load(ctx).size() == 4);
    }

    @Test
    public void aCardTheServerRefusesStaysForTheNextLoginAndIsSentOnce() {
        File file = oldDatabase(new String[][]{{"12345", "Corner Grocer"}, {"777", "Video Barn"}});
        api.refuseCardUploads("777");
        SyncTest.logIn();
        // Waiting for both the error hit and two server cards (one existing plus the accepted
        // upload) ensures both uploads were settled before the file is checked.
        waitFor(() -> ZippyApp.getTracker().getSentHits().toString().contains("Error saving legacy card")
                && api.cards("demo@example.com").size() == 2);
        // One row failed, so the old database must survive for a retry.
        assertTrue(file.exists());

        api.refuseCardUploads(null);
        SyncTest.logIn();
        waitFor(() -> !file.exists());
        // Three rather than four: the card accepted at the first login is not uploaded again.
        assertEquals(3, api.cards("demo@example.com").size());
        // Index 2 is the retried card, added after the pre-existing card and the first login's
        // upload.
        assertEquals("Video Barn|777||logoother.png", AddCardTest.serverCard(api, 2));
    }
}
