// Stand-in for the host platform's parameters of a bill to open.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private kd.bos.form.FormConfig formConfig;

    /** The form configuration set on the parameter, else the one its plug-ins make. */
    @Override
    public kd.bos.form.FormConfig getFormConfig() {
        return formConfig == null ? super.getFormConfig() : formConfig;
    }

    public void setFormConfig(kd.bos.form.FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
