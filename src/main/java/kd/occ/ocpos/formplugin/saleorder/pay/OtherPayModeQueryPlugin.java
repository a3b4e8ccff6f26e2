/*
 * Lets the user pick one payment method from a list and sends its primary key back to the form
 * that opened this one. When new data is created, a filter listener on the list limits rows to the
 * ids passed in the "payway" custom parameter. The confirm button, registered in registerListener,
 * reads the first selected row, returns {"payway": key} to the parent and closes the view. With no
 * row selected it shows a tip and the view stays open.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

/**
 * <p>
 * 其他支付<br>
 */
public class OtherPayModeQueryPlugin extends AbstractFormPlugin {

    private static final String KEY_BILLLISTAP = "billlistap";

    private static final String BTN_CONFIRM = "btn_confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, click would never run for the confirm button.
        Button confirm = this.getView().getControl(BTN_CONFIRM);
        confirm.addClickListener(this);
    }

    /**
     * 初始化基础资料后初始新建数据 设置过滤条件
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        BillList billList = this.getView().getControl(KEY_BILLLISTAP);
        // The listener adds the id filter to the list's query filters when the list sets its
        // filter. updateView then refreshes the list so the filter applies to the rows shown.
        billList.addSetFilterListener(event -> event.getQFilters().add(getFilter()));
        getView().updateView(KEY_BILLLISTAP);
    }

    /**
     * 按钮点击事件
     *
     * @param e 事件对象
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();

        // 页面操作控制,如果没有选中任何一行,给出提示
        if (StringUtils.equals(ctrl.getKey(), BTN_CONFIRM)) {

            // 先获取列表的内容,选中某一行后,获取该行的主键

            BillList billList = this.getView().getControl(KEY_BILLLISTAP);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(rows)) {
                NotificationUtil.showDefaultTipNotify("请先选择支付方式。", this.getView());
            } else {
                // Only the first selected row is used, and any other selected rows are ignored.
                ListSelectedRow row = rows.get(0);

                // 将该行的主键回传至父页面
                Map<String, Object> map = new HashMap<>(1);
                map.put("payway", row.getPrimaryKeyValue());
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }
    }

    private QFilter getFilter() {
        // 在页面加载的时候传入的参数,先获取
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // The parent must pass "payway" as a fastjson JSONArray, because any other type here
        // throws a ClassCastException.
        JSONArray payModeIds = (JSONArray) customParams.get("payway");
        // With a missing or empty id array, null is returned instead of a filter.
        if (payModeIds != null && payModeIds.size() > 0) {
            return new QFilter("id", "in", payModeIds);
        }
        return null;
    }

}
