// Stand-in for the host platform's operation of a form, the source of the operation events the runner fires.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
