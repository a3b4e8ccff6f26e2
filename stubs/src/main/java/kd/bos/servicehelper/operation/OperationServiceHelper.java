// Stand-in for the host platform's operation service: save, submit (status A to B) and audit (B to C) of bills in the store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /**
     * Runs the operation on the bills and saves them: submit needs a bill in status A (or none), audit one in B; a
     * bill in another status fails the whole operation and nothing is saved.
     */
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] bills, OperateOption option) {
        // The option is ignored and no validators or operation plug-ins run here; the platform
        // runs the operation's configured validations and plug-ins.
        OperationResult result = new OperationResult();
        String from = "submit".equals(operation) ? "A" : "audit".equals(operation) ? "B" : null;
        for (DynamicObject bill : bills) {
            String status = bill.getString("billstatus") == null || bill.getString("billstatus").isEmpty() ? "A" : bill.getString("billstatus");
            if (from != null && !from.equals(status)) {
                result.setSuccess(false);
                result.setMessage(String.format("%s %s: status %s, %s needs %s.", entity, bill.getString("billno"), status, operation, from));
                return result;
            }
        }
        for (DynamicObject bill : bills) {
            if (from != null) {
                bill.set("billstatus", "submit".equals(operation) ? "B" : "C");
            }
            result.getSuccessPkIds().add(Store.get().save(bill));
        }
        return result;
    }
}
