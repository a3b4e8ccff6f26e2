/*
 * Static helpers that a form plugin calls to change field state on an IFormView: the required flag
 * and focus of single field controls, and locking or unlocking whole fields or the fields of one
 * entry row. It also reads the operation key in a before-operation event. Every call acts on the
 * view at once, and the class keeps no state.
 */
package kd.occ.ocpos.common.util;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.field.FieldEdit;

/**
 * 界面控件状态：必录、锁定
 */
public final class FormViewUtil {

    private FormViewUtil() {
    }

    /**
     * 设置字段是否必录
     */
    public static void setMustInput(IFormView view, boolean mustInput, String... keys) {
        // getControl's result is assigned to FieldEdit, so each key must name a field control; any
        // other control type fails with a ClassCastException. An empty keys array changes nothing.
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            edit.setMustInput(mustInput);
        }
    }

    /**
     * Same as the other overload with the first two arguments swapped; it only forwards.
     */
    public static void setMustInput(boolean mustInput, IFormView view, String... keys) {
        setMustInput(view, mustInput, keys);
    }

    /**
     * 光标定位到字段
     */
    public static void setFocus(IFormView view, String key) {
        ((FieldEdit) view.getControl(key)).setFocus(true);
    }

    /**
     * 操作的标识
     */
    public static String getOpKey(BeforeDoOperationEventArgs e) {
        // The cast assumes the event source is an AbstractOperate; any other source throws a
        // ClassCastException.
        return ((AbstractOperate) e.getSource()).getOperateKey();
    }

    /**
     * 锁定字段
     */
    public static void setUnEnable(IFormView view, String... keys) {
        view.setEnable(Boolean.FALSE, keys);
    }

    /**
     * 解锁字段
     */
    public static void setEnable(IFormView view, String... keys) {
        view.setEnable(Boolean.TRUE, keys);
    }

    /**
     * 锁定分录某行的字段
     */
    public static void setUnEnable(IFormView view, int row, String... keys) {
        // row is passed to the view as it stands, so it must be a valid row index of the entry
        // that owns the keys.
        view.setEnable(Boolean.FALSE, row, keys);
    }
}
