// Stand-in for the form platform: the one in-memory database, records by canonical entity name and id.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * Unlike the platform's database, records live only in static maps in this JVM, one table per
 * canonical entity name, keyed by id in insertion order. Ids come from a counter that starts above
 * 100000 and is not reset by reset. save stores a copy, so later changes to the caller's object
 * reach the store only when it is saved again, and restore installs the given snapshot map itself.
 */
public final class Store {
    private static Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    private static long lastId = 100000L;

    private Store() {
    }

    /** A new object of the entity, typed by its metadata (dynamic without), not stored. */
    public static DynamicObject create(String entity) {
        MainEntityType type = Meta.get(entity);
        return new DynamicObject(type != null ? type : DynamicObjectType.dynamic(Meta.storeName(entity)));
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    public static String entityOf(DynamicObject obj) {
        return Meta.storeName(obj.getDynamicObjectType().getName());
    }

    /** Gives the object and its rows ids where they have none, then stores a copy of it. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        DynamicObject copy = obj.copy();
        copy.keepReferencesById();
        table(entityOf(obj)).put(DynamicObject.toLong(obj.getPkValue()), copy);
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || DynamicObject.toLong(pk) == 0L) {
            obj.set("id", newId());
        }
        if (obj.getDynamicObjectType().isDynamic()) {
            return;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            if (property instanceof kd.bos.entity.property.EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(property.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        return pk == null ? null : table(Meta.storeName(entity)).get(DynamicObject.toLong(pk));
    }

    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(Meta.storeName(entity)).values());
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return pk != null && table(Meta.storeName(entity)).remove(DynamicObject.toLong(pk)) != null;
    }

    public static synchronized void reset() {
        tables = new HashMap<>();
    }

    /** A copy of the whole store, to restore on a rollback. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Long, DynamicObject>> table : tables.entrySet()) {
            LinkedHashMap<Long, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> row : table.getValue().entrySet()) {
                rows.put(row.getKey(), row.getValue().copy());
            }
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Long, DynamicObject>>) snapshot;
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }
}
