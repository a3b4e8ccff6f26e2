package kd.occ.ocpos.business.promotion;

import java.util.Arrays;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;

/**
 * 促销及商品设置的公共处理
 */
public final class PromotionHelper {

    private PromotionHelper() {
    }

    /**
     * 以模态多选方式打开资料的选择列表（已审核且可用的资料），关闭时回调插件的 callBack
     */
    public static void showF7Page(IFormView view, AbstractFormPlugin plugin, String formId, String callBack) {
        ListShowParameter parameter = FormShowUtils.openChooseList(null, formId, ShowType.Modal,
            Arrays.asList(F7Utils.getCommonStatusFilter().toArray()), true, true);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBack));
        view.showForm(parameter);
    }
}
