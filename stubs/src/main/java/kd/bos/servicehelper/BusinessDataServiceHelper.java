// Stand-in for the form platform: loads copies of stored objects (typed, with entries; references read from the store).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
    /** A new, unsaved object of the entity (typed by its metadata). */
    public static DynamicObject newDynamicObject(String entity) {
        return Store.create(entity);
    }

    /** Every property of the matching objects reads, whatever selectProperties lists. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            if (QFilter.testAll(obj, null, filters)) {
                result.add(obj.copy());
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = Store.get(entity, pk);
        return obj == null ? null : obj.copy();
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * There is no cache here: each call reads the store afresh through loadSingle and returns a
     * new copy, where the platform may serve the object from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }
}
