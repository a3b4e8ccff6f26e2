// Stand-in for the host platform's form operation, the source of the operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {

    private final String operateKey;
    private final OperateOption option = OperateOption.create();

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's name: the runner's metadata names an operation by its key. */
    public String getOperateName() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
