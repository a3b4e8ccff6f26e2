// Stand-in for the host platform's operation of a form or list, the source of its operation events.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
