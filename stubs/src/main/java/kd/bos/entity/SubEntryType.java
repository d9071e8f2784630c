// Stand-in for the form platform: the type of a sub-entry's rows (inside an entry row).
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, EntityType parent) {
        super(name, parent);
    }
}
