package au.com.melmeren.point.net.engine;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

/**
 * The engine's background jobs: the upload retries that UploadThread schedules with DataJobScheduler.
 * stop() cancels the pending ones; what they would have sent stays stored for the next start.
 */
final class EngineScheduler {
    private static EngineScheduler instance;
    private final Context context;

    private EngineScheduler(Context context) { this.context = context; }

    static synchronized EngineScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new EngineScheduler(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    void stop() {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (DataJobScheduler.class.getName().equals(job.getService().getClassName())) {
                scheduler.cancel(job.getId());
            }
        }
    }
}
