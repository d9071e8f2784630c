// Stand-in for the form platform: a plain field of an entity, with its kind and default value.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private Object defaultValue;

    public FieldProp(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (kind) {
            case "decimal":
            case "price":
            case "amount":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "integer":
                return 0;
            case "long":
                return 0L;
            default:
                return null;
        }
    }

    /** Not kept on the shared type: a view checks the must-input flags of its own controls on save and submit. */
    public void setMustInput(boolean mustInput) {
    }
}
