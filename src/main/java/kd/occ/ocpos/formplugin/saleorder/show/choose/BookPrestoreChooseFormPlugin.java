/*
 * Fills a selection grid with reserve-type sale orders for one member and one sale branch, and
 * hands the chosen row back to the form that opened it. afterCreateNewData reads the member and
 * branch ids from the show parameters, runs queryData, and copies each result row into the
 * entryentity grid. The OK button returns the grid's current row to the parent and closes the
 * view. The listener added in registerListener is what routes that button's clicks to click.
 */
package kd.occ.ocpos.formplugin.saleorder.show.choose;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.CloseStatusEnum;
import kd.occ.ocpos.common.enums.SaleStatusEnum;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 预定单/预存单选择
 */
public class BookPrestoreChooseFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();

        // 只接受会员有值且销售组织有值
        long vipId = CommonUtil.formatObejctToLong(parameter.getCustomParam("member"));
        long branchId = CommonUtil.formatObejctToLong(parameter.getCustomParam("salebranchid"));
        // If either id is zero or negative, the grid is left exactly as it was created.
        if (vipId > 0 && branchId > 0) {
            DynamicObjectCollection docEntry = getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (docEntry == null)
                return;

            DynamicObjectCollection docData = queryData(branchId, vipId);

            if (CollectionUtils.isEmpty(docData))
                return;

            // Old rows are cleared only once the query has returned at least one order, so an
            // empty result keeps whatever rows the grid already had.
            docEntry.clear();

            for (DynamicObject data : docData) {

                DynamicObject doEntry = docEntry.addNew();
                // Keys such as member.name and cashier.username are the dotted select fields from
                // getSelectFields, read back from each query row under those same names.
                doEntry.set("id", data.get("id"));
                doEntry.set("vipname", data.get("member.name"));
                doEntry.set("telephone", data.get("customerphone"));
                doEntry.set("depositamount", data.get("depositamount"));
                doEntry.set("depositpayamount", data.get("depositpayamount"));
                doEntry.set("saleamount", data.get("saleamount"));
                doEntry.set("billno", data.get("billno"));
                doEntry.set("bizdate", data.get("bizdate"));
                doEntry.set("cashier", data.get("cashier.username"));
            }
            // Rows added to the data model appear on the client only after this refresh.
            getView().updateView("entryentity");
        }


    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 确定
        Button btnOk = (Button) getView().getControl("btnok");
        btnOk.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();

        // 处理确定按钮
        if (StringUtils.equals(source.getKey(), "btnok")) {
            // A negative index means no row is selected; the form then stays open and returns
            // nothing.
            int rowIndex = getView().getModel().getEntryCurrentRowIndex("entryentity");
            if (rowIndex < 0)
                return;
            DynamicObject data = getView().getModel().getEntryRowEntity("entryentity", rowIndex);
            // The whole grid row entity is returned, and its id field holds the sale order id
            // copied in afterCreateNewData.
            getView().returnDataToParent(data);
            getView().close();
        }
    }

    /**
     * 加载数据
     */
    private DynamicObjectCollection queryData(long branchId, long vipId) {

        String selectFields = getSelectFields();
        // All conditions are joined with AND: same branch, RESERVE bill type, same member,
        // notconfirm true, deposit amount above zero, UNCLOSE close status, STATUS_S sale status
        // and bill status C.
        QFilter filter = new QFilter("salebranchid.id", QCP.equals, branchId);
        filter.and("basebilltype.id", QCP.equals, BillTypeEnum.RESERVE.getId());
        filter.and("member.id", QCP.equals, vipId);
        filter.and("notconfirm", QCP.equals, Boolean.TRUE);
        filter.and("depositamount", QCP.large_than, 0);
        filter.and("closestatus", QCP.equals, CloseStatusEnum.UNCLOSE.getValue());
        filter.and("salestatus", QCP.equals, SaleStatusEnum.STATUS_S.getValue());
        filter.and("billstatus", QCP.equals, EnumBillStatus.C.toString());
        // Matching orders come back sorted by business date, then by bill number.
        return QueryServiceHelper.query("ocpos_saleorder", selectFields, filter.toArray(), getOrderByFields());
    }

    /**
     * 选择字段
     */
    private String getSelectFields() {
        // Each field named here is read by name in afterCreateNewData, so the two lists must be
        // changed together.
        return "id, billno, bizdate, member.name,customerphone,depositamount,depositpayamount,saleamount,cashier.username";
    }

    /**
     * 排序字段
     */
    private String getOrderByFields() {
        return "bizdate, billno";

    }
}
