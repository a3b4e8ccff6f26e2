/*
 * Writes one payment log record per call and saves it at once, with the bill number, the raw
 * message and the current server time.
 */
package kd.occ.ocpos.business.pay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 支付日志（ocpos_paylog）：每次发给支付设备或网关的请求、收到的应答各记一条
 */
public final class PosPayLogHelper {

    private PosPayLogHelper() {
    }

    /**
     * 记录支付日志
     *
     * @param billNo  单据编号
     * @param content 报文
     * @param logType 1-请求，0-应答
     */
    public static void savePayLog(String billNo, String content, int logType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ocpos_paylog");
        log.set("billno", billNo);
        log.set("content", content);
        // The log type is stored as text, so 1 is stored as "1" and 0 as "0".
        log.set("logtype", String.valueOf(logType));
        log.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
