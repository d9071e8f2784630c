// Stand-in for the form platform: the property that holds the rows of an entry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

public class EntryProp implements IDataEntityProperty {
    private final String name;
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
