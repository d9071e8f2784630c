// Stand-in for the form platform: a multi-select basedata field.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
