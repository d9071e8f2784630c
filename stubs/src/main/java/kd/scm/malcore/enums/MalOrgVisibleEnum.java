// Replacement for the maker's library: org visibility of a goods pool ("1" all orgs, "0" listed orgs) and its label.
package kd.scm.malcore.enums;

public enum MalOrgVisibleEnum {
    ALL_ORGS("1", "所有组织可售"),
    SPECIFIED_ORGS("0", "指定组织可售");

    private final String val;
    private final String name;

    MalOrgVisibleEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    public static MalOrgVisibleEnum fromVal(String val) {
        for (MalOrgVisibleEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }
}
