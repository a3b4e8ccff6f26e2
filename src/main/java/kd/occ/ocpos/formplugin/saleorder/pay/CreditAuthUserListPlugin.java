/*
 * Fills a picker grid with the users allowed to authorize a credit sale at the order's branch and
 * returns the chosen row to the form that opened it. On new data, it loads the channel users owned
 * by the branch id from the custom params, then loads their cashier roles. It keeps only the users
 * whose role has an entry for one fixed authority id marked operable. Confirm returns the first
 * selected row, whose sysuser field the code form reads.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.PayUtil;

/**
 * @desc Description:零售赊销收款赊销验证授权用户
 **/
public class CreditAuthUserListPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_confirm"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing salebranchid defaults to 0 before it is used in the owner filter.
        long branchId = CommonUtil.formatObejctToLong(customParams.getOrDefault("salebranchid", 0L));

        QFilter filter = new QFilter("owner.id", "=", branchId);
        DynamicObject[] channelUserArray = BusinessDataServiceHelper.load("ocdbd_channeluser", "sysuser,cashierid", filter.toArray());
        if (channelUserArray == null || channelUserArray.length == 0) {
            return;
        }

        List<Object> lstCashierRoleId = new ArrayList<>(0);
        for (DynamicObject cashierRoleUser : channelUserArray) {
            DynamicObject cashierRole = DynamicObjectUtils.getDynamicObject(cashierRoleUser, "cashierid");
            // Role ids are collected in channel-user order, and duplicates are kept and passed on
            // as they are.
            lstCashierRoleId.add(DynamicObjectUtils.get(cashierRole, "id"));
        }

        List<DynamicObject> lstChannelUser = new ArrayList<>(0);
        DynamicObject[] cashierRoleArray = PayUtil.getCashierRoleList(lstCashierRoleId.toArray());
        if (cashierRoleArray == null || cashierRoleArray.length == 0) {
            return;
        }

        for (DynamicObject channelUser : channelUserArray) {
            long cashierRoleId = DynamicObjectUtils.getPkValue(channelUser, "cashierid");
            // Each channel user is matched to its loaded role by primary key; users whose role was
            // not returned are dropped.
            DynamicObject cashierRole = Arrays.stream(cashierRoleArray).filter(x -> DynamicObjectUtils.getPkValue(x) == cashierRoleId).findFirst().orElse(null);
            if (cashierRole != null) {
                DynamicObjectCollection docEntry = DynamicObjectUtils.getDynamicObjectCollection(cashierRole, "entryentity");
                if (!CollectionUtils.isEmpty(docEntry) && docEntry.stream().anyMatch(x -> DynamicObjectUtils.getPkValue(x, "authority") == 1135417618501760000L && DynamicObjectUtils.getBoolean(x, "isoperate"))) {// 收银角色含该权限项且可操作
                    lstChannelUser.add(channelUser);
                }
            }
        }

        DynamicObjectCollection docEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (docEntry == null) {
            return;
        }
        if (CollectionUtils.isEmpty(lstChannelUser)) {
            return;
        }

        for (DynamicObject channelUser : lstChannelUser) {
            // Only sysuser is copied into each new grid row, and updateView then redraws the entry
            // grid.
            DynamicObject doEntry = docEntry.addNew();
            doEntry.set("sysuser", DynamicObjectUtils.getDynamicObject(channelUser, "sysuser"));
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();

        if (StringUtils.equals(ctrl.getKey(), "btn_confirm")) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                NotificationUtil.showDefaultTipNotify("请选择授权用户。", getView());
                return;
            }

            // When several rows are selected, only the first selected index is used.
            int rowIndex = selectRows[0];
            DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            // The whole row object is returned; the code form reads its sysuser reference to pick
            // the receiver.
            this.getView().returnDataToParent(entry);
            this.getView().close();
        }
    }

}
