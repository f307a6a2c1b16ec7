package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest extends ApiTest {

    @Test
    public void numbersAreCheckedAgainstTheStoresFormats() {
        assertTrue(Barcode.isBarcodeValid("9300000000019", "EAN_13"));
        assertFalse(Barcode.isBarcodeValid("9300000000012", "EAN_13")); // wrong check digit
        assertTrue(Barcode.isBarcodeValid("PT-1234 abc", "CODE_128"));
        assertFalse(Barcode.isBarcodeValid("caf\u00e9", "CODE_128"));
        assertTrue(Barcode.isBarcodeValid("any text, http://x.example/1", "QR_CODE"));
        assertFalse(Barcode.isBarcodeValid("12345", "NO_SUCH_FORMAT"));
    }

    @Test
    public void typedNumberWithAWrongCheckDigitShowsTheErrorAndIsNotSaved() {
        signIn();
        LoyaltyCardEditActivity edit = AddCardTest.scan(AddCardTest.pickStore("grocery").get(), null);
        EditText number = edit.findViewById(R.id.card_number);
        number.setText("9300000000012");
        edit.findViewById(R.id.btn_ok).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.card_number_invalid_format), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(1, api.cards("demo@example.com").size());

        number.setText("9300000000019");
        edit.findViewById(R.id.btn_ok).performClick();
        waitFor(edit::isFinishing);
        assertEquals("Corner Grocer|9300000000019|EAN_13|logocornergrocer.png", AddCardTest.serverCard(api, 1));
    }
}
