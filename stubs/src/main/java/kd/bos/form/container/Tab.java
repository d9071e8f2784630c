// Stand-in for the form platform: a tab container; records the current tab and renamed tabs.
package kd.bos.form.container;

import java.util.HashMap;
import java.util.Map;

public class Tab extends Container {
    private String currentTab;
    private final Map<String, String> tabNames = new HashMap<>();

    public Tab(String key) {
        super(key);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }

    public void updateTabName(String tabKey, String caption) {
        tabNames.put(tabKey, caption);
    }

    /** The name given to a tab, or null when it was never renamed. */
    public String getTabName(String tabKey) {
        return tabNames.get(tabKey);
    }
}
