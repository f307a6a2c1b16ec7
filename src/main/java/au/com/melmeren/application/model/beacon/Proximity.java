package au.com.melmeren.application.model.beacon;

/** How close a beacon is, nearest first; a rule's proximity is the farthest it accepts. */
public enum Proximity {
    Immediate, Near, Far, Unknown;

    /** Rough distance bands in metres from the signal strength and the 1 m reference power. */
    public static Proximity fromSignal(int rssi, int txPowerAt1m) {
        double metres = Math.pow(10, (txPowerAt1m - rssi) / 20.0);
        return metres < 0.5 ? Immediate : (metres < 3.0 ? Near : Far);
    }
}
