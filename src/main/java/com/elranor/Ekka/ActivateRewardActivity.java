/*
 * Shows a reward before it is claimed and claims it on request. onCreate takes the reward that
 * RewardDetailActivity holds in a static field, builds the screen in initializeUI and, on the
 * first three openings, shows a dialog about the redeem period. Tapping the activate text sends
 * claimReward to ZippyApi; success replaces this screen with ActivateTimerActivity, and failure
 * shows an error message in a toast. initializeUI must run before openPopupAlert because it sets
 * mContext, which the dialog builder uses.
 */
package com.elranor.Ekka;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.elranor.BaseActivity;
import com.elranor.R;
import com.elranor.model.Reward_Competition;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.ZippyApi;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivateRewardActivity extends BaseActivity {

    private Context mContext;
    /**
     * Same object as RewardDetailActivity's static field, copied in onCreate; every method here
     * reads it only after the null check there.
     */
    Reward_Competition reward_competition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_activate_reward);

        reward_competition = RewardDetailActivity.reward_competition;
        // Null when the screen is brought back after its process was killed: the screen closes.
        if (reward_competition == null) {
            finish();
            return;
        }

        initializeUI();

        // The count starts at 1 when unset and is raised before each dialog, so stored values 1, 2
        // and 3 show it and leave 2, 3 and 4; at 4 it stops, giving three dialogs in all across
        // launches.
        int count_alert = EkkaPrefs.getSharedPreferences().getInt("activation_dialog", 1);

        if(count_alert<=3) {
            ++count_alert;
            EkkaPrefs.getSharedPreferences().edit().putInt("activation_dialog", count_alert).apply();
            openPopupAlert();
        }
    }

    private void initializeUI() {
        mContext = this;
        ImageView img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        TextView txt_reward_name = findViewById(R.id.txt_reward_title);
        txt_reward_name.setText(reward_competition.name);

        // The activation period is an ISO-8601 duration cut down to its minute count: "PT5M" loses
        // "PT" to give "5M", then "M" to give "5", which fills the {0} in the text.
        String actual_period = RewardDetailActivity.reward_competition.activations.period.replace("PT", "").replace("M","");
        String redeem_text = getString(R.string.once_you_activate_this_reward_you_ll_have_5_minutes_to_redeem);
        TextView txt_reward_info = findViewById(R.id.txt_reward_info);
        txt_reward_info.setText(redeem_text.replace("{0}", actual_period));

        final ImageView img_logo = findViewById(R.id.img_reward);

        final String ItemImageUrl =  ZippyApi.addBaseUrlScheme(reward_competition.image);


        if (!TextUtils.isEmpty(ItemImageUrl)) {
            Picasso.with(mContext)
                    .load(ItemImageUrl)
                    .into(img_logo, new com.squareup.picasso.Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            // The drawable Picasso set is read as a bitmap, and the pixel at (2,
                            // 2), near the top-left corner, becomes the view's background, so any
                            // space the image leaves uncovered takes that colour.
                            Bitmap bitmap = ((BitmapDrawable) img_logo.getDrawable()).getBitmap();
                            int color = bitmap.getPixel(2, 2);
                            img_logo.setBackgroundColor(color);
                        }
                    });
        }

        TextView txt_activate_now = findViewById(R.id.txt_activate_now);
        txt_activate_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZippyApi.getInstance().claimReward(reward_competition.id, new retrofit.Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        // Finishing after starting the timer keeps this screen off the back stack,
                        // so Back from the timer skips it.
                        Intent i = new Intent(mContext, ActivateTimerActivity.class);
                        startActivity(i);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The error body is expected to be JSON with a "message" field. A body
                        // that is not JSON, or has no message, shows Retrofit's own message.
                        try {
                            if (error.getResponse() != null) {
                                String message_error = new JSONObject(RetrofitUtils.getBodyString(error.getResponse())).getString("message");
                                Toast.makeText(mContext, message_error, Toast.LENGTH_SHORT).show();
                           } else
                            {
                                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            } catch (IOException | JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void openPopupAlert() {

        String actual_period = RewardDetailActivity.reward_competition.activations.period.replace("PT", "").replace("M","");
        String redeem_title = getString(R.string.alert_redeem).replace("{0}", actual_period);
        String redeem_message =  getString(R.string.will_last_5_min).replace("{0}", actual_period);



        // setCancelable(false) keeps Back and outside taps from closing the dialog, so the user
        // must choose: OK only dismisses it and leaves the screen open, while CANCEL also finishes
        // the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(redeem_title);
        builder.setMessage(redeem_message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ActivateRewardActivity.this.finish();
                    }
                });
        //Creating dialog box
        AlertDialog alert = builder.create();
        alert.show();
    }
}
