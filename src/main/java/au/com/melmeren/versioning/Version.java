/*
 * Holds three numbers fixed at construction and prints them joined with dots, without padding.
 */
package au.com.melmeren.versioning;

/** A major.minor.patch version; toString gives e.g. "1.9.4". */
public class Version {
    private final int major;
    private final int minor;
    private final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    @Override
    public String toString() { return major + "." + minor + "." + patch; }
}
