package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's log. A message goes to logcat (tag "Point-" + tag) when toLogcat is set, and into the
 * last RECENT_LINES kept for crash reports when keep is set.
 */
final class DebugLog {
    static final int RECENT_LINES = 200;
    private static final ArrayDeque<String> recent = new ArrayDeque<>();

    private DebugLog() {
    }

    static void log(String message, String tag, Context context, boolean toLogcat, boolean keep) {
        if (toLogcat) {
            Log.d("Point-" + tag, message);
        }
        if (keep) {
            synchronized (recent) {
                if (recent.size() == RECENT_LINES) {
                    recent.removeFirst();
                }
                recent.addLast(System.currentTimeMillis() + " " + tag + " " + message);
            }
        }
    }

    static List<String> recent() {
        synchronized (recent) {
            return new ArrayList<>(recent);
        }
    }
}
