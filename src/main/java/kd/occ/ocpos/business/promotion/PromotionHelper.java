/*
 * Shared queries and dialogs for marketing promotions: the list of running activities, the content
 * of one activity, and a modal picker whose close event is routed back to a form plugin.
 */
package kd.occ.ocpos.business.promotion;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;

/**
 * 促销及商品设置的公共处理
 */
public final class PromotionHelper {

    private static final String PROMOTE = "ocdbd_market_promote";

    private PromotionHelper() {
    }

    /**
     * 进行中的营销活动（ocdbd_market_promote：已审核、可用、当前时间在开始与结束时间之间），按开始时间降序
     */
    public static DynamicObjectCollection getAllPromotionList() {
        Date now = TimeServiceHelper.now();
        // Both time bounds are strict, so an activity that starts or ends exactly at the current
        // instant is excluded.
        QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue()).and("enable", "=", EnableStatusEnum.ENABLE.getValue())
            .and("starttime", "<", now).and("endtime", ">", now);
        return QueryServiceHelper.query(PROMOTE, "id,name,subjectpic,starttime,endtime", filter.toArray(), "starttime desc");
    }

    /**
     * 一个营销活动的名称、介绍（description_tag）与主图，id 为空或无此活动时为 null
     */
    public static DynamicObject getContentById(String promotionId) {
        // Null and blank ids return early. A non-blank id that is not a decimal long makes
        // Long.parseLong throw NumberFormatException.
        if (promotionId == null || promotionId.trim().isEmpty()) {
            return null;
        }
        return QueryServiceHelper.queryOne(PROMOTE, "id,name,description_tag,subjectpic", new QFilter("id", "=", Long.parseLong(promotionId)).toArray());
    }

    /**
     * 以模态多选方式打开资料的选择列表（已审核且可用的资料），关闭时回调插件的 callBack
     */
    public static void showF7Page(IFormView view, AbstractFormPlugin plugin, String formId, String callBack) {
        // The list is restricted by the common status filter from F7Utils, whose QFilter array is
        // copied into a list for the helper.
        ListShowParameter parameter = FormShowUtils.openChooseList(null, formId, ShowType.Modal,
            Arrays.asList(F7Utils.getCommonStatusFilter().toArray()), true, true);
        // callBack becomes the action id that the platform hands back to the plugin when the
        // dialog closes, so one plugin can tell several pickers apart.
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBack));
        view.showForm(parameter);
    }
}
