// Stand-in for the host platform's save service: stores records in the runner's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import host.Store;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = Store.get().save(objects[i]);
        }
        return ids;
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects) {
        return saveOperate(entity, objects, null);
    }

    /**
     * The option is ignored and no validations or save plug-ins run, so every object counts as a
     * success; the platform runs the save operation and can report failures.
     */
    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object id : save(objects)) {
            result.getSuccessPkIds().add(id);
        }
        return result;
    }

    /** Stores records, and entry rows (whose type is an entry of the entity) in their stored record. */
    public static void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            update(object);
        }
    }

    public static void update(DynamicObject object) {
        if (object.getDataEntityType().getName().equals(object.getDataEntityType().getEntityName())) {
            Store.get().save(object);
        } else {
            Store.get().saveRow(object);
        }
    }
}
