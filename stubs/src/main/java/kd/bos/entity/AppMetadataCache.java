// Stand-in for the form platform: app metadata; an app's id is a stable number derived from its app number.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        // Any app number, even one no app has, gets an AppInfo here, its id the unsigned 32-bit
        // hash of the number; the platform instead reads the id from the app's stored metadata.
        return new AppInfo(String.valueOf(appNumber.hashCode() & 0xffffffffL));
    }
}
