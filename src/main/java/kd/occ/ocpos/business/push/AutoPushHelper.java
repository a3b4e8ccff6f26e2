/*
 * Turns one source bill into a target bill through ConvertService.push. When a target comes back,
 * it also records the source-to-target link in ocdbd_botpflowing. autoPushBill maps the operation
 * to the status passed to push and builds the OperationResult, and only after a successful push
 * does it call recordFlow, so a flow record is written only for a pushed target.
 */
package kd.occ.ocpos.business.push;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.ConvertService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 自动下推：按转换规则由源单生成目标单并保存；操作为 submit、audit 时目标单为已提交（B）、已审核（C），否则为暂存（A）
 */
public final class AutoPushHelper {

    private AutoPushHelper() {
    }

    /**
     * @return 成功时含目标单 id；无转换规则或无源单时失败并说明
     */
    public static OperationResult autoPushBill(Object sourceId, String sourceEntity, String targetEntity, String operation) {
        // Any operation other than audit or submit, including null, gives status A; equals is
        // called on the literal, so a null operation does not throw.
        String status = "audit".equals(operation) ? "C" : "submit".equals(operation) ? "B" : "A";
        DynamicObject target = ConvertService.push(sourceEntity, sourceId, targetEntity, status);
        OperationResult result = new OperationResult();
        if (target == null) {
            result.setSuccess(false);
            result.setMessage(String.format("%s无法下推%s。", sourceEntity, targetEntity));
        } else {
            result.getSuccessPkIds().add(target.getPkValue());
            recordFlow(sourceId, sourceEntity, targetEntity, target);
        }
        return result;
    }

    /**
     * 记下单据流向（ocdbd_botpflowing，订单跟踪按它下查）：源单不是其他单据的下游时为起始节点
     */
    private static void recordFlow(Object sourceId, String sourceEntity, String targetEntity, DynamicObject target) {
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("ocdbd_botpflowing");
        flow.set("sourceentitynumber", sourceEntity);
        flow.set("sourcebillid", sourceId);
        flow.set("targetentitynumber", targetEntity);
        flow.set("targetbillid", target.getPkValue());
        flow.set("targetbillno", target.get("billno"));
        flow.set("billstatus", target.get("billstatus"));
        // The source is a starting node only when no flow record already names it as a target;
        // pushing a bill that was itself pushed from another bill stores false.
        flow.set("isinitialnode", !QueryServiceHelper.exists("ocdbd_botpflowing", new QFilter("targetbillid", "=", sourceId).toArray()));
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }
}
