// Stand-in for the form platform: a price field.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
    public PriceProp(String name) {
        super(name, "price");
    }
}
