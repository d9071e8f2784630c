// Stand-in for the form platform: the type of a form's header, entry or sub-entry.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    private EntityType parent;

    public EntityType(String name, EntityType parent) {
        super(name);
        this.parent = parent;
    }

    public EntityType getParent() {
        return parent;
    }

    /** The entity's own fields: no id, seq or entries. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            String name = property.getName();
            if (!(property instanceof EntryProp) && !"id".equals(name) && !"seq".equals(name)) {
                fields.put(name, property);
            }
        }
        return fields;
    }
}
