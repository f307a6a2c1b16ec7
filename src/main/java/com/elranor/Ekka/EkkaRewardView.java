/*
 * Shows the rewards and competitions list. On each resume a background task loads the tag list,
 * then the full reward and competition list is requested and handed, with the tags, to
 * RewardCompetitionAdapter, which applies the stored tag filter. The filter button opens a
 * single-choice dialog of tag names. Picking one requests the list again and, if the result is not
 * empty, stores the chosen name in NavigationHelper.ekka_filter before the adapter is rebuilt.
 * Empty or failed responses show the placeholder text instead of the list, and a progress overlay
 * covers the list while each request runs.
 */
package com.elranor.Ekka;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elranor.MainActivity;
import com.elranor.R;
import com.elranor.ZippyApp;
import com.elranor.model.RewardCompetitionCollection;
import com.elranor.model.RewardCompetitionTag;
import com.elranor.widget.EmptyRecyclerView;
import com.elranor.widget.GridSpacesItemDecoration;
import com.elranor.zippyapi.JSONParser;
import com.elranor.zippyapi.ZippyApi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EkkaRewardView extends Fragment {
    private RewardCompetitionAdapter rewardCompetitionAdapter;
    /**
     * Written by the background task and read on the main thread by the filter button and dialog.
     * The field is volatile so that a newly assigned list is seen across threads.
     */
    public volatile ArrayList<RewardCompetitionTag> rewardCompetitionTags;
    private EmptyRecyclerView recyclerView;
    private View mProgressView;
    /**
     * Static, so the checked dialog index is shared by every instance of this fragment; showDialog
     * recomputes it on each opening.
     */
    private static int position_filter = 0;
    private TextView txt_placeholder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        view = inflater.inflate(R.layout.fragment_ekka_reward_view, container, false);
        recyclerView = view.findViewById(R.id.recyclerview);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Cards are 132dp wide and the column count is clamped to 3..5. At density 3 on a 1080px
        // screen, cardWidth is 396 and 1080 / 396 = 2, which is raised to 3.
        int cardWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 132, displayMetrics);
        int columns = displayMetrics.widthPixels / cardWidth;
        if (columns < 3) columns = 3;
        if(columns > 5) columns = 5;
        int spacePixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        recyclerView.addItemDecoration(new GridSpacesItemDecoration(spacePixels, columns));
        // The rows are laid out as a linear list, so the column count above is used only by the
        // spacing decoration.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        mProgressView = view.findViewById(R.id.progress_container);

        Button btn_filter = view.findViewById(R.id.btn_filter);

        txt_placeholder = view.findViewById(R.id.txt_placeholder);

        // Paired with unregister in onDestroyView, so each created view registers exactly once.
        EventBus.getDefault().register(this);

        btn_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tags stay null until the first load has read them all, so the filter button
                // does nothing before then.
                if (rewardCompetitionTags != null) {
                    showDialog();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden again in the success or failure callback started from onPostExecute.
        showProgress(true);
        try {
            // This runs on every resume, so returning to the screen reloads both the tags and the
            // list. The empty-string argument is not read by doInBackground.
            new GetTagsTask().execute("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgress(Boolean set) {

        if (set) {
            mProgressView.setVisibility(View.VISIBLE);
            recyclerView.setAlpha(.1f);
        } else {
            mProgressView.setVisibility(View.GONE);
            recyclerView.setAlpha(1f);
        }

    }

    /**
     * Fetches the tag list off the main thread, then onPostExecute requests the competitions.
     * Errors are only logged, which leaves the tags as they were (null before the first load).
     */
    private class GetTagsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                JSONParser jsonParser = new JSONParser();
                String url = getString(R.string.ekka_tags_url);
                // The "{env}" placeholder in the configured URL is filled with "prod".
                url = url.replace("{env}", "prod");
                JSONArray jsonArray = jsonParser.getJSONArray(url);
                // A fresh list on each run, so reloading doesn't append duplicates. It is filled
                // here and then handed over whole, as the filter dialog reads the field on the
                // main thread; if the request or parsing throws, the previous list is kept.
                ArrayList<RewardCompetitionTag> tags = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    int tag_id = object.getInt("tag_id");
                    String icon = object.getString("icon");
                    String tag_name = object.getString("tag_name");
                    RewardCompetitionTag tag = new RewardCompetitionTag(tag_id, icon, tag_name);
                    tags.add(tag);
                }
                rewardCompetitionTags = tags;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The same value is returned whether or not loading failed, so onPostExecute always
            // goes on to request the competitions.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // The request carries no filter; filtering happens in the adapter constructor through
            // NavigationHelper.ekka_filter. Retrofit 1 delivers these callbacks on the main
            // thread, so views are touched directly.
            ZippyApi.getInstance().getListRewardCompetition(new Callback<RewardCompetitionCollection>() {

                @Override
                public void success(RewardCompetitionCollection rewardCompetition, Response response) {
                    if (rewardCompetition == null || rewardCompetition.reward_competitions == null || rewardCompetition.reward_competitions.isEmpty()) {

                        txt_placeholder.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);

                    } else {

                        txt_placeholder.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);

                        // The tags passed here are null if no tag load has succeeded yet, in which
                        // case the adapter shows no tag icons.
                        rewardCompetitionAdapter = new RewardCompetitionAdapter(rewardCompetition, R.layout.list_item_ekka_rewards, getActivity(), rewardCompetitionTags);
                        recyclerView.setAdapter(rewardCompetitionAdapter);
                        // A MainActivity.id other than "0" names an item to open. Posting lets the
                        // adapter attach first, and scrolling toward the end binds the rows in
                        // turn. The adapter's bind step clicks the matching row and resets the id
                        // to "0".
                        if (MainActivity.id != null && !MainActivity.id.equalsIgnoreCase("0")) {
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.smoothScrollToPosition(rewardCompetitionAdapter.getItemCount());
                                }
                            });
                        }
                    }
                    // Called on both branches, so the overlay never stays up after a response.
                    showProgress(false);
                }

                @Override
                public void failure(RetrofitError error) {
                    error.printStackTrace();
                    txt_placeholder.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    showProgress(false);
                }
            });
        }


        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here matches the register in onCreateView; if it were left out, the bus
        // would keep delivering events to a fragment whose views are gone.
        EventBus.getDefault().unregister(this);
    }

    /**
     * These handlers are empty: events of these types are received and ignored. EventBus 2 refuses
     * to register a subscriber that has no onEvent method.
     */
    public void onEvent(ZippyApp.EventPointsChange event) { }

    public void onEvent(ZippyApp.EventBusinessChange event) { }

    public void onEvent(ZippyApp.EventSyncEnd event) { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayList<String> displayValues = new ArrayList<String>();
        // "None" is always entry 0. Choosing it stores "None", which the adapter matches
        // case-insensitively to "none" and so keeps every item.
        displayValues.add("None");
        for (RewardCompetitionTag entity : rewardCompetitionTags) {
            // The "Ekka" tag is left out of the choices, compared case-insensitively.
            if (!(entity.tag_name.equalsIgnoreCase("Ekka"))) displayValues.add(entity.tag_name);
        }
        position_filter = 0;
        if(!NavigationHelper.ekka_filter.isEmpty()) {
            // indexOf is case-sensitive. If the stored name is not in the list it returns -1, and
            // the dialog then shows no item checked.
            position_filter = displayValues.indexOf(NavigationHelper.ekka_filter);
        }
        builder.setTitle("Filter");
        builder.setSingleChoiceItems(displayValues.toArray(new String[displayValues.size()]), position_filter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                position_filter = which;
                // The overlay is shown before the request and hidden in both callbacks below.
                showProgress(true);
                ZippyApi.getInstance().getListRewardCompetition(new Callback<RewardCompetitionCollection>() {

                    @Override
                    public void success(RewardCompetitionCollection rewardCompetition, Response response) {
                        if(rewardCompetition == null || rewardCompetition.reward_competitions == null || rewardCompetition.reward_competitions.isEmpty()) {
                            txt_placeholder.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            txt_placeholder.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // The choice is stored only when the response is not empty, so an
                            // empty result keeps the previous filter. It must be set before the
                            // adapter is built, because the constructor reads it.
                            NavigationHelper.ekka_filter = displayValues.get(which);
                            rewardCompetitionAdapter = new RewardCompetitionAdapter(rewardCompetition, R.layout.list_item_ekka_rewards, getActivity(), rewardCompetitionTags);
                            recyclerView.setAdapter(rewardCompetitionAdapter);
                        }
                        showProgress(false);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                        txt_placeholder.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        showProgress(false);
                    }
                });
                // The dialog closes at once while the request continues; the callbacks update the
                // fragment's views afterward.
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
