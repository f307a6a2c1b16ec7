/*
 * Tests the engine's behaviour without a network. A check-in made offline is stored as sync
 * records with jobs scheduled, and those jobs are run by hand once the network is back. An upload
 * with no network reports a failure. Check-outs and sync records left in CheckoutStore are sent
 * when the engine next starts.
 */
package au.com.melmeren.point.net.engine;

import static au.com.melmeren.point.net.engine.EngineRun.*;
import static com.elranor.ApiTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import au.com.melmeren.application.model.checkout.record.CheckoutUpdate;
import au.com.melmeren.application.model.sync.FenceSyncRecord;
import au.com.melmeren.protocol.model.response.ServerResponse;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    @Rule
    public final EngineRun engine = new EngineRun();

    @Test
    public void aCheckInMadeOfflineIsSentByTheScheduledJobOnceTheNetworkIsBack() {
        engine.start();
        ConnectivityManager connectivity = (ConnectivityManager) engine.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Null network info makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        engine.walk(at(COFFEE, 0, 300), COFFEE);
        assertEquals(Collections.singletonList("Riverside Coffee"), events("Check In"));
        // Three records, the same number as the one check-in and two notifications expected once
        // the jobs run.
        waitFor(() -> CheckoutStore.getInstance(engine.app).getFenceSyncRecords().size() == 3);
        JobScheduler scheduler = (JobScheduler) engine.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Each pending job is reduced to its request type and simple class name, then sorted so
        // the order of jobs does not matter.
        assertEquals(Arrays.asList("3 DataJobScheduler", "4 DataJobScheduler"), scheduler.getAllPendingJobs().stream().map(job ->
                job.getExtras().getInt("requestType") + " " + job.getService().getClassName().replaceAll(".*\\.", "")).sorted().collect(Collectors.toList()));
        assertEquals(0, engine.backend.uploads(Request2.CHECK_IN).size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The test runs each pending job itself, handing its id and extras to a newly created
        // DataJobScheduler.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            Robolectric.buildService(DataJobScheduler.class).create().get().onStartJob(new JobParameters(null, null,
                    job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        }
        waitFor(() -> engine.backend.uploads(Request2.CHECK_IN).size() == 1 && engine.backend.uploads(Request2.NOTIFICATION).size() == 2);
    }

    @Test
    public void offlineARequestThatIsNotMadeFails() {
        shadowOf((ConnectivityManager) engine.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String[] failure = new String[1];
        // run() is called directly, so the upload runs on the test thread and failure is set
        // before the assert.
        new UploadThread(engine.app) {
            Request2 createRequest() { return null; }
            void onSuccess(String responseText, ServerResponse response) { }
            void onFailure(String errorMessage) { failure[0] = errorMessage; }
        }.run();
        assertEquals("Network is not available", failure[0]);
    }

    @Test
    public void checkOutsAndZoneEventsKeptByTheLastRunAreSentAtTheNextStart() throws Exception {
        // A check-out entry and a check-in sync record are put in the store before the start, as a
        // previous run would leave them; the start then sends both.
        CheckoutUpdate checkOut = new CheckoutUpdate();
        checkOut.setEntryEvent("entry-1");
        checkOut.setCheckoutTime(new Date(engine.clock));
        checkOut.setEventTime(new Date(engine.clock));
        CheckoutStore.getInstance(engine.app).addCheckoutEntry(checkOut);
        CheckoutStore.getInstance(engine.app).addFenceSyncRecord(new FenceSyncRecord(Request2.CHECK_IN,
                Request2.payload(engine.app, Request2.CHECK_IN, "checkIn", new JSONObject().put("entryEvent", "entry-1"))));
        engine.start();
        waitFor(() -> engine.backend.uploads(Request2.CHECK_OUT).size() == 1 && engine.backend.uploads(Request2.CHECK_IN).size() == 1);
        // The Date set above comes back as epoch milliseconds in checkoutTime.
        assertEquals(engine.clock, engine.backend.uploads(Request2.CHECK_OUT).get(0).getJSONObject("checkOut").getLong("checkoutTime"));
    }
}
