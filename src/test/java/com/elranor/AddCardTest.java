/*
 * Drives adding a loyalty card from the cards tab: the picker, a store search, and the scan screen
 * fed either a decoded barcode or the no-scan button. The edit screen then saves the card, and the
 * test checks what the test API server stores. The static helpers openPicker, pickStore, scan and
 * serverCard are also used by BarcodeTest, in that order.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.elranor.stub.ApiStubServer;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AddCardTest extends ApiTest {

    /** The picker, from the cards tab's "Add New Card" cell; a search by tag picks the one store found. */
    static ActivityController<LoyaltyCardAddActivity> openPicker() {
        MainActivity main = CardsTabTest.startMain();
        // Child 0 of the cards list is the add cell, and the picker is built from the intent that
        // its click started.
        CardsTabTest.openCardsTab(main, 2).getChildAt(0).performClick();
        return Robolectric.buildActivity(LoyaltyCardAddActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static ActivityController<LoyaltyCardAddActivity> pickStore(String search) {
        ActivityController<LoyaltyCardAddActivity> add = openPicker();
        ((EditText) add.get().findViewById(R.id.search)).setText(search);
        RecyclerView list = add.get().findViewById(R.id.list);
        // The row may not be there at once, so the click waits until the search shows exactly one
        // row.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        return add;
    }

    /** The scan screen the picker started: the camera's decode goes to its callback; null: "no barcode". */
    static LoyaltyCardEditActivity scan(LoyaltyCardAddActivity add, Result decoded) {
        // The scan screen was started for a result, so its intent is taken now to route the result
        // back later.
        ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
        // Camera permission is granted before the scan screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LoyaltyCardScanActivity scan = Robolectric.buildActivity(LoyaltyCardScanActivity.class, started.intent).setup().get();
        if (decoded != null) {
            CompoundBarcodeView view = scan.findViewById(R.id.barcode_scanner);
            // The barcode view keeps its listener in a private field named callback. Calling it
            // with the Result acts as a decode from the camera.
            ReflectionHelpers.<BarcodeCallback>getField(view.getBarcodeView(), "callback").barcodeResult(new BarcodeResult(decoded, null));
        } else {
            scan.findViewById(R.id.btn_no_scan).performClick();
        }
        // Either path must finish the scan screen, or there would be no result to pass back.
        assertTrue(scan.isFinishing());
        // Hands the scan result to the picker, which then starts the edit screen built next.
        shadowOf(add).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        return Robolectric.buildActivity(LoyaltyCardEditActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
    }

    /** The account's i-th card on the server: name|number|format|logo. */
    static String serverCard(ApiStubServer api, int i) {
        // Index 0 holds the account's existing card, so a newly saved card is read at index 1.
        JsonObject c = api.cards("demo@example.com").get(i);
        return c.get("name").getAsString() + "|" + c.get("bar_code").getAsString() + "|"
                + c.get("bar_code_type").getAsString() + "|" + c.get("image").getAsString();
    }

    @Test
    public void scannedCardIsSavedToTheAccountAndThePickerCloses() {
        signIn();
        // The search petrol finds one store, saved as Fuel Stop.
        ActivityController<LoyaltyCardAddActivity> add = pickStore("petrol");
        LoyaltyCardEditActivity edit = scan(add.get(), new Result("9300000000019", null, null, BarcodeFormat.EAN_13));

        assertEquals("9300000000019", ((EditText) edit.findViewById(R.id.card_number)).getText().toString());
        edit.findViewById(R.id.btn_ok).performClick();
        waitFor(edit::isFinishing);
        // The EAN_13 format comes from the decode, and the logo from the picked store.
        assertEquals("Fuel Stop|9300000000019|EAN_13|logofuelstop.png", serverCard(api, 1));
        // Back on the picker: the card is stored on this device, so it closes.
        add.pause().resume();
        assertTrue(add.get().isFinishing());
    }

    @Test
    public void customCardNeedsTheTypedStoreName() {
        signIn();
        LoyaltyCardAddActivity add = openPicker().get();
        add.findViewById(R.id.custom_card).performClick();
        // A custom card also passes through the scan screen, and null takes the no-scan button.
        LoyaltyCardEditActivity edit = scan(add, null);
        EditText name = edit.findViewById(R.id.card_store_name);
        ((EditText) edit.findViewById(R.id.card_number)).setText("GYM-42");
        edit.findViewById(R.id.btn_ok).performClick();
        // The number alone is refused with an error on the name field, and nothing is saved yet.
        assertEquals("Please enter name of store", String.valueOf(name.getError()));

        name.setText("Gym");
        edit.findViewById(R.id.btn_ok).performClick();
        waitFor(edit::isFinishing);
        // With no store picked, the card takes CODE_128 and logoother.png.
        assertEquals("Gym|GYM-42|CODE_128|logoother.png", serverCard(api, 1));
    }
}
