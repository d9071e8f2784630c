// Stand-in for the form platform: runs an operation on stored objects: save, delete, or one its metadata declares.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    /**
     * Takes pks or DynamicObjects. save stores the objects, delete removes them; an operation the entity's metadata
     * declares as "set field value" sets that field on the stored records. Other keys change nothing.
     */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pksOrObjects, OperateOption option) {
        // option is never read, and every item goes into the success ids without validators or
        // operation plugins running, unlike the platform, where an operation can fail for some
        // items and report them as errors.
        OperationResult result = new OperationResult();
        String[] set = Meta.operation(Meta.storeName(entity), operateKey);
        for (Object item : pksOrObjects) {
            if ("save".equals(operateKey) && item instanceof DynamicObject) {
                Store.save((DynamicObject) item);
            }
            Object pk = item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
            if ("delete".equals(operateKey)) {
                Store.delete(entity, pk);
            }
            DynamicObject stored = set.length == 3 && "set".equals(set[0]) ? Store.get(entity, pk) : null;
            if (stored != null) {
                stored.set(set[1], set[2]);
                Store.save(stored);
            }
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }
}
