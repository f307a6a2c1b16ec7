/*
 * Shows the user's loyalty cards as a grid of tiles with an "Add New Card" tile first, reloading
 * the list whenever the fragment resumes or an EventCardsChange event arrives on the EventBus.
 * LoyaltyCardLoader reads the cards off the main thread and prepends the add entry, which is
 * marked by cardID -1. onLoadFinished drops the first card named "ekka" and hands the list to
 * ListRecyclerAdapter. The adapter colours each tile from a pixel of its logo. ListRowHolder's
 * click handler uses the same cardID -1 marker to choose between the add screen and the detail
 * screen.
 */
package com.elranor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elranor.model.LoyaltyCard;
import com.elranor.widget.EmptyRecyclerView;
import com.elranor.widget.GridSpacesItemDecoration;
import com.elranor.zippyapi.CardBody;

import de.greenrobot.event.EventBus;

import java.util.List;

public class LoyaltyCardsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<LoyaltyCard>> {

    /**
     * Created in onCreateView; the loader callbacks and every row holder's click listener read its
     * item list, so it must exist before the loader is started.
     */
    private ListRecyclerAdapter mAdapter;

    public LoyaltyCardsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_loyaltycards, container, false);

        EmptyRecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setEmptyView(rootView.findViewById(R.id.list_empty));
        recyclerView.emptyCount = 1;
        recyclerView.setHasFixedSize(true);
        mAdapter = new ListRecyclerAdapter(getActivity(), null);
        recyclerView.setAdapter(mAdapter);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Fits as many 132dp columns as the screen width allows; the dp value is truncated to
        // whole pixels. For example, 1080 px at density 3.0 gives 1080 / 396 = 2, which the clamp
        // below raises to 3.
        int colNum = metrics.widthPixels/((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 132, metrics));
        if (colNum < 3) colNum = 3;
        if (colNum > 5) colNum = 5;

        // A 2dp gap, e.g. 6 px at density 3.0, given to the decoration together with the same
        // column count as the layout manager so the gaps line up with the grid.
        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        recyclerView.addItemDecoration(new GridSpacesItemDecoration(spacing, colNum));

        GridLayoutManager glm = new GridLayoutManager(getActivity(), colNum, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(glm);

        // Paired with the unregister in onDestroyView, so card-change events only arrive while
        // this view exists.
        EventBus.getDefault().register(this);

        // Loader id 0 is shared with the restartLoader calls, so they all refer to the same
        // loader.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so cards added or edited in another activity show up when the
        // user comes back.
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
    }

    @SuppressWarnings("unused")
    public void onEvent(ZippyApp.EventCardsChange event) {
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<List<LoyaltyCard>> onCreateLoader(int id, Bundle args) {
        // Only one loader id is used, so id and args are ignored.
        return new LoyaltyCardLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<LoyaltyCard>> loader, List<LoyaltyCard> data) {
        if (data != null) {
            // Only the first card whose store name matches "ekka", ignoring case, is removed; the
            // index is found first and the removal happens after the loop so the list is not
            // changed while it is being iterated.
            int ekkaIndex = -1;
            for (LoyaltyCard card : data) {
                if (card.storeName.equalsIgnoreCase("ekka")) {
                    ekkaIndex = data.indexOf(card);
                    break;
                }
            }

            if (ekkaIndex >= 0) {
                data.remove(ekkaIndex);
            }
        }

        // A null list is passed through as is; getItemCount then reports 0.
        mAdapter.mItemList = data;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<LoyaltyCard>> loader) {
        // Drops the reference to the loader's data once it is invalidated, so the grid no longer
        // shows it.
        mAdapter.mItemList = null;
        mAdapter.notifyDataSetChanged();
    }

    public static class LoyaltyCardLoader extends AsyncTaskLoader<List<LoyaltyCard>> {

        public LoyaltyCardLoader(Context context) {
            super(context);
            // Marks the content as changed at construction, so the first onStartLoading sees
            // takeContentChanged() as true and forces a load.
            onContentChanged();
        }

        @Override
        public List<LoyaltyCard> loadInBackground() {
            // The "Add New Card" entry is inserted at index 0 on every load, so it is always the
            // first tile and the list is never empty after a load.
            List<LoyaltyCard> cards = LoyaltyCard.load(getContext());
            //"Add New Card" button
            CardBody newCardBody = new CardBody();
            // cardID -1 is the marker that onBindViewHolder and the click handler use to recognise
            // the add tile.
            newCardBody.cardID = -1;
            newCardBody.storeName = "Add New Card";
            LoyaltyCard newCard = new LoyaltyCard(newCardBody, "", "", false, -1);
            cards.add(0, newCard);

            return cards;
        }

        @Override protected void onStartLoading() {
            // Loads only when content has been flagged as changed; otherwise a restart by the
            // start/stop lifecycle does not reload.
            if (takeContentChanged()) {
                forceLoad();
            }
        }

        @Override protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }
    }

    /**
     * Not static, because the row holders it creates are inner classes that reach the fragment's
     * adapter and activity.
     */
    public class ListRecyclerAdapter extends RecyclerView.Adapter<ListRowHolder> {

        private final Context mContext;
        private List<LoyaltyCard> mItemList;

        public ListRecyclerAdapter(Context context, List<LoyaltyCard> loyaltyCards) {
            // Applies the same filter as onLoadFinished to a list passed in directly; the fragment
            // itself passes null.
            if (loyaltyCards != null) {
                int ekkaIndex = -1;
                for (LoyaltyCard card : loyaltyCards) {
                    if (card.storeName.equalsIgnoreCase("ekka")) {
                        ekkaIndex = loyaltyCards.indexOf(card);
                        break;
                    }
                }

                if (ekkaIndex >= 0) {
                    loyaltyCards.remove(ekkaIndex);
                }
            }

            this.mItemList = loyaltyCards;
            this.mContext = context;
        }

        @Override
        public void onBindViewHolder(final ListRowHolder listRowHolder, int i) {
            LoyaltyCard listItem = mItemList.get(i);
            if (!TextUtils.isEmpty(listItem.logoFilename)) {
                // Logos are bundled assets, loaded by file name from the logos folder.
                Picasso.with(mContext).load("file:///android_asset/logos/" + listItem.logoFilename).into(listRowHolder.imageView, new com.squareup.picasso.Callback() {
                    @Override public void onSuccess() {
                        // Samples the pixel at (2,2) near the logo's corner and uses it as the
                        // tile background, so the tile edge matches the logo's own background.
                        Bitmap bitmap = ((BitmapDrawable) listRowHolder.imageView.getDrawable()).getBitmap();
                        // Get the pixel color at 2x2
                        int srcColor = bitmap.getPixel(2, 2);
                        // Set that as background color
                        listRowHolder.layout.setBackgroundColor(srcColor);
                    }

                    @Override public void onError() {

                    }
                });
            } else if (listItem.cardID == -1) {
                // The add tile uses the entry's own background colour and a bundled icon in place
                // of a logo.
                listRowHolder.layout.setBackgroundColor(listItem.backgroundColor);
                Picasso.with(mContext).load(R.drawable.add_hi_res_512).into(listRowHolder.imageView);
            } else {
                Log.i("missing loyalty program store details");
                // A recycled cell drops the previous card's logo, its pending load and its color.
                Picasso.with(mContext).cancelRequest(listRowHolder.imageView);
                listRowHolder.imageView.setImageDrawable(null);
                listRowHolder.layout.setBackgroundColor(listItem.backgroundColor);
            }
            listRowHolder.title.setText(listItem.storeName);
        }

        @Override public int getItemCount() {
            // Returns 0 before the first load and after a loader reset, when the list is null.
            return (null != mItemList ? mItemList.size() : 0);
        }

        @Override public ListRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item_loyaltycard, viewGroup, false);
            return new ListRowHolder(v);
        }

    }

    /**
     * Binds the tile views once per holder; the click listener looks up the card by the holder's
     * current position when it is clicked, not when it is bound.
     */
    public class ListRowHolder extends RecyclerView.ViewHolder {

        final ImageView imageView;
        final TextView title;
        final View layout;

        public ListRowHolder(View view) {
            super(view);
            this.imageView = view.findViewById(R.id.img_business);
            this.title = view.findViewById(R.id.title);
            this.layout = view.findViewById(R.id.card);
            view.findViewById(R.id.card).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (mAdapter.mItemList != null) {
                        LoyaltyCard loyaltyCard = mAdapter.mItemList.get(getPosition());
                        // The add tile opens the add screen; any other card opens its detail
                        // screen with the tile's image view.
                        if (loyaltyCard != null && loyaltyCard.cardID == -1) {
                            Intent intent = new Intent(getActivity(), LoyaltyCardAddActivity.class);
                            startActivity(intent);
                        } else {
                            LoyaltyCardDetailActivity.launch(getActivity(), imageView, loyaltyCard);
                        }
                    }
                }
            });
        }
    }
}
