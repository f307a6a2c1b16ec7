/*
 * Persists check-in and retry state across restarts. Each method reads the whole stored string,
 * decodes it, changes it and writes it back. Every non-private method is synchronized on the
 * single shared instance, so within this process two writes cannot interleave. saveCheckout writes
 * with commit and reports failure; the other writes use apply, which returns before the data
 * reaches disk.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.SharedPreferences;

import au.com.melmeren.application.model.checkout.record.CheckoutData;
import au.com.melmeren.application.model.checkout.record.CheckoutEntry;
import au.com.melmeren.application.model.checkout.record.CheckoutUpdate;
import au.com.melmeren.application.model.sync.FenceSyncRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * SharedPreferences "point_checkouts": the check-ins awaiting check-out ("checkouts", JSON object by
 * entry event), and the uploads to send again: check-outs ("checkout_entries") and other zone event
 * requests ("fence_syncs"), JSON arrays in JsonCodec's form. Unreadable entries are skipped.
 */
final class CheckoutStore {
    private static final String CHECKOUTS = "checkouts";
    private static final String ENTRIES = "checkout_entries";
    private static final String SYNCS = "fence_syncs";
    private static CheckoutStore instance;
    private final SharedPreferences prefs;
    private final JsonCodec codec = new JsonCodec();

    private CheckoutStore(Context context) {
        prefs = context.getSharedPreferences("point_checkouts", Context.MODE_PRIVATE);
    }

    /**
     * The application context is held when there is one, so the shared instance does not keep a
     * shorter-lived context alive.
     */
    static synchronized CheckoutStore getInstance(Context context) {
        if (instance == null) {
            instance = new CheckoutStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * A stored value that does not parse is treated as empty, so the next write replaces it and
     * its old entries are dropped.
     */
    private JSONObject object(String key) {
        try {
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private JSONArray array(String key) {
        try {
            return new JSONArray(prefs.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Each value of the checkouts object is decoded as a TriggerRecord; a bad one is logged and
     * skipped, so the rest still load.
     */
    synchronized ArrayList<CheckoutData> getCheckouts() {
        ArrayList<CheckoutData> result = new ArrayList<>();
        JSONObject all = object(CHECKOUTS);
        for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
            try {
                result.add(codec.toTriggerRecord(all.getJSONObject(keys.next())));
            } catch (JSONException e) {
                DebugLog.log("CheckoutStore: skipping a checkout: " + e, "checkout", null, true, true);
            }
        }
        return result;
    }

    synchronized void saveCheckout(CheckoutData data) throws StorageException {
        try {
            // Entries are keyed by entry event, so saving the same check-in again replaces the
            // earlier copy.
            JSONObject all = object(CHECKOUTS).put(data.getEntryEvent(), codec.toJson(data));
            // commit writes synchronously and returns false on failure. That result becomes a
            // StorageException, so the caller knows the check-in was not kept.
            if (!prefs.edit().putString(CHECKOUTS, all.toString()).commit()) {
                throw new StorageException("Could not write the checkout store", null);
            }
        } catch (JSONException e) {
            throw new StorageException("Could not encode a checkout", e);
        }
    }

    /**
     * Removing an entry event that is not stored changes nothing, but the value is still
     * rewritten.
     */
    synchronized void removeCheckout(String entryEvent) {
        JSONObject all = object(CHECKOUTS);
        all.remove(entryEvent);
        prefs.edit().putString(CHECKOUTS, all.toString()).apply();
    }

    synchronized ArrayList<CheckoutEntry> getCheckoutEntries() {
        ArrayList<CheckoutEntry> result = new ArrayList<>();
        JSONArray entries = array(ENTRIES);
        for (int i = 0; i < entries.length(); i++) {
            try {
                result.add(codec.toCheckoutEntry(entries.getJSONObject(i)));
            } catch (JSONException e) {
                DebugLog.log("CheckoutStore: skipping a checkout upload: " + e, "checkout", null, true, true);
            }
        }
        return result;
    }

    /**
     * The update is appended without any check for an equal entry already in the array.
     */
    synchronized void addCheckoutEntry(CheckoutUpdate update) {
        prefs.edit().putString(ENTRIES, array(ENTRIES).put(codec.toJson(update)).toString()).apply();
    }

    /**
     * Removing the key makes the next read return an empty list.
     */
    synchronized void clearCheckoutEntries() {
        prefs.edit().remove(ENTRIES).apply();
    }

    /**
     * Each element is decoded back into a FenceSyncRecord that holds the request type and the
     * ready-built payload.
     */
    synchronized ArrayList<FenceSyncRecord> getFenceSyncRecords() {
        ArrayList<FenceSyncRecord> result = new ArrayList<>();
        JSONArray records = array(SYNCS);
        for (int i = 0; i < records.length(); i++) {
            try {
                result.add(codec.toFenceSyncRecord(records.getJSONObject(i)));
            } catch (JSONException e) {
                DebugLog.log("CheckoutStore: skipping a zone event upload: " + e, "checkout", null, true, true);
            }
        }
        return result;
    }

    synchronized void addFenceSyncRecord(FenceSyncRecord record) {
        prefs.edit().putString(SYNCS, array(SYNCS).put(codec.toJson(record)).toString()).apply();
    }

    synchronized void clearFenceSyncRecords() {
        prefs.edit().remove(SYNCS).apply();
    }
}
