// Stand-in for the form platform: the type of an entry's rows.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name, EntityType parent) {
        super(name, parent);
    }
}
