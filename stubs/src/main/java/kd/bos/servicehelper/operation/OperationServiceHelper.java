// Stand-in for the form platform: runs an operation on stored objects; keys other than save/delete run no server logic.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    /** Takes pks or DynamicObjects. save stores the objects, delete removes them. */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pksOrObjects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object item : pksOrObjects) {
            if ("save".equals(operateKey) && item instanceof DynamicObject) {
                Store.save((DynamicObject) item);
            }
            Object pk = item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
            if ("delete".equals(operateKey)) {
                Store.delete(entity, pk);
            }
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }
}
