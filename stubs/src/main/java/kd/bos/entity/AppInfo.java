// Stand-in for the form platform: an app of the platform, its id derived from its number.
package kd.bos.entity;

public class AppInfo {
    private final String id;

    AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
