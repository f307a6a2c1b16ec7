package com.elranor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elranor.model.LoyaltyCard;
import com.elranor.storesDB.Store;
import com.elranor.storesDB.StoresDB;

import java.util.List;

/**
 * Store picker for a new loyalty card. The stores come from the bundled stores database (Zippy
 * left out) and are filtered by tag as the user types; "Other card" makes a custom card. A picked
 * store is scanned with LoyaltyCardScanActivity, then opened in LoyaltyCardEditActivity, and this
 * screen closes once the new card has been saved.
 */
public class LoyaltyCardAddActivity extends BaseActivity {

    private static final int SCAN_CARD_REQUEST_CODE = 1;
    private static final String CUSTOM_LOGO = "logoother.png";

    private StoreAdapter mAdapter;
    /**
     * Number of stored cards when the edit screen was opened, or -1 while none is open. The edit
     * screen is a plain start and returns no result, so a larger count on resume means it saved.
     */
    private int mCardCountBeforeEdit = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_loyaltycard);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new StoreAdapter();
        list.setAdapter(mAdapter);

        View customCard = findViewById(R.id.custom_card);
        ((TextView) customCard.findViewById(R.id.store_name)).setText(R.string.add_card_custom);
        loadLogo((ImageView) customCard.findViewById(R.id.img_logo), CUSTOM_LOGO);
        customCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logo name is what makes LoyaltyCard(Store) a custom card with no store name.
                Store store = new Store();
                store.name = getString(R.string.add_card_custom);
                store.homepage = "";
                store.logoFilename = CUSTOM_LOGO;
                store.color = Color.WHITE;
                pickStore(store);
            }
        });

        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showStores(s.toString().trim());
            }
        });
        showStores("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCardCountBeforeEdit >= 0 && LoyaltyCard.load(this).size() > mCardCountBeforeEdit) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty query lists every store that is not hidden.
     */
    private void showStores(String query) {
        mAdapter.mStores = StoresDB.getInstance(this).getStores(query, true);
        mAdapter.notifyDataSetChanged();
        findViewById(R.id.list_empty).setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void pickStore(Store store) {
        LoyaltyCardScanActivity.launchForResult(this, store, SCAN_CARD_REQUEST_CODE);
    }

    /**
     * The scanner always answers RESULT_OK; EXTRA_SCAN_RESULT tells a scan from a skip. After a
     * skip (RESULT_NOSCAN or RESULT_NOBARCODE) the number is typed on the edit screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SCAN_CARD_REQUEST_CODE || resultCode != RESULT_OK || data == null) {
            return;
        }
        Store store = (Store) data.getSerializableExtra(LoyaltyCardScanActivity.EXTRA_STORE_ITEM);
        String format = data.getStringExtra(LoyaltyCardScanActivity.EXTRA_SCAN_CARD_FORMAT);
        LoyaltyCard card = new LoyaltyCard(store);
        if (data.getIntExtra(LoyaltyCardScanActivity.EXTRA_SCAN_RESULT, LoyaltyCardScanActivity.RESULT_NOSCAN)
                == LoyaltyCardScanActivity.RESULT_SCANNED) {
            card.cardNumber = data.getStringExtra(LoyaltyCardScanActivity.EXTRA_SCAN_CARD_NUMBER);
        }
        mCardCountBeforeEdit = LoyaltyCard.load(this).size();
        LoyaltyCardEditActivity.launch(this, null, card, TextUtils.isEmpty(format) ? null : format);
    }

    private void loadLogo(ImageView imageView, String logoFilename) {
        Picasso.with(this).load("file:///android_asset/logos/" + logoFilename).into(imageView);
    }

    private class StoreAdapter extends RecyclerView.Adapter<StoreHolder> {

        private List<Store> mStores;

        @Override
        public StoreHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StoreHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_store, parent, false));
        }

        @Override
        public void onBindViewHolder(StoreHolder holder, int position) {
            Store store = mStores.get(position);
            holder.name.setText(store.name);
            loadLogo(holder.logo, store.logoFilename);
        }

        @Override
        public int getItemCount() {
            return mStores != null ? mStores.size() : 0;
        }
    }

    private class StoreHolder extends RecyclerView.ViewHolder {

        final ImageView logo;
        final TextView name;

        StoreHolder(View view) {
            super(view);
            logo = view.findViewById(R.id.img_logo);
            name = view.findViewById(R.id.store_name);
            // The position is read at click time, so a recycled row picks its current store.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        pickStore(mAdapter.mStores.get(position));
                    }
                }
            });
        }
    }
}
