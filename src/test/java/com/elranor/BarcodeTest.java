/*
 * Checks the format rules of Barcode.isBarcodeValid and how the card edit screen handles a number
 * that fails them. A dialog offers to go back or save anyway, and saving anyway stores the card as
 * CODE_128.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elranor.model.LoyaltyCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest extends ApiTest {

    @Test
    public void numbersAreCheckedAgainstTheStoresFormats() {
        assertTrue(Barcode.isBarcodeValid("9300000000019", "EAN_13"));
        // EAN-13 weights the first twelve digits 1,3,1,3…: 9·1 + 3·3 + 1·3 = 21, so the check
        // digit is (10 − 1) mod 10 = 9. That matches ...019 and not ...012.
        assertFalse(Barcode.isBarcodeValid("9300000000012", "EAN_13")); // wrong check digit
        assertTrue(Barcode.isBarcodeValid("PT-1234 abc", "CODE_128"));
        // é is outside the ASCII set that CODE_128 encodes.
        assertFalse(Barcode.isBarcodeValid("caf\u00e9", "CODE_128"));
        assertTrue(Barcode.isBarcodeValid("any text, http://x.example/1", "QR_CODE"));
        // An unknown format name makes any number invalid.
        assertFalse(Barcode.isBarcodeValid("12345", "NO_SUCH_FORMAT"));
    }

    @Test
    public void typedNumberWithAWrongCheckDigitShowsTheErrorAndIsNotSavedUnlessSavedAnyway() {
        signIn();
        // Corner Grocer uses EAN_13, so the typed number is checked as EAN_13.
        LoyaltyCardEditActivity edit = AddCardTest.scan(AddCardTest.pickStore("grocery").get(), null);
        EditText number = edit.findViewById(R.id.card_number);
        number.setText("9300000000012");
        edit.findViewById(R.id.btn_ok).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.card_number_invalid_format), dialog.getContentView().getText().toString());
        // NEGATIVE goes back to editing, and the server still has only the account's existing
        // card.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(1, api.cards("demo@example.com").size());

        number.setText("9300000000019");
        edit.findViewById(R.id.btn_ok).performClick();
        waitFor(edit::isFinishing);
        assertEquals("Corner Grocer|9300000000019|EAN_13|logocornergrocer.png", AddCardTest.serverCard(api, 1));

        // Edited to a number EAN_13 can't draw and saved anyway, it is CODE_128 on the server too.
        LoyaltyCardDetailActivity.launch(edit, null, (LoyaltyCard) shadowOf(edit).getResultIntent().getSerializableExtra(LoyaltyCardEditActivity.EXTRA_CARD_ITEM));
        LoyaltyCardDetailActivity detail = Robolectric.buildActivity(LoyaltyCardDetailActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.btn_edit).performClick();
        LoyaltyCardEditActivity again = Robolectric.buildActivity(LoyaltyCardEditActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ((EditText) again.findViewById(R.id.card_number)).setText("CG-7781");
        again.findViewById(R.id.btn_ok).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(again::isFinishing);
        assertEquals("Corner Grocer|CG-7781|CODE_128|logocornergrocer.png", AddCardTest.serverCard(api, 1));
    }
}
