/*
 * Build-time switches and the Google Analytics tracking ID used at startup.
 */
package com.elranor;

public class ZippyBuildConfig {
    public static final boolean ENABLE_GOOGLE_ANALYTICS = true;
    public static final boolean ENABLE_CRASHLYTICS = true;
    public static final String GOOGLE_ANALYTICS_TRACKING_ID = "YOUR_GA_TRACKING_ID";
}
