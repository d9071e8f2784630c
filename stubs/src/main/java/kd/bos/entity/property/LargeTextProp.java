// Stand-in for the form platform: a large text field.
package kd.bos.entity.property;

public class LargeTextProp extends FieldProp {
    public LargeTextProp(String name) {
        super(name, "largetext");
    }
}
