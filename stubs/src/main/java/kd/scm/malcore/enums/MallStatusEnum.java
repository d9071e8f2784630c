// Replacement for the maker's library: mall status codes of goods pools and goods (mallstatus).
package kd.scm.malcore.enums;

public enum MallStatusEnum {
    TEMPSTATUS("0"),
    SOLD("B"),
    UNSOLD("C"),
    BACKMODIFY("D"),
    SOLDOUT("E");

    private final String val;

    MallStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
