/*
 * Fills a ticket list form when it opens, then returns the rows the user picks to the form that
 * opened it. Custom parameters passed at opening drive each step. afterCreateNewData loads tickets
 * either by given ticket ids or by member. afterBindData turns row selection and the operate panel
 * on or off. The confirm button's click handler, registered in registerListener, hands back the
 * selected entry rows and closes the view.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * @Description: 显示卡券查询的界面插件
 **/

public class ShowTicketFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnOk = this.getView().getControl("btnok");
        // Without this listener, click below never receives the confirm button's events.
        btnOk.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        // One flag drives both the grid's selchexkbox property and the visibility of the operate
        // panel, so a list opened without selection shows neither.
        Boolean isAllowSelect = CommonUtil.formatObjectToBoolean(param.getCustomParam("isAllowSelect"));
        Map<String, Object> prop = new HashMap<>(1);
        prop.put("selchexkbox", isAllowSelect);
        // 是否可选
        this.getView().updateControlMetadata("entryentity", prop);
        this.getView().setVisible(isAllowSelect, "operatepanel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        long member = CommonUtil.formatObejctToLong(param.getCustomParam("member"));
        // Without a positive member id the method returns before the entry is touched, so no
        // tickets are listed.
        if (member <= 0L) {
            return;
        }
        String payway = (String)param.getCustomParam("payway");
        long branchId = CommonUtil.formatObejctToLong(param.getCustomParam("salebranchid"));
        List<Long> ticketData = (List)param.getCustomParam("ticketid");
        boolean isInSalesInCome = false;
        List<DynamicObject> lstTicketInfo;
        // Explicit ticket ids take precedence. Those tickets are loaded directly and later
        // filtered by pay way. The member path instead queries the member's tickets through the
        // ticket service and filters them by sale branch. Neither path applies the other's filter.
        if (ticketData != null && ticketData.size() > 0) {
            isInSalesInCome = true;
            QFilter filter = new QFilter("id", "in", ticketData.toArray());
            DynamicObject[] tickets = BusinessDataServiceHelper.load("ocdbd_ticketinfo", "id,number,tickettypeid,ticketvalue,ticketcurrencyid", filter.toArray());
            lstTicketInfo = Arrays.asList(tickets);
        } else {
            Map<Object, DynamicObject> map = (Map)DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketService", "queryrTicketInfoByMemberId", new Object[]{member});
            // A null or empty service result also leaves the entry untouched.
            if (CollectionUtils.isEmpty(map)) {
                return;
            }

            DynamicObject[] ticketInfos = map.values().toArray(new DynamicObject[0]);
            lstTicketInfo = SaleOrderHelper.getTicketInfosByBranch(ticketInfos, branchId);
        }

        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        entry.clear();

        for (DynamicObject ticketInfo : lstTicketInfo) {
            DynamicObject ticketType = DynamicObjectUtil.getDynamicObject(ticketInfo, "tickettypeid");
            // 按支付方式过滤卡券类型是否计入销售收入
            if (isInSalesInCome) {
                boolean bIsInSalesInCome = DynamicObjectUtils.getBoolean(ticketType, "isinsalesincome");
                // Pay way "1" drops tickets whose type is not counted in sales income, pay way "2"
                // drops those that are, and any other value keeps every ticket. For example, with
                // payway "2", a ticket whose type has isinsalesincome true is skipped.
                if (StringUtils.equals("1", payway) ? !bIsInSalesInCome
                        : StringUtils.equals("2", payway) && bIsInSalesInCome) {
                    continue;
                }
            }

            // Each row copies the ticket's own id, number, value and currency, plus its type's id,
            // name, medium, discount rate and minimum consumption amount.
            DynamicObject row = entry.addNew();
            row.set("ticketid", DynamicObjectUtil.getPkValue(ticketInfo));
            row.set("ticketnumber", DynamicObjectUtil.getString(ticketInfo, "number"));
            row.set("tickettypeid", DynamicObjectUtil.getPkValue(ticketType));
            row.set("tickettype", DynamicObjectUtil.getString(ticketType, "name"));
            row.set("ticketmedium", DynamicObjectUtil.getString(ticketType, "medium"));
            row.set("ticketvalue", DynamicObjectUtil.getBigDecimal(ticketInfo, "ticketvalue"));
            row.set("discountrate", DynamicObjectUtil.getBigDecimal(ticketType, "discountrate"));
            row.set("minconsumeamount", DynamicObjectUtil.getBigDecimal(ticketType, "minconsumeamount"));
            row.set("currency", DynamicObjectUtil.getDynamicObject(ticketInfo, "ticketcurrencyid"));
        }

        // Refreshes the grid so the rows built in the data model become visible.
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if (StringUtils.equals(source.getKey(), "btnok")) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // Selected grid row indexes map directly onto positions in the model's entry
            // collection, which is how the rows are fetched below.
            int[] selRow = entryGrid.getSelectRows();
            if (selRow != null && selRow.length > 0) {
                List<DynamicObject> lstTicketEntry = new ArrayList<>(selRow.length);
                DynamicObjectCollection docEntry = this.getModel().getEntryEntity("entryentity");

                for (int row : selRow) {
                    lstTicketEntry.add(docEntry.get(row));
                }

                this.getView().returnDataToParent(lstTicketEntry);
            } else {
                // With nothing selected the parent receives null rather than an empty list; the
                // view closes in both cases.
                this.getView().returnDataToParent(null);
            }

            this.getView().close();
        }

    }
}
