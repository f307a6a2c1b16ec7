package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The backend URL setting: SharedPreferences "point_endpoint" key "endpoint_url", else the system
 * property au.com.melmeren.point.endpoint, else null (the engine then uses UserConfig.getBackendUrl).
 * The URL must be https; every request is POSTed to it.
 */
public final class EndpointConfig {
    public static final String PROPERTY = "au.com.melmeren.point.endpoint";
    private static EndpointConfig instance;
    private final SharedPreferences prefs;

    private EndpointConfig(Context context) {
        prefs = context.getSharedPreferences("point_endpoint", Context.MODE_PRIVATE);
    }

    public static synchronized EndpointConfig getInstance(Context context) {
        if (instance == null) {
            instance = new EndpointConfig(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public String getEndpointUrl() {
        String url = prefs.getString("endpoint_url", null);
        if (url == null || url.length() == 0) {
            url = System.getProperty(PROPERTY);
        }
        return url == null || url.length() == 0 ? null : url;
    }

    /** Stores the URL; null clears it. */
    public void setEndpointUrl(String url) {
        prefs.edit().putString("endpoint_url", url).apply();
    }
}
