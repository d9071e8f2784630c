// Stand-in for the form platform: the event raised after one imported bill's source data was applied.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs {
    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
