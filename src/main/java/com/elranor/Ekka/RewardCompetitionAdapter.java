/*
 * Adapts a reward and competition collection for a RecyclerView. The constructor keeps only the
 * items whose first tag matches NavigationHelper.ekka_filter, or all of them when the filter is
 * "none". Each bind fills in the type label, names, tag icon and business logo, and greys out a
 * used-up reward. A row click opens the timer, the reward detail or the competition detail screen.
 * When MainActivity.id matches a bound row's id, that row is clicked automatically once.
 */
package com.elranor.Ekka;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.bind.util.ISO8601Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.elranor.Log;
import com.elranor.MainActivity;
import com.elranor.R;
import com.elranor.model.RewardCompetitionCollection;
import com.elranor.model.RewardCompetitionTag;
import com.elranor.model.Reward_Competition;
import com.elranor.zippyapi.ZippyApi;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RewardCompetitionAdapter extends RecyclerView.Adapter<RewardCompetitionAdapter.RewardCompetitionViewHolder> {

    /**
     * Starts as an empty list that receives filter matches. With filter "none" it is replaced by
     * the server's own list.
     */
    private List<Reward_Competition> reward_competitions = new ArrayList<Reward_Competition>();
    private int rowLayout;
    private Context context;
    /**
     * Static, so every bind and every click overwrites one shared value; it holds the milliseconds
     * computed for whichever row ran last.
     */
    public static long elapsed_time;
    private ArrayList<RewardCompetitionTag> rewardCompetitionTags;
    /**
     * Holds the row view inflated most recently.
     */
    View view;

    public static class RewardCompetitionViewHolder extends RecyclerView.ViewHolder {

        LinearLayout linear_list_item;
        ImageView imageView, img_tick, image_place;
        View layout;
        TextView txt_title, txt_business_title, txt_location_text, reward_or_competition;

        public RewardCompetitionViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.img_business_logo);
            img_tick = v.findViewById(R.id.img_tick);
            image_place = v.findViewById(R.id.image_place);
            reward_or_competition = v.findViewById(R.id.txt_rewards_or_comp);
            txt_title = v.findViewById(R.id.txt_reward_name);
            txt_business_title = v.findViewById(R.id.txt_business_name);
            txt_location_text = v.findViewById(R.id.txt_location_tag);
            layout = v.findViewById(R.id.card);
            linear_list_item = v.findViewById(R.id.linear_list_item);
            // Holders are never reused. The greyed-out state set in onBindViewHolder has no reset
            // branch, so it cannot carry over to another row.
            setIsRecyclable(false);

        }

    }

    public RewardCompetitionAdapter(RewardCompetitionCollection reward_competitions, int rowLayout, Context context, ArrayList<RewardCompetitionTag> rewardCompetitionTags) {
        String filter = NavigationHelper.ekka_filter;
        for (Reward_Competition rewardCompetition : reward_competitions.reward_competitions) {
            // Filter "none" keeps every item, tagged or not (the else branch).
            if (rewardCompetition.tags != null && !rewardCompetition.tags.isEmpty() && !filter.equalsIgnoreCase("none")) {
                // Only the first tag is compared, ignoring case. An item tagged [Ekka, Beer] is
                // left out under the filter "Beer".
                if (rewardCompetition.tags.get(0).equalsIgnoreCase(filter)) {
                    this.reward_competitions.add(rewardCompetition);
                }
            } else {
                // With filter "none" the list is the whole server list (the same object, not a
                // copy). An untagged item matches no other filter.
                if (filter.equalsIgnoreCase("none")) {
                    this.reward_competitions = reward_competitions.reward_competitions;
                }
            }
        }
        this.rowLayout = rowLayout;
        this.context = context;
        this.rewardCompetitionTags = rewardCompetitionTags;
    }

    @Override
    public RewardCompetitionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(parent.getContext())
                .inflate(rowLayout, parent, false);
        return new RewardCompetitionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RewardCompetitionViewHolder holder, final int position) {

        // Logs each bound id at error level.
        Log.e("id:::::::", reward_competitions.get(position).id + "");

        if (reward_competitions.get(position).activations.last != null) {
            try {
                long device_time = new Date().getTime();
                // The space between date and time is replaced with 'T' to give ISO 8601 form, and
                // the text is parsed from its start. elapsed_time is the current device time minus
                // that instant, in milliseconds.
                long last_time = ISO8601Utils.parse(reward_competitions.get(position).activations.last.replace(" ", "T"), new ParsePosition(0)).getTime();
                elapsed_time = device_time - last_time;
                // The row is greyed out with a tick when it is a reward, its period has passed
                // since the last activation, and count has reached total. The period "PT<n>M" is
                // read as n minutes, as TimerService reads it: "PT15M" gives 15 × 60 × 1000 ms.
                if (elapsed_time >= (Integer.parseInt(reward_competitions.get(position).activations.period.replace("PT", "").replace("M", "")) * 60 * 1000) && reward_competitions.get(position).activations.count >= reward_competitions.get(position).activations.total && reward_competitions.get(position).type.equalsIgnoreCase("reward")) {
                    holder.layout.setEnabled(false);
                    holder.linear_list_item.setAlpha(.3f);
                    holder.img_tick.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Capitalises the first letter of the type: "reward" becomes "Reward".
        String type = reward_competitions.get(position).type.substring(0, 1).toUpperCase() + reward_competitions.get(position).type.substring(1);
        holder.reward_or_competition.setText(type);

        holder.txt_title.setText(reward_competitions.get(position).name);
        holder.txt_business_title.setText(reward_competitions.get(position).business.name);
        if (reward_competitions.get(position).tags != null && !reward_competitions.get(position).tags.isEmpty()) {
            holder.txt_location_text.setText("" + reward_competitions.get(position).tags.get(0));
            if (rewardCompetitionTags != null && !rewardCompetitionTags.isEmpty()) {
                // Every tag whose name matches the item's first tag starts an icon load into the
                // same view, so when names repeat the last request wins.
                for (int i = 0; i < rewardCompetitionTags.size(); i++) {
                    if (reward_competitions.get(position).tags.get(0).equalsIgnoreCase(rewardCompetitionTags.get(i).tag_name)) {
                        Picasso.with(context).load(ZippyApi.addBaseUrlScheme(rewardCompetitionTags.get(i).icon)).into(holder.image_place);
                    }
                }
            }
        } else {
            // Items without tags hide both the tag text and its icon, keeping their space in the
            // layout.
            holder.txt_location_text.setVisibility(View.INVISIBLE);
            holder.image_place.setVisibility(View.INVISIBLE);
        }

        final String imageUrl = reward_competitions.get(position).business.getSanitizedLogoUrl();

        // The logo load is skipped when the URL is null or empty, leaving the image view
        // unchanged.
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(context)
                    .load(imageUrl)
                    .into(holder.imageView, new Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            // Fill the logo background with the colour of its corner pixel
                            Bitmap bitmap = ((BitmapDrawable) holder.imageView.getDrawable()).getBitmap();
                            int newColor = bitmap.getPixel(2, 2);
                            holder.imageView.setBackgroundColor(newColor);
                        }
                    });
        }

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reward_competitions != null) {
                    // Only rewards go through the activation check. Every other type opens
                    // CompetitionDetailActivity with the item as an extra.
                    if (reward_competitions.get(position).type.equalsIgnoreCase("reward")) {
                        if (reward_competitions.get(position).activations.last != null) {
                            try {
                                long device_time = new Date().getTime();
                                long last_time = ISO8601Utils.parse(reward_competitions.get(position).activations.last.replace(" ", "T"), new ParsePosition(0)).getTime();
                                elapsed_time = device_time - last_time;
                                // For an activated reward the item is handed over through a static
                                // field on RewardDetailActivity, not an extra, before
                                // ActivateTimerActivity starts.
                                RewardDetailActivity.reward_competition = reward_competitions.get(position);
                                Intent i = new Intent(context, ActivateTimerActivity.class);
                                context.startActivity(i);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // No activation yet, so elapsed_time is reset to 0 before the detail
                            // screen opens with the item as an extra.
                            elapsed_time = 0;
                            Intent intent = new Intent(context, RewardDetailActivity.class);
                            intent.putExtra("reward_competition", reward_competitions.get(position));
                            context.startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(context, CompetitionDetailActivity.class);
                        intent.putExtra("reward_competition", reward_competitions.get(position));
                        context.startActivity(intent);
                    }
                }
            }
        });

        if (MainActivity.id != null && !MainActivity.id.equalsIgnoreCase("0")) {
            if (reward_competitions.get(position).id == Integer.parseInt(MainActivity.id)) {
                // Opens the row through its own click listener, so the same reward or competition
                // routing applies. Resetting the id to "0" stops later binds from opening it
                // again.
                holder.layout.performClick();
                MainActivity.id = "0";
            }
        }

    }

    @Override
    public int getItemCount() {
        // Counts the filtered items, not the full server list.
        return reward_competitions.size();
    }

}
