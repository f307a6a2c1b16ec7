/*
 * Drives the Zippy card list against the ApiStubServer held by ApiTest. It opens the list from
 * settings, links cards by answering the scanner's result, deletes one, checks each refusal
 * dialog, and checks that a scan asked for at launch starts only once. Small helpers answer the
 * scanner intent, fetch the latest MaterialDialog, count adapter rows and read the text of a newly
 * shown dialog. After each click a step waits with waitFor until the row count or the latest
 * dialog changes, and only then asserts.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elranor.stub.ApiStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

@RunWith(RobolectricTestRunner.class)
public class ZippyCardsTest extends ApiTest {

    /** Signs a second member up on the stand-in; their own card is "01U0001002". */
    static void addFriend(ApiStubServer api) throws Exception {
        // The sign-up goes straight over HTTP with the JDK client, not through the app's API code,
        // as a PUT on /users with the account wrapped in an "object" field.
        HttpRequest signUp = HttpRequest.newBuilder(URI.create(api.url() + "/users")).PUT(HttpRequest.BodyPublishers
                .ofString("{\"object\":{\"email\":\"friend@example.com\",\"password\":\"friend1234\"}}")).build();
        // Any status other than 201 fails the calling test at once; the response body is
        // discarded.
        assertEquals(201, HttpClient.newHttpClient().send(signUp, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    /** Answers the scanner the activity started, as ZippyCardScanActivity does: scanned text, or "doesn't scan" for null. */
    static void scan(Activity caller, String text) {
        Intent started = shadowOf(caller).getNextStartedActivity();
        // Fails unless the next started intent targets ZippyCardScanActivity.
        // getNextStartedActivity also takes that intent off Robolectric's queue, so a later call
        // sees the one after it.
        assertEquals(ZippyCardScanActivity.class.getName(), started.getComponent().getClassName());
        // A null text mimics a failed scan: an empty card number with RESULT_NOSCAN and no format.
        // Otherwise the text comes back as a QR_CODE scan with RESULT_SCANNED.
        Intent data = text == null
                ? new Intent().putExtra(ZippyCardScanActivity.EXTRA_SCAN_CARD_NUMBER, "")
                        .putExtra(ZippyCardScanActivity.EXTRA_SCAN_RESULT, ZippyCardScanActivity.RESULT_NOSCAN)
                : new Intent().putExtra(ZippyCardScanActivity.EXTRA_SCAN_CARD_NUMBER, text)
                        .putExtra(ZippyCardScanActivity.EXTRA_SCAN_CARD_FORMAT, "QR_CODE")
                        .putExtra(ZippyCardScanActivity.EXTRA_SCAN_RESULT, ZippyCardScanActivity.RESULT_SCANNED);
        // Delivers the result with RESULT_OK for the started intent, which makes Robolectric call
        // the caller's onActivityResult.
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, data);
    }

    /**
     * Casts the latest dialog Robolectric recorded, so a ClassCastException follows if it is not a
     * MaterialDialog.
     */
    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Counts the adapter's items rather than the child views, so off-screen rows are counted too.
     */
    private static int rows(ZippyCardsActivity cards) {
        return ((RecyclerView) cards.findViewById(R.id.list)).getAdapter().getItemCount();
    }

    private static void linkScanned(ZippyCardsActivity cards, String text) {
        shadowOf(cards).clickMenuItem(R.id.menu_item_link_card);
        scan(cards, text);
    }

    /**
     * Remembers which dialog was latest before the action, waits until a different dialog object
     * is latest, then returns its content text. Because the check compares identity, the same
     * message shown twice in a row still counts as new.
     */
    private String lastDialogAfter(Runnable action) {
        Object before = ShadowDialog.getLatestDialog();
        action.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return dialog().getContentView().getText().toString();
    }

    @Test
    public void settingsOpenCardsWhereACardIsLinkedByScanAndDeleted() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.settings_scan_trouble).performClick();
        ScanTroubleActivity help = Robolectric.buildActivity(ScanTroubleActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.message)).getText().toString().startsWith("Having trouble scanning?"));
        settings.findViewById(R.id.settings_zippy_cards).performClick();
        ZippyCardsActivity cards = Robolectric.buildActivity(ZippyCardsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Waits for the list to load the account's single starting card.
        waitFor(() -> rows(cards) == 1);

        // A full http URL with a lower-case host is accepted as a scan, as the upper-case
        // "ZIP.AC/" forms are in the next test.
        linkScanned(cards, "http://zip.ac/02FREE0001");
        waitFor(() -> rows(cards) == 2);
        assertEquals("Card linked.", ShadowToast.getTextOfLatestToast());

        RecyclerView list = cards.findViewById(R.id.list);
        // The card just linked is expected at row 0, ahead of the starting card.
        assertEquals("02FREE0001", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        list.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        // Confirms the delete prompt with its positive button; the list then drops back to one
        // row.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> rows(cards) == 1);
        assertEquals("Card deleted: 02FREE0001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkingRefusesBadDuplicateForeignUnknownAndFourthCards() throws Exception {
        // The second account makes card 01U0001002 belong to someone else, which the foreign-card
        // check below needs.
        addFriend(api);
        signIn();
        ZippyCardsActivity cards = Robolectric.buildActivity(ZippyCardsActivity.class).setup().get();
        waitFor(() -> rows(cards) == 1);

        // A failed scan leads to a dialog with a text field. Typing "hello", which is no card
        // code, and confirming gives the invalid-code message.
        assertEquals("Invalid QR code.", lastDialogAfter(() -> {
            linkScanned(cards, null);
            dialog().getInputEditText().setText("hello");
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
        }));
        // 02LINK0001 must be the account's starting card, since linking it again is refused as a
        // duplicate.
        assertEquals("This card is already linked to your account.", lastDialogAfter(() -> linkScanned(cards, "ZIP.AC/02LINK0001")));
        assertEquals("This card may already be registered to another account", lastDialogAfter(() -> linkScanned(cards, "ZIP.AC/01U0001002")));
        // 02NOPE0001 has the right shape but the server does not know it.
        assertEquals("There was a problem with the QR code", lastDialogAfter(() -> linkScanned(cards, "ZIP.AC/02NOPE0001")));

        // Two accepted scans bring the list to three cards, the limit.
        linkScanned(cards, "ZIP.AC/02FREE0001");
        waitFor(() -> rows(cards) == 2);
        linkScanned(cards, "ZIP.AC/02FREE0002");
        waitFor(() -> rows(cards) == 3);
        // At the limit the menu item shows a dialog instead of starting the scanner, which the
        // null next intent confirms.
        assertEquals("You can only add up to 3 Zippy cards", lastDialogAfter(() -> shadowOf(cards).clickMenuItem(R.id.menu_item_link_card)));
        assertNull(shadowOf(cards).getNextStartedActivity());
    }

    @Test
    public void aScanAskedForAtLaunchStartsOnceAndNotAgainWhenTheScreenIsRecreated() {
        signIn();
        ActivityController<ZippyCardsActivity> cards = Robolectric.buildActivity(ZippyCardsActivity.class,
                new Intent(ZippyApp.getAppContext(), ZippyCardsActivity.class).putExtra("START_SCAN_ON_LOAD", true)).setup();
        waitFor(() -> rows(cards.get()) == 1);
        scan(cards.get(), "ZIP.AC/02FREE0001");
        waitFor(() -> rows(cards.get()) == 2);
        // Recreation rebuilds the activity with the same intent, extra included; the null next
        // intent afterwards shows that no second scan starts.
        cards.recreate();
        waitFor(() -> rows(cards.get()) == 2);
        assertNull(shadowOf(cards.get()).getNextStartedActivity());
    }
}
