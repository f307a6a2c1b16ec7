/*
 * Shows the Zippy cards linked to the user and lets them link new cards by scanning or typing a
 * code, and delete existing ones. A CardsLoader reads the stored codes off the main thread, and
 * onLoadFinished hands the list to ListRecyclerAdapter; an EventQRCodeChange posted on the
 * EventBus restarts the loader. Linking runs from startScan through ZippyCardScanActivity and
 * onActivityResult into linkQRCodeToUser, which parses the code and checks for duplicates before
 * calling the link API. Deletion runs through a confirmation dialog to the delete API. After
 * either call succeeds, a userPing refreshes the saved user, and setDisabledState and
 * setEnabledState bracket each round trip with a progress bar.
 */
package com.elranor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import android.support.v7.widget.DividerItemDecoration;
import com.elranor.zippyapi.PingResponse;
import com.elranor.zippyapi.QRCode;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.ZippyApi;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ZippyCardsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<QRCode>> {

    /**
     * Passed to launchForResult and checked in onActivityResult, so the scanner's result can be
     * told apart from other results.
     */
    private static final int SCAN_LINKCARD_ACTIVITY_REQUEST_CODE = 1;
    /**
     * Checked against the adapter's count in startScan before the scanner opens; manual entry is
     * reached through the scanner's "no scan" button, so it is bounded too.
     */
    private static final int MAX_ZIPPY_CARDS = 3;
    private ListRecyclerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgress;
    /**
     * Set from the launching Intent and consumed by the first onLoadFinished, so the scan waits
     * until the card count is known for the limit check.
     */
    private Boolean startScanOnLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zippycards);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView = findViewById(R.id.list);
        mProgress = findViewById(R.id.progress);
        mRecyclerView.setHasFixedSize(true);

        // Starts with no list; getItemCount reports 0 until the loader delivers.
        mAdapter = new ListRecyclerAdapter(null);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Loader id 0 is shared with restartLoader in onEvent; initLoader reuses an existing
        // loader, so a recreated activity gets the already loaded list.
        getSupportLoaderManager().initLoader(0, null, this);

        // Paired with unregister in onDestroy; EventBus finds the handler by its method name
        // onEvent, which is why it is marked unused.
        EventBus.getDefault().register(this);

        // Only on the first creation, so a recreated screen does not scan again.
        startScanOnLoad = savedInstanceState == null && getIntent().getBooleanExtra("START_SCAN_ON_LOAD",false);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Any change to the stored codes reloads the whole list through a fresh loader rather than
     * patching the adapter.
     */
    @SuppressWarnings("unused")
    public void onEvent(ZippyApp.EventQRCodeChange event) {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Shows the progress bar while a request is in flight; every success and failure branch of the
     * network calls below ends in setEnabledState.
     */
    private void setDisabledState() {
        mRecyclerView.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
    }

    private void setEnabledState() {
        mRecyclerView.setEnabled(true);
        mProgress.setVisibility(View.GONE);
    }

    private void startScan()
    {
        // Counts only the loaded items; before the first load the count is 0. Example: with 3
        // cards linked, 3 >= 3 shows the dialog instead of opening the scanner.
        if (mAdapter.getItemCount() >= MAX_ZIPPY_CARDS) {
            new MaterialDialog.Builder(this)
                    .title("Max Zippy Cards Reached")
                    .content("You can only add up to " + MAX_ZIPPY_CARDS + " Zippy cards")
                    .positiveText(android.R.string.ok)
                    .show();
        } else {
            ZippyCardScanActivity.launchForResult(this, SCAN_LINKCARD_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.zippycard_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Opens the scanner, subject to the card limit.
            case R.id.menu_item_link_card:
                // All about scanning for QR codes:
                startScan();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results of other requests are left to the superclass alone.
        if(requestCode != SCAN_LINKCARD_ACTIVITY_REQUEST_CODE) {
            return;
        }

        // Only RESULT_OK carries data from the scanner; a cancelled scan yields a different code
        // and nothing happens.
        if(resultCode == RESULT_OK) {
            // A missing result flag counts as "no scan" and leads to manual entry.
            int scanResult = data.getIntExtra(ZippyCardScanActivity.EXTRA_SCAN_RESULT, ZippyCardScanActivity.RESULT_NOSCAN);
            String qrCode = data.getStringExtra(ZippyCardScanActivity.EXTRA_SCAN_CARD_NUMBER);
            String scannedBarcodeFormat = data.getStringExtra(ZippyCardScanActivity.EXTRA_SCAN_CARD_FORMAT);

            if (scanResult == ZippyCardScanActivity.RESULT_NOSCAN) {
                ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Zippy Card")
                        .setAction("Does Not Scan")
                        .build());
                Log.i("No scan");
                // Manual entry dialog; the input callback is empty because the text is read from
                // the EditText in onPositive. The input type forces capitals and turns off
                // suggestions.
                new MaterialDialog.Builder(this)
                        .title("Link Zippy card to your account")
                        .content("Enter the number of your Zippy QR code")
                        .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                        .input("Card Number", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                            }
                        })
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                final EditText input = dialog.getInputEditText();
                                assert input != null;

                                ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Zippy Card")
                                        .setAction("Entered Manually")
                                        .build());
                                // Typed text goes through the same parsing and duplicate check as
                                // scanned text.
                                linkQRCodeToUser(input.getText().toString());
                            }
                        })
                        .show();
            } else {
                ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Zippy Card")
                        .setAction("Scanned")
                        .setLabel("Format:" + scannedBarcodeFormat)
                        .build());
                // A non-QR format is only logged; the text is still passed on for linking.
                if(!scannedBarcodeFormat.equals("QR_CODE"))
                    Log.e("Unexpected barcode format " + scannedBarcodeFormat + ". Expecting zippy QR_CODE");
                linkQRCodeToUser(qrCode);
            }
        }
    }

    /**
     * Parses the raw text, where null means invalid, then rejects a slug already in the loaded
     * list, and only then calls the link API.
     */
    private void linkQRCodeToUser(String rawQRCode)
    {
        ZippyQRCode qrCode = ZippyQRCode.createFromZippyQRCodeUrl(rawQRCode);

        if (qrCode == null) {
            ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Zippy Card")
                    .setAction("Invalid Code")
                    .setLabel(rawQRCode == null ? "" : rawQRCode)
                    .build());

            new MaterialDialog.Builder(this)
                    .title("Card is not valid")
                    .content("Invalid QR code.")
                    .positiveText(android.R.string.ok)
                    .show();
        } else {
            // Check if QR is already in the list
            boolean exists = false;
            // Compares slugs with TextUtils.equals, which also treats two nulls as equal.
            for (QRCode item : mAdapter.mItemList) {
                if (TextUtils.equals(item.slug, qrCode.slug)) {
                    exists = true;
                    break;
                }
            }
            if (exists) {

                ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Zippy Card")
                        .setAction("Card Already Linked")
                        .build());

                new MaterialDialog.Builder(this)
                        .title("Card is already linked")
                        .content("This card is already linked to your account.")
                        .positiveText(android.R.string.ok)
                        .show();
            } else {
                setDisabledState();

                // Final copy so the anonymous callback can use the raw text in its error
                // description.
                final String rawCode = rawQRCode;
                // The server receives only the parsed slug, not the raw scanned text.
                ZippyApi.getInstance().linkQRCodeToUser(qrCode.slug, new Callback<Response>() {
                    @Override
                    public void success(Response ignore, Response response) {
                        ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Zippy Card")
                                .setAction("Linked")
                                .build());

                        Toast.makeText(ZippyCardsActivity.this, "Card linked.", Toast.LENGTH_LONG).show();

                        // Remember that a Zippy Card was successfully linked.
                        AppPrefs.getSharedPreferences().edit().putBoolean("card_linked", true).apply();

                        // Refreshes the user after linking; the progress bar stays visible until
                        // this second call finishes.
                        ZippyApi.getInstance().getApiService().userPing(new Callback<PingResponse>() {
                            @Override
                            public void success(PingResponse r, Response response) {
                                // With no user in the reply nothing is saved, but the screen is
                                // still re-enabled below.
                                if (r.user != null) {
                                    // Metric: Updated user object (with card details)
                                    ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("Zippy Card")
                                            .setAction("User Updated")
                                            .build());

                                    r.user.save(ZippyApp.getAppContext());
                                    ZippyApp.updateBusinessDetails(r.user);
                                }
                                ZippyCardsActivity.this.setEnabledState();
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                ZippyApp.sendAPIError(retrofitError, null);
                                ZippyCardsActivity.this.setEnabledState();

                                ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
                                        .setDescription(RetrofitUtils.getErrorDescription("Error getting user details after linking card.", retrofitError))
                                        .setFatal(false)
                                        .build());
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ZippyApp.sendAPIError(retrofitError, null);
                        ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
                                .setDescription(RetrofitUtils.getErrorDescription("Error linking card: " + rawCode, retrofitError))
                                .setFatal(false)
                                .build());

                        String errMsg;
                        // Maps the status to a message: 400 gives "already registered", 404 gives
                        // "problem with the QR code", and any other status, or no HTTP response at
                        // all, uses RetrofitUtils' user description. Example: a 404 reply shows
                        // "There was a problem with the QR code".
                        if(retrofitError.getResponse() != null
                                && retrofitError.getResponse().getStatus() == 400) {

                            errMsg = "This card may already be registered to another account";
                        }
                        else if(retrofitError.getResponse() != null
                                && retrofitError.getResponse().getStatus() == 404) {
                            errMsg = "There was a problem with the QR code";
                        }
                        else
                            errMsg = RetrofitUtils.getUserErrorDescription(retrofitError);

                        new MaterialDialog.Builder(ZippyCardsActivity.this)
                                .title("Could not register Zippy card")
                                .content(errMsg)
                                .positiveText(android.R.string.ok)
                                .show();

                        ZippyCardsActivity.this.setEnabledState();
                    }
                });
            }
        }
    }

    /**
     * position is the adapter index captured when the row was last bound.
     */
    private void deleteQRCode(final int position) {
        final QRCode listItem = mAdapter.mItemList.get(position);
        // Cards of encoded version "01" are refused here as well as having their delete button
        // hidden in onBindViewHolder.
        if(ZippyQRCode.getEncodedVersion(listItem.slug).equals("01")) {
            new MaterialDialog.Builder(this)
                .title("Could not delete Zippy Card")
                .content("You are unable to delete this Zippy Card")
                .positiveText(android.R.string.ok)
                .show();
        }
        else {
            new MaterialDialog.Builder(this)
                    .content(R.string.delete_card_confirmation)
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Without a network it hides the keyboard and shows a toast, and the
                            // list is never disabled.
                            if (!Utils.isNetworkConnected(ZippyCardsActivity.this)) {
                                Utils.hideKeyboard(getCurrentFocus());
                                Toast.makeText(ZippyCardsActivity.this, R
                                        .string.no_network_connection, Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                ZippyCardsActivity.this.setDisabledState();

                                // Deletes by the server id, not by slug.
                                ZippyApi.getInstance().getApiService().deleteQRCode(listItem.id, new Callback<Response>() {
                                    @Override
                                    public void success(Response ignore, Response r) {

                                        ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                                                .setCategory("Zippy Card")
                                                .setAction("Deleted")
                                                .build());
                                        Toast.makeText(ZippyCardsActivity.this, "Card deleted: " + listItem.slug, Toast.LENGTH_LONG).show();

                                        // Updates the list locally instead of reloading;
                                        // notifyItemRangeChanged rebinds the following rows so
                                        // their captured positions shift. Example: deleting index
                                        // 1 of 3 leaves size 2, and the row that was at 2 is
                                        // rebound with position 1.
                                        mAdapter.mItemList.remove(position);
                                        mAdapter.notifyItemRemoved(position);
                                        mAdapter.notifyItemRangeChanged(position, mAdapter.mItemList.size());

                                        // Same user refresh as after linking; the screen is
                                        // re-enabled only when it completes or fails.
                                        ZippyApi.getInstance().getApiService().userPing(new Callback<PingResponse>() {
                                            @Override
                                            public void success(PingResponse r, Response response) {
                                                if (r.user != null) {
                                                    // Metric: Updated user object (with card details)
                                                    ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                                                            .setCategory("Zippy Card")
                                                            .setAction("User Updated")
                                                            .build());

                                                    r.user.save(ZippyApp.getAppContext());
                                                    ZippyApp.updateBusinessDetails(r.user);
                                                }
                                                ZippyCardsActivity.this.setEnabledState();
                                            }

                                            @Override
                                            public void failure(RetrofitError retrofitError) {
                                                ZippyApp.sendAPIError(retrofitError, null);
                                                ZippyCardsActivity.this.setEnabledState();
                                                ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
                                                        .setDescription(RetrofitUtils.getErrorDescription("Error getting user details after deleting zippy card.", retrofitError))
                                                        .setFatal(false)
                                                        .build());
                                            }
                                        });
                                    }

                                    @Override
                                    public void failure(RetrofitError retrofitError) {
                                        ZippyApp.sendAPIError(retrofitError, null);
                                        ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder()
                                                .setDescription(RetrofitUtils.getErrorDescription("Error deleting zippy card: " + listItem.id, retrofitError))
                                                .setFatal(false)
                                                .build());

                                        new MaterialDialog.Builder(ZippyCardsActivity.this)
                                                .title("Could not delete Zippy Card")
                                                .content("There was a problem deleting this Zippy Card")
                                                .positiveText(android.R.string.ok)
                                                .show();

                                        ZippyCardsActivity.this.setEnabledState();
                                    }
                                });
                            }
                        }
                    })
                    .show();
        }

    }

    /**
     * The id and bundle are not used; every request gets a new CardsLoader.
     */
    @Override
    public Loader<List<QRCode>> onCreateLoader(int i, Bundle bundle) {
        return new CardsLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<QRCode>> loader, List<QRCode> qrCodes) {
        // The adapter now holds the loader's list itself, so removals in deleteQRCode change that
        // same list object.
        mAdapter.mItemList = qrCodes;
        mAdapter.notifyDataSetChanged();

        // Runs only after the first load, so the limit check sees the real count; clearing the
        // flag keeps later reloads, such as after EventQRCodeChange, from reopening the scanner.
        if(startScanOnLoad) {
            startScan();
            startScanOnLoad = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<List<QRCode>> loader) {
        // Drops the list on reset; getItemCount treats null as 0 rows.
        mAdapter.mItemList = null;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Wraps the loaded list; the outer activity reads and changes mItemList directly, including in
     * linkQRCodeToUser and deleteQRCode.
     */
    public class ListRecyclerAdapter extends RecyclerView.Adapter<ListRowHolder> {

        private List<QRCode> mItemList;

        public ListRecyclerAdapter(List<QRCode> qrCodes) {
            mItemList = qrCodes;
        }

        @Override
        public void onBindViewHolder(ListRowHolder listRowHolder, int i) {
            // Captured for the delete listener; it stays correct only because deleteQRCode
            // triggers a rebind of the rows after a removed one.
            final int position = i;

            final QRCode listItem = mItemList.get(position);
            // Cards of encoded version "01" cannot be deleted
            if (ZippyQRCode.getEncodedVersion(listItem.slug).equals("01")) {
                listRowHolder.deleteBtn.setVisibility(View.GONE);
            } else {
                listRowHolder.deleteBtn.setVisibility(View.VISIBLE);
            }
            listRowHolder.title.setText(listItem.slug);

            listRowHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZippyCardsActivity.this.deleteQRCode(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return (null != mItemList ? mItemList.size() : 0);
        }

        @Override
        public ListRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_zippycard, parent, false);
            return new ListRowHolder(v);
        }
    }

    /**
     * Static, so it keeps no reference to the activity; getContext returns the application
     * context.
     */
    public static class CardsLoader extends AsyncTaskLoader<List<QRCode>> {

        public CardsLoader(Context context) {
            super(context);
            // Flags content as changed at construction so the first onStartLoading forces a load;
            // later starts reload only if content is flagged again.
            onContentChanged();
        }

        @Override
        public List<QRCode> loadInBackground() {
            // Runs on a background thread; its result reaches onLoadFinished on the main thread.
            return User.readQRCodes(getContext(), true);
        }

        @Override
        protected void onStartLoading() {
            if (takeContentChanged())
                forceLoad();
        }

        @Override
        protected void onStopLoading() {
            // Cancels a load still in progress when the loader stops.
            cancelLoad();
        }
    }

    /**
     * Holds the row's views, looked up once per inflated row so rebinding does not search the
     * layout again.
     */
    public class ListRowHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView title;
        final TextView subtitle;
        final ImageButton deleteBtn;

        public ListRowHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            deleteBtn = view.findViewById(R.id.delete_btn);
        }
    }
}
