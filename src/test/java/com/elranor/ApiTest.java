package com.elranor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.elranor.stub.ApiStubServer;
import com.elranor.zippyapi.PingResponse;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.ZippyApi;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A fresh API stand-in on 127.0.0.1 for each test, with the app pointed at it.
 */
public abstract class ApiTest {

    protected ApiStubServer api;

    @Before
    public void startApi() throws Exception {
        api = ApiStubServer.start(0);
        System.setProperty("zippy.api.endpoint", api.url());
        System.setProperty("zippy.cdn.endpoint", api.url());
    }

    @After
    public void stopApi() {
        api.stop();
        ZippyApi.destroy();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Signs the seeded demo user in through the app's login call and stores the user. */
    protected User signIn() {
        AtomicReference<User> result = new AtomicReference<>();
        ZippyApi.getInstance().login("demo@example.com", "demo1234", new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                result.set(user);
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitFor(() -> result.get() != null);
        result.get().save(ZippyApp.getContext());
        return result.get();
    }

    /** The signed-in user as the server has it now, through the app's ping call. */
    protected static User serverUser() {
        AtomicReference<User> result = new AtomicReference<>();
        ZippyApi.getInstance().getApiService().userPing(new Callback<PingResponse>() {
            @Override
            public void success(PingResponse ping, Response response) {
                result.set(ping.user);
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Clicks the view that shows the given text, e.g. a button without an id. */
    protected static void clickText(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
