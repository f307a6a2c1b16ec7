/*
 * Walks from the Ekka rewards list to a competition's detail screen and on to its QR screen,
 * checking that a code image is drawn and the error text stays hidden. The tall h1200dp screen
 * lets the list lay out every row as a child view, which is all that clickRow searches.
 */
package com.elranor.Ekka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elranor.ApiTest;
import com.elranor.MainActivity;
import com.elranor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CompetitionEntryTest extends ApiTest {

    @Test
    public void competitionShowsUsersQrCodeToEnter() {
        signIn();
        // The one-element array lets openRewards hand back the MainActivity it builds while it
        // returns the rewards page.
        MainActivity[] main = new MainActivity[1];
        View page = EkkaRewardViewTest.openRewards(main);

        CompetitionDetailActivity detail = RewardActivationTest.start(CompetitionDetailActivity.class,
                RewardActivationTest.clickRow(main[0], page, "Win a Family Pass"));
        assertEquals("Win a Family Pass", ((TextView) detail.findViewById(R.id.txt_competition_name)).getText().toString());
        // The button starts CompetitionQRCodeActivity. Its intent is taken from the detail
        // screen's shadow and passed to start, which asserts the target class and sends the intent
        // through a Parcel.
        detail.findViewById(R.id.qr_code_scan_button).performClick();

        CompetitionQRCodeActivity qr = RewardActivationTest.start(CompetitionQRCodeActivity.class, shadowOf(detail).getNextStartedActivity());
        assertNotNull(((ImageView) qr.findViewById(R.id.img_competition_qr)).getDrawable());
        assertEquals(View.GONE, qr.findViewById(R.id.txt_competition_qr_error).getVisibility());
    }
}
