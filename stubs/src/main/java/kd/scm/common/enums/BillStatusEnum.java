// Replacement for the maker's library: bill status codes (combo values of status / billstatus).
package kd.scm.common.enums;

public enum BillStatusEnum {
    SAVE("A"),
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
