package au.com.melmeren.point.net.engine;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

/**
 * Runs when the network is back after an upload failed offline; the extra "requestType" says which:
 * check-outs and zone events are sent again from the CheckoutStore, a rule download is retried if the
 * engine runs. Must be declared in the manifest with the BIND_JOB_SERVICE permission.
 */
public class DataJobScheduler extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Context context = getApplicationContext();
        int requestType = params.getExtras().getInt("requestType", -1);
        DebugLog.log("DS onStartJob() requestType=" + requestType, "sdk", context, true, true);
        if (requestType == Request2.RULE_DOWNLOAD) {
            if (BlueDotPointService.isStarted) {
                LocationEngine.getInstance(context).onNetworkAvailable();
            }
        } else if (requestType == Request2.CHECK_OUT) {
            LocationEngine2.getInstance(context).restoreFenceCheckouts();
        } else {
            LocationEngine2.getInstance(context).restoreSubscriptions();
        }
        // The uploads run on their own threads, so the job itself is done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return false; }
}
