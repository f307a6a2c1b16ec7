package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Persistent engine settings in SharedPreferences "point_service_config": the user config data
 * ("user_config", see UserConfig.getConfigData) and the class names of the application services to
 * start and stop with the engine ("service_classes", string set).
 */
final class ServiceConfig {
    private final SharedPreferences prefs;

    ServiceConfig(Context context) {
        prefs = context.getSharedPreferences("point_service_config", Context.MODE_PRIVATE);
    }

    static ServiceConfig getInstance(Context context) { return new ServiceConfig(context); }

    /** Null when none are set. */
    Set<String> getServiceClassNames() { return prefs.getStringSet("service_classes", null); }

    /** Null when none is stored. */
    String getUserConfigData() { return prefs.getString("user_config", null); }

    void saveUserConfigData(String data) {
        prefs.edit().putString("user_config", data).apply();
    }
}
