// Stand-in for the host platform's base of write-back plug-ins: the write-back engine tells it the operation and fires its events.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;

public class AbstractWriteBackPlugIn {

    private String opType;

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getOpType() {
        return opType;
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
}
