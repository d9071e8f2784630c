// Replacement for the maker's library: region restriction codes of a goods pool and their labels.
package kd.scm.malcore.enums;

public enum MalRegionRestriction {
    ALL_REGIONS("1", "所有区域可售"),
    ALLOWED_REGIONS("2", "指定区域可售"),
    FORBIDDEN_REGIONS("3", "指定区域不可售");

    private final String val;
    private final String name;

    MalRegionRestriction(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /** A missing or unknown code reads as ALL_REGIONS, the default restriction. */
    public static MalRegionRestriction fromVal(String val) {
        for (MalRegionRestriction e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return ALL_REGIONS;
    }
}
