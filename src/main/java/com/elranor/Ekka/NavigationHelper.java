/*
 * Holds static navigation state shared across the Ekka screens: which Ekka fragment is selected
 * and the current tag filter name. It also opens WebViewActivity with a URL and title taken from
 * string resources, under the extras "website" and "title".
 */
package com.elranor.Ekka;

import android.content.Context;
import android.content.Intent;

import com.elranor.R;
import com.elranor.WebViewActivity;

public class NavigationHelper {

    public enum EKKA_FRAGMENTS {
        /**
         * NONE and YOUREKKA share the value 0, so getValue alone cannot tell them apart.
         */
        NONE(0),
        YOUREKKA(0),
        REWARDS(1),
        MAP(2);

        private final int value;
        EKKA_FRAGMENTS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static EKKA_FRAGMENTS ekkaFragments = EKKA_FRAGMENTS.NONE;
    /**
     * "none" is compared case-insensitively by the adapter and means no filtering. The filter
     * dialog may store "None", which behaves the same way.
     */
    public static String ekka_filter = "none";

    public static void openWhatsOn(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("website",context.getResources().getText(R.string.what_is_on_url));
        intent.putExtra("title",context.getResources().getText(R.string.what_s_on_ekka));
        context.startActivity(intent);
    }

    public static void openHelp(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("website",context.getText(R.string.how_to_use_ekka_url));
        intent.putExtra("title",context.getText(R.string.how_zippy_works));
        context.startActivity(intent);
    }
}
