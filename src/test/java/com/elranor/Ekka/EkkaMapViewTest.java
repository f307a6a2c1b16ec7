/*
 * Tests the Ekka map page and the small and full-screen maps on the reward and competition detail
 * screens. The map objects expose getMarkers, getCameraTarget and getInfoWindowDrawings, so the
 * tests read what was placed and drawn instead of looking at pixels. waitForImages and description
 * are helpers shared with the other Ekka tests; map waits for a detail screen's map fragment to
 * deliver a map that holds its single marker. The tall qualifier gives the rewards list room to
 * lay out every row that clickRow searches.
 */
package com.elranor.Ekka;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elranor.*;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class EkkaMapViewTest extends ApiTest {

    /** waitFor that also lets the clock run, as Picasso delivers images after a delay. */
    static void waitForImages(BooleanSupplier condition) {
        // Polling alone would not move the looper's clock. Each check therefore first idles the
        // main looper for 100 ms, letting delayed image callbacks run before the condition is
        // read.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The description CustomInfoWindowAdapter shows for the marker; checks the title too. */
    static String description(View window, Marker marker) {
        // Asserting the title here means every description lookup also proves that the window
        // belongs to that marker.
        assertEquals(marker.getTitle(), ((TextView) window.findViewById(R.id.txt_info_window_title)).getText().toString());
        return ((TextView) window.findViewById(R.id.txt_info_window_desc)).getText().toString();
    }

    static String description(GoogleMap map, Marker marker) {
        // Asks the map's adapter for the marker's contents directly, without a tap, and reads them
        // through the View overload.
        return description(map.getInfoWindowAdapter().getInfoContents(marker), marker);
    }

    @Test
    public void mapShowsCatalogueLocationsWithInfoWindows() {
        signIn();
        // Setting the static list to null keeps a value stored by an earlier test in the same
        // runtime from taking the place of this test's load.
        EkkaMapView.rewardCompetitionLocations = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EkkaTabTest.selectPage(EkkaTabTest.openEkkaTab(main), 2);
        // mMap is a static field, so the wait covers both the map arriving and all four catalogue
        // markers being placed.
        waitFor(() -> EkkaMapView.mMap != null && EkkaMapView.mMap.getMarkers().size() == 4);
        GoogleMap map = EkkaMapView.mMap;
        List<Marker> markers = map.getMarkers();
        assertEquals("Food Court", markers.get(2).getTitle());
        // The camera starts centred on the first marker's position.
        assertEquals(markers.get(0).getPosition(), map.getCameraTarget());
        waitForImages(() -> markers.stream().allMatch(m -> m.getIcon() != null));

        // A tap draws the info window before its image is in; it is drawn again with the image.
        // Item names and image URLs with "-" reach it whole.
        markers.get(2).showInfoWindow();
        // Index 1 is the redraw, the only drawing that can hold the image checked below.
        waitForImages(() -> map.getInfoWindowDrawings().size() == 2);
        View window = map.getInfoWindowDrawings().get(1);
        // The expected text has U+2011, a non-breaking hyphen, where the list shows "Half-price
        // Pastry" with a plain hyphen. Item names are joined by a comma and a space.
        assertEquals("Free Small Coffee, Half\u2011price Pastry", description(window, markers.get(2)));
        assertNotNull(((ImageView) window.findViewById(R.id.img_info_window)).getDrawable());
    }

    /** The map of the screen's map fragment, once it shows its one marker at zoom 16. */
    private static GoogleMap map(FragmentActivity activity, int mapId) {
        // getMapAsync delivers the map in a callback, so an AtomicReference holds it where the
        // waitFor lambda can read it.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(mapId)).getMapAsync(map::set);
        waitFor(() -> map.get() != null && !map.get().getMarkers().isEmpty());
        assertEquals(1, map.get().getMarkers().size());
        // The delta of 0 requires the zoom to be exactly 16.
        assertEquals(16f, map.get().getCameraZoom(), 0);
        return map.get();
    }

    @Test
    public void detailMapsShowTheRewardsPlace() {
        signIn();
        // Items 1 and 3 get empty tag lists. The last part of the test relies on this to show a
        // plain marker with no snippet.
        api.setTags(1, List.of());
        api.setTags(3, List.of());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EkkaFragment ekka = EkkaTabTest.openEkkaTab(main);
        EkkaTabTest.selectPage(ekka, 2);
        waitFor(() -> EkkaMapView.mMap != null && !EkkaMapView.mMap.getMarkers().isEmpty());
        View page = EkkaTabTest.selectPage(ekka, 1).getView();
        // The progress container turning GONE marks the rewards list as loaded, so its rows exist
        // for clickRow.
        waitFor(() -> page.findViewById(R.id.progress_container).getVisibility() == View.GONE);

        RewardDetailActivity detail = RewardActivationTest.start(RewardDetailActivity.class,
                RewardActivationTest.clickRow(main, page, "Half-price Pastry"));
        GoogleMap small = map(detail, R.id.reward_MapView);
        Marker marker = small.getMarkers().get(0);
        assertEquals(new LatLng(-27.4698, 153.0251), marker.getPosition());
        assertEquals("Half\u2011price Pastry", description(small, marker));
        // The icon is the logo of the location the first tag names (Food Court).
        waitForImages(() -> marker.getIcon() != null);

        // The map text starts DetailMapActivity, whose single marker must sit at the same position
        // as the small map's marker.
        detail.findViewById(R.id.txt_map).performClick();
        DetailMapActivity full = RewardActivationTest.start(DetailMapActivity.class, shadowOf(detail).getNextStartedActivity());
        GoogleMap map = map(full, R.id.detail_map);
        Marker place = map.getMarkers().get(0);
        assertEquals(marker.getPosition(), place.getPosition());
        View window = map.getInfoWindowAdapter().getInfoContents(place);
        assertEquals("Half\u2011price Pastry", description(window, place));
        // The marker icon and the info window image both arrive asynchronously, so both are
        // awaited with the clock running.
        waitForImages(() -> place.getIcon() != null && ((ImageView) window.findViewById(R.id.img_info_window)).getDrawable() != null);

        // An empty tag list names no place: a plain marker at the business.
        RewardDetailActivity coffee = RewardActivationTest.start(RewardDetailActivity.class,
                RewardActivationTest.clickRow(main, page, "Free Small Coffee"));
        // A null snippet is the plain marker at the business that the comment above describes; the
        // competition's map below is checked the same way.
        assertNull(map(coffee, R.id.reward_MapView).getMarkers().get(0).getSnippet());
        CompetitionDetailActivity pass = RewardActivationTest.start(CompetitionDetailActivity.class,
                RewardActivationTest.clickRow(main, page, "Win a Family Pass"));
        assertNull(map(pass, R.id.competition_MapView).getMarkers().get(0).getSnippet());
    }
}
