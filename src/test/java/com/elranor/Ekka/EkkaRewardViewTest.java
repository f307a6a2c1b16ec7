/*
 * Tests the Ekka rewards list: the rows and tags it shows for the catalogue, the filter dialog,
 * the empty placeholder, and the "id" extra that opens one item's detail screen. A second part
 * binds RewardCompetitionAdapter directly on a plain Activity to check how the filter and the
 * activation period decide which rows appear and which are greyed. NavigationHelper.ekka_filter
 * and MainActivity.id are static, so both helpers set them before building anything. openRewards
 * is also used by CompetitionEntryTest and RewardActivationTest.
 */
package com.elranor.Ekka;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.elranor.*;
import com.elranor.model.*;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class EkkaRewardViewTest extends ApiTest {

    /** Starts the app and opens Ekka → Rewards; returns the page once the list has loaded. */
    static View openRewards(Intent start, MainActivity[] main) {
        // The filter is a static field that outlives activities, so it is cleared before each
        // start; otherwise a filter chosen in an earlier test would shorten the list.
        NavigationHelper.ekka_filter = "none";
        main[0] = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        View page = EkkaTabTest.selectPage(EkkaTabTest.openEkkaTab(main[0]), 1).getView();
        // The progress container hides once the list has loaded, so callers get a page whose rows
        // are present.
        waitFor(() -> page.findViewById(R.id.progress_container).getVisibility() == View.GONE);
        return page;
    }

    static View openRewards(MainActivity[] main) {
        return openRewards(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), main);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_reward_name)).getText().toString());
        }
        return names;
    }

    private static void chooseFilter(View page, String name) {
        page.findViewById(R.id.btn_filter).performClick();
        // The filter button opens an AlertDialog list. Its items must be "None" followed by the
        // three location names, in this order.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) shown.add(items.getItemAtPosition(i).toString());
        assertEquals(Arrays.asList("None", "Main Arena", "Food Court", "Kids Corner"), shown);
        shadowOf(items).performItemClick(shown.indexOf(name));
        waitFor(() -> page.findViewById(R.id.progress_container).getVisibility() == View.GONE);
        // After the reload, idling the main looper lets the RecyclerView lay out the new rows
        // before names reads its children.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsCatalogueWithTagsFiltersAndPlaceholder() {
        signIn();
        View page = openRewards(new MainActivity[1]);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerview);
        // names reads only laid-out children; the tall h1200dp screen makes room for all four
        // rows.
        assertEquals(Arrays.asList("Free Small Coffee", "Half-price Pastry", "Win a Family Pass", "Kids Ride Token"), names(list));
        View row = list.getChildAt(2);
        assertEquals("Competition", ((TextView) row.findViewById(R.id.txt_rewards_or_comp)).getText().toString());
        assertEquals("Main Arena", ((TextView) row.findViewById(R.id.txt_location_tag)).getText().toString());
        EkkaMapViewTest.waitForImages(() -> ((ImageView) row.findViewById(R.id.image_place)).getDrawable() != null);

        chooseFilter(page, "Kids Corner");
        assertEquals(Arrays.asList("Kids Ride Token"), names(list));

        // With the catalogue emptied, choosing None reloads nothing, so the placeholder shows and
        // the list is hidden.
        api.clearCatalogue();
        chooseFilter(page, "None");
        assertEquals(View.VISIBLE, page.findViewById(R.id.txt_placeholder).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void idExtraOpensThatItem() {
        signIn();
        MainActivity[] main = new MainActivity[1];
        openRewards(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id", "3"), main);
        // With the "id" extra, the screen starts that item's detail activity once the list loads;
        // the wait polls for the intent.
        waitFor(() -> shadowOf(main[0]).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main[0]).getNextStartedActivity();
        assertEquals(CompetitionDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The item travels in the intent as a Serializable under "reward_competition"; id 3 is a
        // competition, so CompetitionDetailActivity is the target.
        assertEquals(3, ((Reward_Competition) opened.getSerializableExtra("reward_competition")).id);
        // Afterwards the static id reads "0", the same value rows sets before it binds.
        assertEquals("0", MainActivity.id);
    }

    /** A used-up catalogue item (count = total, period PT15M), last activated minutesAgo. */
    private static String item(int id, String type, String tags, int minutesAgo) {
        // The time is written in UTC as yyyy-MM-dd HH:mm:ss+00:00; for example, minutesAgo 20 at
        // 12:00 UTC gives "… 11:40:00+00:00".
        String last = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(minutesAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss+00:00"));
        // count equals total (1 of 1), so each item is used up, and greying then depends on
        // whether PT15M has passed since "last".
        return "{\"id\":" + id + ",\"type\":\"" + type + "\",\"name\":\"Item " + id + "\",\"business\":{\"name\":\"B\"},\"tags\":"
                + tags + ",\"activations\":{\"count\":1,\"total\":1,\"period\":\"PT15M\",\"last\":\"" + last + "\"}}";
    }

    /** The adapter's rows for the filter, bound as the list binds them. */
    private static List<View> rows(String filter, String... items) {
        // Sets the same statics openRewards would, since the adapter reads them while binding.
        NavigationHelper.ekka_filter = filter;
        MainActivity.id = "0";
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        RewardCompetitionAdapter adapter = new RewardCompetitionAdapter(new Gson().fromJson("{\"collection\":["
                + String.join(",", items) + "]}", RewardCompetitionCollection.class), R.layout.list_item_ekka_rewards,
                activity, null);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row gets its own holder, with a FrameLayout as the parent for its layout
            // params, so the returned views are separate and never recycled into each other.
            RewardCompetitionAdapter.RewardCompetitionViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    @Test
    public void filterKeepsFirstTagMatchesAndRewardsGreyOnlyAfterTheirWholePeriod() {
        // Item 2 has tags null and item 4 has an empty list, so the filter must cope with both
        // when a tag is chosen.
        String[] items = {item(1, "reward", "[\"Food Court\"]", 10), item(2, "reward", "null", 20),
                item(3, "competition", "[\"Main Arena\",\"Food Court\"]", 20), item(4, "reward", "[]", 20)};
        // "food court" keeps one row, item 1, whose first tag is Food Court. Item 3 names Food
        // Court only second and is dropped. The lowercase name still matches, so the comparison
        // ignores case.
        assertEquals(1, rows("food court", items).size());
        List<View> rows = rows("None", items);
        assertEquals(4, rows.size());
        assertTrue(rows.get(0).isEnabled()); // PT15M activated 10 minutes ago: still running
        // Item 2 was activated 20 minutes ago, past PT15M, so its row is disabled and shows the
        // tick.
        assertFalse(rows.get(1).isEnabled());
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.img_tick).getVisibility());
        assertTrue(rows.get(2).isEnabled()); // a competition is never greyed
    }
}
