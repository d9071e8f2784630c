// Stand-in for the form platform: string values kept by one page across its events.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    /** Null when absent. */
    String get(String key);

    void remove(String key);
}
