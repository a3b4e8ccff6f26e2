package kd.occ.ocpos.business.push;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.botp.ConvertService;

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
        String status = "audit".equals(operation) ? "C" : "submit".equals(operation) ? "B" : "A";
        DynamicObject target = ConvertService.push(sourceEntity, sourceId, targetEntity, status);
        OperationResult result = new OperationResult();
        if (target == null) {
            result.setSuccess(false);
            result.setMessage(String.format("%s无法下推%s。", sourceEntity, targetEntity));
        } else {
            result.getSuccessPkIds().add(target.getPkValue());
        }
        return result;
    }
}
