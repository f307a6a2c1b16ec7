package au.com.melmeren.point.net.engine.filter;

/** How ThresholdFilter graded a fix. */
public enum LocationQuality {
    Unknown, LowAccuracy, HighAccuracyBounce, HighAccuracyReliable
}
