package com.elranor.Ekka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.elranor.BaseActivity;
import com.elranor.R;
import com.elranor.model.Reward_Competition;

import java.util.Locale;

/**
 * Redemption countdown of an activated reward. The reward comes from the static
 * RewardDetailActivity.reward_competition, which TimerService also reads. The service broadcasts
 * the remaining milliseconds each second and 0 at the end, when the screen shows that time is up.
 */
public class ActivateTimerActivity extends BaseActivity {

    private TextView mCountdownText;
    private TextView mMessageText;

    private final BroadcastReceiver mCountdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCountdown(intent.getLongExtra("countdown", 0L));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_activate_timer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.ekka_timer_title);

        Reward_Competition reward = RewardDetailActivity.reward_competition;
        // Null when the screen is brought back after its process was killed: the screen closes,
        // and the list opens the timer again.
        if (reward == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.txt_timer_reward_name)).setText(reward.name);
        ((TextView) findViewById(R.id.txt_timer_business_name)).setText(reward.business.name);
        mCountdownText = findViewById(R.id.txt_countdown);
        mMessageText = findViewById(R.id.txt_timer_message);

        startService(new Intent(this, TimerService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(TimerService.COUNTDOWN_BR);
        // From Android 13 a receiver must say whether other apps may reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mCountdownReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCountdownReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mCountdownReceiver);
    }

    /**
     * The timer stops only when the screen is left; a rotation keeps it running, as TimerService
     * would start over from the full period.
     */
    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            stopService(new Intent(this, TimerService.class));
        }
        super.onDestroy();
    }

    /**
     * Shows the remaining time as mm:ss, e.g. 299000 ms as "04:59"; 0 shows the expired message.
     */
    private void showCountdown(long millis) {
        mCountdownText.setText(String.format(Locale.US, "%02d:%02d", millis / 60000, (millis / 1000) % 60));
        if (millis <= 0) {
            mMessageText.setText(R.string.ekka_timer_expired);
            stopService(new Intent(this, TimerService.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
