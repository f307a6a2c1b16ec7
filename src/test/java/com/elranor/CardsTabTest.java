package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elranor.model.LoyaltyCard;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.ZippyApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsTabTest extends ApiTest {

    /** MainActivity as a fresh app process starts it: its first resume syncs with the server. */
    static MainActivity startMain() {
        ReflectionHelpers.setStaticField(ZippyApp.class, "mLastRefreshTime", 0L);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the cards tab of a signed-in MainActivity and waits for the grid to hold n cells. */
    static RecyclerView openCardsTab(MainActivity main, int cells) {
        main.findViewById(R.id.bottom_navigation).findViewById(R.id.nav_cards).performClick();
        return waitForGrid(main, cells);
    }

    static RecyclerView waitForGrid(MainActivity main, int cells) {
        waitFor(() -> {
            RecyclerView grid = main.findViewById(R.id.recyclerview);
            return grid != null && grid.getAdapter().getItemCount() == cells && grid.getChildCount() == cells;
        });
        return main.findViewById(R.id.recyclerview);
    }

    static String title(RecyclerView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void gridShowsAddCellThenStoredCardsWithLogos() {
        signIn();
        MainActivity main = startMain();
        // The sync on resume brings the account's card (a custom card) from the server.
        RecyclerView grid = openCardsTab(main, 2);

        assertEquals("Add New Card", title(grid, 0));
        assertEquals("Coffee Club", title(grid, 1));
        View cell = grid.getChildAt(1);
        ImageView logo = cell.findViewById(R.id.img_business);
        // Picasso hands on decoded logos in batches after 200 ms of the device's clock.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return logo.getDrawable() instanceof BitmapDrawable && cell.getBackground() instanceof ColorDrawable;
        });
        assertEquals(((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(2, 2),
                ((ColorDrawable) cell.getBackground()).getColor());

        // A card saved elsewhere without a logo, sorted before Coffee Club, takes a cell that showed a logo.
        LoyaltyCard plain = new LoyaltyCard();
        plain.storeName = "Bean Card";
        plain.cardNumber = "4455";
        plain.logoFilename = "";
        ZippyApi.getInstance().addCard(User.readID(main), plain, new Callback<LoyaltyCard>() {
            @Override
            public void success(LoyaltyCard card, Response response) {
                ZippyApp.updateUserDetails();
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitForGrid(main, 3);
        waitFor(() -> "Bean Card".equals(title(grid, 1)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(((ImageView) grid.getChildAt(1).findViewById(R.id.img_business)).getDrawable());
        assertEquals(Color.WHITE, ((ColorDrawable) grid.getChildAt(1).getBackground()).getColor());
    }
}
