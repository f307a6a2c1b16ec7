package au.com.melmeren.point;

import au.com.melmeren.point.net.engine.BDError;
import au.com.melmeren.point.net.engine.ZoneInfo;

import java.util.ArrayList;

/**
 * The engine's state for the application. onRuleUpdate may come from any thread; the others come on
 * the main thread.
 */
public interface ServiceStatusListener {
    /** The first rule set has been installed. */
    void onPointServiceStartedSuccess();

    void onPointServiceStop();

    void onPointServiceError(BDError error);

    void onRuleUpdate(ArrayList<ZoneInfo> zoneInfos);
}
