package au.com.melmeren.point.net.engine;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Uncaught exception handler that writes the crash and the recent engine log to point_crash.txt in
 * the app's files directory, then hands the crash on to the handler it replaced.
 */
final class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static CrashReporter instance;
    private final File reportFile;
    private Thread.UncaughtExceptionHandler previous;

    private CrashReporter(Context context) {
        reportFile = new File(context.getFilesDir(), "point_crash.txt");
    }

    static synchronized CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter(context);
        }
        return instance;
    }

    /** Installs this reporter in front of the given handler; installing it twice changes nothing. */
    void setDefaultHandler(Thread.UncaughtExceptionHandler handler) {
        if (handler != this) {
            previous = handler;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(reportFile, false))) {
            writer.println(new Date() + " uncaught in thread " + thread.getName());
            error.printStackTrace(writer);
            writer.println("Recent engine log:");
            for (String line : DebugLog.recent()) {
                writer.println(line);
            }
        } catch (IOException e) {
            // nothing more can be done while crashing
        }
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
