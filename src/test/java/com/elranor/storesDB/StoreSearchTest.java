/*
 * Checks the bundled store database: the full store list, tag search that leaves the Zippy store
 * out, and getFirstMatchingStore, which still finds it.
 */
package com.elranor.storesDB;

import static org.junit.Assert.assertEquals;

import com.elranor.ZippyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreSearchTest {

    /**
     * Joins the names with ", " so that an empty result compares equal to "".
     */
    static String names(List<Store> stores) {
        List<String> names = new ArrayList<>();
        stores.forEach(s -> names.add(s.name));
        return String.join(", ", names);
    }

    @Test
    public void tagSearchLeavesZippyOut() {
        StoresDB db = StoresDB.getInstance(ZippyApp.getAppContext());
        assertEquals("Bean Street Coffee, Corner Grocer, Ekka, Fuel Stop, Page Turner Books, Petal & Stem",
                names(db.getAllStores()));
        // "p" is in the tags of Zippy, supermarket, page turner, petrol and petal & stem.
        assertEquals("Corner Grocer, Fuel Stop, Page Turner Books, Petal & Stem", names(db.getStores("p", true)));
        // Searching even for Zippy's own name returns nothing.
        assertEquals("", names(db.getStores("ZIPPY", true)));
        // Partial text matches, so "Caf" finds the coffee shop.
        assertEquals("Bean Street Coffee", names(db.getStores("Caf", true)));
        // The legacy migration's lookup never leaves Zippy out.
        assertEquals("Zippy", db.getFirstMatchingStore("zippy").name);
    }
}
