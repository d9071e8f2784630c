// Stand-in for the form platform: a amount field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    public AmountProp(String name) {
        super(name, "amount");
    }
}
