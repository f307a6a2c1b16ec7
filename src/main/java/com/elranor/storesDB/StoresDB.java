/*
 * Reads a prebuilt stores catalogue that SQLiteAssetHelper copies from assets, through one shared
 * instance. Stores come from the stores table, joined with the tags table for searches, and the
 * search methods skip rows whose hide value is 1. Each reader maps a row to a Store the same way,
 * turning logo_tag into a "logo<tag>.png" filename that getStore reverses. SQLite errors are
 * logged and yield an empty list or null instead of propagating.
 */
package com.elranor.storesDB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elranor.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that actually creates and manages
 * the local stores database
 */
public class StoresDB extends SQLiteAssetHelper {

    // Database Info
    private static final String DB_NAME = "storesDB.sqlite";
    /**
     * SQLiteAssetHelper compares this with the copied file's user_version; a change makes the next
     * construction delete the file and copy the asset again.
     */
    private static final int DB_VERSION = 2;

    private static final String TABLE_STORES = "stores";
    private static final String KEY_ROWID = "_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_HOMEPAGE = "homepage";
    /**
     * getStores and getFirstMatchingStore omit rows with hide equal to 1, but getStore does not.
     */
    private static final String KEY_HIDE = "hide";
    private static final String KEY_LOGO_TAG = "logo_tag";
    private static final String KEY_BARCODE_FORMAT = "barcode_format";
    private static final String KEY_IS_NUMERIC = "is_numeric";
    private static final String KEY_COLOR = "color";

    /**
     * Each tag row links a store_id to a searchable term, and a store may have several.
     */
    private static final String TABLE_TAGS = "tags";
    private static final String KEY_STOREID = "store_id";
    private static final String KEY_TAG = "tag";

    // Database Object
    private static StoresDB mInstance = null;

    /**
     * Lazily creates the single instance from the application context so it does not hold an
     * Activity; later calls ignore their context argument.
     */
    public static StoresDB getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new StoresDB(context.getApplicationContext());
        }
        return mInstance;
    }

    private StoresDB(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    /**
     * Passes no search term and excludes Zippy, so this returns every non-hidden store except the
     * one named Zippy, sorted by name.
     */
    public List<Store> getAllStores() {
        return getStores(null, true);
    }

    /**
     * Returns a list of stores from the DB matching a query
     *
     * @param query        the search term to filter by
     * @param excludeZippy whether to leave out the Zippy store
     * @return the list of stores
     */
    public List<Store> getStores(String query, Boolean excludeZippy) {
        List<Store> stores = new ArrayList<>();
        String hidezippyString = "";
        // The clause starts with AND so it can follow the hide condition in either query.
        if (excludeZippy)
            hidezippyString = "AND " + KEY_NAME + " != 'Zippy'";
        String selectQuery = "SELECT * FROM "
                + TABLE_STORES + " WHERE " + KEY_HIDE + " <> 1 "+hidezippyString+" ORDER BY "
                + KEY_NAME + " COLLATE NOCASE ASC";
        String[] args = null;

        // A non-empty query switches to a join with tags, where DISTINCT stops a store from
        // repeating when several of its tags match.
        if (!TextUtils.isEmpty(query)) {
            String matchTagsClause = TABLE_TAGS + "." + KEY_TAG + " LIKE ?";
            selectQuery = "SELECT DISTINCT " + TABLE_STORES + ".*" + " FROM " + TABLE_STORES + ", "
                    + TABLE_TAGS + " WHERE " + TABLE_STORES + "." + KEY_ROWID + " = "
                    + TABLE_TAGS + "." + KEY_STOREID + " AND "
                    + TABLE_STORES + "." + KEY_HIDE + " <> 1 AND " + matchTagsClause + " "+hidezippyString+" ORDER BY "
                    + KEY_NAME + " COLLATE NOCASE ASC";
            args = new String[1];
            // The % wrapping gives a substring match, e.g. "ab" matches tags "abc" and "cab";
            // SQLite LIKE ignores ASCII case.
            args[0] = "%" + query + "%";
        }

        Log.e(selectQuery);
        Cursor c = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, args);
            // Each row yields a Store, but its id field is not read from the row.
            if (c.moveToFirst()) {
                do {
                    Store store = new Store();
                    store.name = c.getString(c.getColumnIndex(KEY_NAME));
                    store.homepage = c.getString(c.getColumnIndex(KEY_HOMEPAGE));
                    // Rebuilds the filename from the tag, e.g. tag "xyz" becomes "logoxyz.png",
                    // the form getStore strips back.
                    store.logoFilename = "logo"
                            + c.getString(c.getColumnIndex(KEY_LOGO_TAG))
                            + ".png";
                    store.barcodeFormat = c.getString(c.getColumnIndex(KEY_BARCODE_FORMAT));
                    store.isNumeric = c.getInt(c.getColumnIndex(KEY_IS_NUMERIC)) == 1;
                    store.color = c.getInt(c.getColumnIndex(KEY_COLOR));
                    stores.add(store);
                } while (c.moveToNext());
            }
        } catch (SQLiteException e) {
            // On a query error, the stores read so far are returned, possibly none.
            Log.e("Exception reading from Store DB", e);
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }

        return stores;
    }

    /**
     * Returns the first store matching query
     *
     * @param storeName query terms
     * @return the first store matching query or null if no matching stores
     */
    @Nullable
    public Store getFirstMatchingStore(@Nullable String storeName) {
        // lookup in store DB to find matching store
        Store store = null;
        // A null or empty name returns null without touching the database.
        if (TextUtils.isEmpty(storeName)) {
            // query is empty
            return null;
        }
        // Same tag search as getStores without the Zippy exclusion; only the first row in
        // case-insensitive name order is kept.
        String matchTagsClause = TABLE_TAGS + "." + KEY_TAG + " LIKE ?";
        String selectQuery = "SELECT DISTINCT "
                + TABLE_STORES + ".*" + " FROM "
                + TABLE_STORES + ", "
                + TABLE_TAGS + " WHERE "
                + TABLE_STORES + "." + KEY_ROWID + " = "
                + TABLE_TAGS + "." + KEY_STOREID + " AND "
                + TABLE_STORES + "." + KEY_HIDE + " <> 1 AND "
                + matchTagsClause + " "
                + "ORDER BY "
                + KEY_NAME + " COLLATE NOCASE ASC";
        String[] args = new String[]{"%" + storeName + "%"};
        Log.e(selectQuery);

        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.rawQuery(selectQuery, args);
            if (c.moveToFirst()) {
                store = new Store();
                store.name = c.getString(c.getColumnIndex(KEY_NAME));
                store.homepage = c.getString(c.getColumnIndex(KEY_HOMEPAGE));
                store.logoFilename = "logo"
                        + c.getString(c.getColumnIndex(KEY_LOGO_TAG))
                        + ".png";
                store.barcodeFormat = c.getString(c.getColumnIndex(KEY_BARCODE_FORMAT));
                store.isNumeric = c.getInt(c.getColumnIndex(KEY_IS_NUMERIC)) == 1;
                store.color = c.getInt(c.getColumnIndex(KEY_COLOR));
            }
        } catch (SQLiteException e) {
            Log.e("Exception reading from Store DB", e);
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }

        return store;
    }

    /**
     * Returns a store from logoFilename
     *
     * @param logoFilename the logo filename
     * @return the store or null if none was found
     */
    @Nullable
    public Store getStore(String logoFilename) {
        Store store = null;
        if (TextUtils.isEmpty(logoFilename)) {
            return null;
        }
        // Strips the first "logo" and every ".png", e.g. "logoxyz.png" becomes "xyz", to match the
        // stored logo_tag exactly.
        logoFilename = logoFilename.replaceFirst("logo", "");
        logoFilename = logoFilename.replace(".png", "");
        String matchTagsClause = KEY_LOGO_TAG + " = ?";
        // Exact match with no hide filter, so a hidden store still resolves for an existing card;
        // if several rows share the tag, the first one returned is used.
        String selectQuery = "SELECT * FROM "
                + TABLE_STORES + " WHERE " + matchTagsClause;
        String[] args = new String[]{logoFilename};
        Log.e(selectQuery);

        Cursor c = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.rawQuery(selectQuery, args);
            if (c.moveToFirst()) {
                store = new Store();
                store.name = c.getString(c.getColumnIndex(KEY_NAME));
                store.homepage = c.getString(c.getColumnIndex(KEY_HOMEPAGE));
                store.logoFilename = "logo"
                        + c.getString(c.getColumnIndex(KEY_LOGO_TAG))
                        + ".png";
                store.barcodeFormat = c.getString(c.getColumnIndex(KEY_BARCODE_FORMAT));
                store.isNumeric = c.getInt(c.getColumnIndex(KEY_IS_NUMERIC)) == 1;
                store.color = c.getInt(c.getColumnIndex(KEY_COLOR));
            }
        } catch (SQLiteException e) {
            Log.e("Exception reading from Store DB", e);
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }

        return store;
    }

}
