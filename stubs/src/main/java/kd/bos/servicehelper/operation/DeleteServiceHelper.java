// Stand-in for the host platform's delete service: removes records from the runner's store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the entity's records that pass the filters; returns how many went. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : Store.get().load(entity, filters)) {
            count += Store.get().delete(entity, record.getPkValue());
        }
        return count;
    }
}
