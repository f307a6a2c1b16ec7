/*
 * Counts down the activation window of the reward last opened in RewardDetailActivity,
 * broadcasting the remaining milliseconds on COUNTDOWN_BR under "countdown" once a second and a
 * final 0 when done. The duration is computed in onCreate from the static reward_competition minus
 * RewardCompetitionAdapter.elapsed_time, so both must be set before the service is created.
 * Destroying the service cancels the timer.
 */
package com.elranor.Ekka;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

public class TimerService extends Service {
    private static final String TAG = "TimerService";
    public static final String COUNTDOWN_BR = "com.elranor.Ekka.countdown_br";

    /**
     * A single Intent is reused for every broadcast; each tick overwrites the same extra.
     */
    Intent bi = new Intent(COUNTDOWN_BR);

    CountDownTimer cdt = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Starting timer...");

        // Period is given as "PT<minutes>M"; convert to milliseconds and subtract the time already elapsed
        long count_time = (Integer.parseInt(RewardDetailActivity.reward_competition.activations.period.replace("PT","").replace("M","")) * 60000 - RewardCompetitionAdapter.elapsed_time);

        Log.e("Time:::",""+count_time);
        // Example: period "PT15M" gives 15, times 60000 is 900000 ms; with 120000 ms already
        // elapsed the timer runs 780000 ms, ticking every 1000 ms. A period with other characters
        // makes parseInt throw NumberFormatException.
        cdt = new CountDownTimer(count_time, 1000) {

            public void onTick(long millisUntilFinished) {
                bi.putExtra("countdown", millisUntilFinished);
                sendBroadcast(bi);
            }

            public void onFinish() {
                // Sent as a long so receivers reading a long extra see zero on finish, since the
                // last onTick usually reports a value above zero.
                bi.putExtra("countdown", 0L);
                sendBroadcast(bi);

                Log.i(TAG, "Timer finished");
            }
        };

        cdt.start();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further tick and finish broadcasts once the service is stopped.
        cdt.cancel();
        Log.i(TAG, "Timer cancelled");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted after the process is killed: the reward it counts down for went with it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
