/*
 * Sends one request to the backend on its own thread and reports the outcome to the subclass
 * through onSuccess or onFailure. When run, it first checks connectivity; if offline, it may
 * schedule a JobScheduler retry keyed by the request type, then fails at once. When online, it
 * serializes the subclass's request to JSON and posts it over HTTPS with a custom socket factory.
 * It then parses a 200 response into a ServerResponse. createRequest can be called several times
 * in one run, and the job id and its extras come from separate calls.
 */
package au.com.melmeren.point.net.engine;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import au.com.melmeren.point.net.engine.ssl.BackendSSLSocketFactory;
import au.com.melmeren.protocol.model.response.ServerResponse;
import au.com.melmeren.versioning.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Abstract class that is a thread that runs with any subclass and makes a request call to the backend.
 * onFailure or onSuccess is called with the outcome of the call.
 */
abstract class UploadThread extends Thread {

    /**
     * Used for system services, configuration lookups and building the job's component name.
     */
    Context context;
    /**
     * Assigned only when a retry job is scheduled.
     */
    private JobScheduler jobScheduler;

    public UploadThread(Context context) {
        this.context = context;
    }


    protected static final Version SDK_VERSION = new Version(1, 9, 4);

    /**
     * The job id is the request type, so scheduling while a job with that id is pending replaces
     * it. Two offline failures of the same type leave one job. The extras carry the type again for
     * DataJobScheduler to read.
     */
    private void scheduleJob() {
        int jobId = createRequest().getRequestType();
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName c = new ComponentName(context,DataJobScheduler.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobId,c);
            // The job becomes runnable as soon as any network is connected.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            PersistableBundle extras = new PersistableBundle();
            extras.putInt("requestType", createRequest().getRequestType());
            builder.setExtras(extras);
        JobInfo jobInfo = builder.build();
        jobScheduler.schedule(jobInfo);

        DebugLog.log("DS run() Adding Job ID:  " + jobId , "sdk", context, true, true );

    }

    /**
     * A null active network counts as offline, as does one that exists but is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * May return null; when online, a null request ends run with neither callback called.
     */
    abstract Request2 createRequest();

    /**
     * Receives both the raw body text and its parsed form.
     */
    abstract void onSuccess(String responseText, ServerResponse response);

    abstract void onFailure(String errorMessage);

    /**
     * Fallback used only when EndpointConfig has no endpoint override.
     */
    private String getBackendUrl() {
        return LocationEngine2.getInstance(context).getUserConfig().getBackendUrl();
    }


    @Override
    public void run() {
        // When offline, the call fails at once. On API 23 and higher, every request except a null
        // one or one of type 1 also gets a job scheduled to retry once a network is available.
        if (!isNetworkAvailable()) {
            // requests of type 1 are not rescheduled for later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && createRequest() != null && createRequest().getRequestType() != Request2.START_UP) {
                scheduleJob();
            }
            // Failure is reported even when a retry job was just scheduled, so callers learn of it
            // at once.
            onFailure("Network is not available");
            return;
        }
        Request2 request = createRequest();
        if (request == null) {
            return;
        }


        JsonCodec jsonCodec = new JsonCodec();
        EndpointConfig ec = EndpointConfig.getInstance(context);
        String finalUrl = "";
        // An endpoint set in EndpointConfig takes precedence over the user config's backend URL.
        if (ec.getEndpointUrl() != null) {
            finalUrl = ec.getEndpointUrl();
        } else {
            finalUrl = getBackendUrl();
        }
        HttpsURLConnection urlConnection = null;
        try {
            // Serialization happens before any connection is opened; a failure here reaches the
            // generic catch with no connection to close.
            String messageString = jsonCodec.toJson(request.getPayload()).toString();
            URL url = new URL(finalUrl);
            // The byte count fixes the streaming length, so exactly these bytes must be written
            // below.
            byte[] messageData = messageString.getBytes();
            // A URL that does not open an HTTPS connection throws ClassCastException here, which
            // the generic catch reports.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setFixedLengthStreamingMode(messageData.length);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // The factory must be set before getOutputStream, which opens the connection.
            BackendSSLSocketFactory factory = new BackendSSLSocketFactory();
            urlConnection.setSSLSocketFactory(factory);
            OutputStream os = urlConnection.getOutputStream();
            os.write(messageData);
            os.close();
            InputStream in = null;
            StringBuffer response = null;
            // Only status 200 reads the body; any other status, such as 201 or 500, leaves
            // response null and leads to the failure branch.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                String line;
                response = new StringBuffer();
                // readLine drops line breaks, so a multi-line body is joined into one string
                // before parsing.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
                rd.close();
                in.close();
            }
            if(response != null) {
                String responseText = response.toString();
                // A body that is not a JSON object throws here and is reported by the generic
                // catch, not onSuccess.
                JSONObject json = new JSONObject(responseText);
                ServerResponse resp = jsonCodec.parseResponse(json);
                onSuccess(responseText, resp);
            } else {
                onFailure("Zero respond from backend");
            }
        } catch (SecurityException e) {
            // SecurityException is reported with its message and, unlike the other branches, is
            // not logged.
            onFailure("Exception: " + e.getMessage());
        } catch (IOException e) {
            onFailure("IOError: " + e.getClass().getSimpleName() + " in communication with backend");
            Log.e(BlueDotPointService.TAG, "Exception: " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
            e.printStackTrace();
        } catch (Exception e) {
            onFailure("Exception: " + e.getClass().getSimpleName());
            Log.e(BlueDotPointService.TAG, "Exception: " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
            e.printStackTrace();
        }finally {
            // Runs on every path once a connection exists, including after callbacks return.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
