// Stand-in for the form platform: the rows of an entry (or a list of query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;
    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** Appends a new row of the item type at its defaults; its seq is its 1-based position. */
    public DynamicObject addNew() {
        DynamicObject row = itemType == null ? new DynamicObject() : new DynamicObject(itemType);
        row.setParent(parent);
        add(row);
        if (itemType != null && itemType.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }
}
