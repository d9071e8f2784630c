// Stand-in for the form platform: a type of DynamicObject; a dynamic type takes the keys that are set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private Map<String, IDataEntityProperty> byName = new HashMap<>();
    private boolean dynamic;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public static DynamicObjectType dynamic(String name) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.dynamic = true;
        return type;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return byName.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
        byName.put(property.getName(), property);
    }

    public boolean isDynamic() {
        return dynamic;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.properties.addAll(properties);
        copy.byName = new HashMap<>(byName);
        return copy;
    }
}
