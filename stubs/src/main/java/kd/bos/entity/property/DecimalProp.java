// Stand-in for the form platform: a decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name, String kind) {
        super(name, kind);
    }
}
