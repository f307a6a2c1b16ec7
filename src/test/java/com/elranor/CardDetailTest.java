/*
 * Exercises the card detail screen for the account's existing card. It shows a barcode image that
 * decodes back to the same number, takes edits back through the edit screen's result, and deletes
 * the card from both the server and the device. A card only ever saved locally is deleted offline
 * without touching the server.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elranor.model.LoyaltyCard;
import com.elranor.storesDB.StoresDB;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CardDetailTest extends ApiTest {

    static String text(LoyaltyCardDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Deletion needs the confirmation dialog's POSITIVE button; the first click only asks.
     */
    static void delete(LoyaltyCardDetailActivity detail) {
        detail.findViewById(R.id.btn_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void showsTheCardsBarcodeEditsAndDeletesIt() throws Exception {
        signIn();
        MainActivity main = CardsTabTest.startMain();
        // Child 1 is the account's existing card, since child 0 is the add cell.
        CardsTabTest.openCardsTab(main, 2).getChildAt(1).performClick();
        LoyaltyCardDetailActivity detail = Robolectric.buildActivity(LoyaltyCardDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Coffee Club 9300000000017", text(detail, R.id.card_store_name) + " " + text(detail, R.id.card_number));
        // The barcode is read back from the rendered bitmap with ZXing, so the assertion covers
        // the drawing and not just the stored text.
        Bitmap bar = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.img_barcode)).getDrawable()).getBitmap();
        int[] px = new int[bar.getWidth() * bar.getHeight()];
        // getPixels fills px row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        bar.getPixels(px, 0, bar.getWidth(), 0, 0, bar.getWidth(), bar.getHeight());
        Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bar.getWidth(), bar.getHeight(), px))));
        // The card number 9300000000017 was drawn as CODE_128.
        assertEquals("9300000000017 CODE_128", read.getText() + " " + read.getBarcodeFormat());

        detail.findViewById(R.id.btn_edit).performClick();
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        LoyaltyCardEditActivity edit = Robolectric.buildActivity(LoyaltyCardEditActivity.class, started.intent).setup().get();
        ((EditText) edit.findViewById(R.id.card_description)).setText("Gold member");
        edit.findViewById(R.id.btn_ok).performClick();
        waitFor(edit::isFinishing);
        // The edit screen's result is delivered by hand so the detail screen refreshes from it.
        shadowOf(detail).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Gold member", text(detail, R.id.card_description));
        assertEquals("Gold member", api.cards("demo@example.com").get(0).get("description").getAsString());

        delete(detail);
        waitFor(detail::isFinishing);
        // Both the server and the device lose the card.
        assertTrue(api.cards("demo@example.com").isEmpty());
        assertNull(LoyaltyCard.load(detail, 1));
    }

    @Test
    public void aCardNeverSyncedIsDeletedOnThisDeviceOnly() {
        signIn();
        ZippyApp.resetRefreshTimer(); // synced a moment ago, so no sync on resume
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The card is built from a store in the local store database and saved without any API
        // call.
        LoyaltyCard card = new LoyaltyCard(StoresDB.getInstance(main).getStore("logopageturner.png"));
        card.cardNumber = "PT-1";
        LoyaltyCard.save(main, card);
        // With no active network, the delete cannot reach the server.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        LoyaltyCardDetailActivity.launch(main, null, card);
        LoyaltyCardDetailActivity detail = Robolectric.buildActivity(LoyaltyCardDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The never-synced card is found under -1.
        assertNotNull(LoyaltyCard.load(detail, -1));
        delete(detail);
        // There is no waitFor here: the screen finishes right after the confirmation.
        assertTrue(detail.isFinishing());
        assertNull(LoyaltyCard.load(detail, -1));
        // The account's card on the server is untouched.
        assertEquals(1, api.cards("demo@example.com").size());
    }
}
