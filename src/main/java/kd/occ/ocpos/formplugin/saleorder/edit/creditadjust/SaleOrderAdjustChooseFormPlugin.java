/*
 * Runs the modal picker that CustomerCreditAdjustEdit opens to choose credit sale lines. On
 * creation it copies the branchid and orgid custom params into the model and presets the bill type
 * to retail. The query button builds a filter, reads ocpos_saleorder heads joined with their
 * finentity settlement lines, and rebuilds the entryentity grid. The OK button sends only the
 * selected grid rows back to the parent and closes. The names written in fillDataItem, such as id,
 * entryid, customerid and creditaccountid, are the keys the parent's setEntryValue reads.
 */
package kd.occ.ocpos.formplugin.saleorder.edit.creditadjust;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.SaleStatusEnum;

/**
 * @className: SaleOrderAdjustChooseFormPlugin
 * @description: 赊销调整单选单插件
 **/
public class SaleOrderAdjustChooseFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click.
        addClickListeners(new String[]{"btn_query", "btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Without custom params the value defaults to 0L. The query then filters on branch id 0.
        Object branchId = customParams.getOrDefault("branchid", 0L);
        this.getModel().setValue("branchid", branchId);
        Object orgId = customParams.getOrDefault("orgid", 0L);
        this.getModel().setValue("orgid", orgId);
        initBillType();
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control)e.getSource();
        // Clicks on any other control fall through and are ignored.
        switch (ctrl.getKey()){
            case "btnok":
                returnDataToParent();
                break;
            case "btn_query":
                query();
                break;
            default:
        }
    }

    /**
     * 初始化后台单据类型
     */
    private void initBillType() {
        this.getModel().setValue("billtype",Long.valueOf(BillTypeEnum.RETAIL.getId()));
    }

    /**
     * 查询单据
     */
    private void query() {
        QFilter filter = getFilter();
        DynamicObjectCollection data = getBillData(filter);
        // The grid is cleared before it is filled, so each query replaces earlier results. An
        // empty result leaves an empty grid.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (entryEntity == null) {
            return;
        }
        entryEntity.clear();
        fillData(data,entryEntity);
        getView().updateView("entryentity");
    }

    /**
     * 返回选择数据到父窗口
     */
    private void returnDataToParent() {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        // The selected indexes point into the entryentity collection. Only those rows are copied
        // into a new collection, in the order the grid reports them.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0 ) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
            DynamicObjectCollection selectedEntryEntity = new DynamicObjectCollection();
            for (int selectRow : selectRows) {
                selectedEntryEntity.add(entryEntity.get(selectRow));
            }
            if (CollectionUtils.isEmpty(selectedEntryEntity)) {
                return;
            }
            if (!CollectionUtils.isEmpty(selectedEntryEntity)) {
                // The parent's closedCallBack receives this collection, then the picker closes.
                getView().returnDataToParent(selectedEntryEntity);
                getView().close();
            }
        } else {
            // With no rows selected, the picker shows a tip and stays open.
            NotificationUtil.showDefaultTipNotify("请选择要调整的数据。",this.getView());
        }
    }

    /**
     * 向实体里填充数据
     * @param data 数据
     * @param entryEntity 实体
     */
    private void fillData(DynamicObjectCollection data, DynamicObjectCollection entryEntity) {
        // Adds one grid row per query row, which is one per settlement line. An order with two
        // matching credit lines therefore gives two rows.
        for (DynamicObject item : data) {
            DynamicObject entryItem = entryEntity.addNew();
            fillDataItem(item, entryItem);
        }
    }

    /**
     * 单据字段赋值
     * @param item 数据对象
     * @param entryItem 实体对象
     */
    private void fillDataItem(DynamicObject item, DynamicObject entryItem) {
        // Flattens the dotted query aliases into flat grid fields. For a line with settleamount
        // 100, alrsettleamount 30 and notsettleamount 70, the row gets amount 100, alrsettleamount
        // 30 and creditamount 70.
        long billId = DynamicObjectUtils.getLong(item, "id");
        entryItem.set("id", billId);
        // The settlement line id is stored as entryid, and the parent saves it as finentryid.
        long entryId = DynamicObjectUtils.getLong(item, "finentity.id");
        entryItem.set("entryid", entryId);
        String billNo = DynamicObjectUtils.getString(item, "billno");
        entryItem.set("billno", billNo);
        long billTypeId = DynamicObjectUtils.getLong(item, "basebilltype.id");
        entryItem.set("billtypeid", billTypeId);
        String billType = DynamicObjectUtils.getString(item, "basebilltype.name");
        entryItem.set("billtypename", billType);
        Date bizDate = DynamicObjectUtils.getDate(item, "bizdate");
        entryItem.set("bizdate", bizDate);
        long memberId = DynamicObjectUtils.getLong(item, "member.id");
        entryItem.set("memberid", memberId);
        String memberName = DynamicObjectUtils.getString(item, "member.name");
        entryItem.set("vipname", memberName);
        String mobile = DynamicObjectUtils.getString(item, "customerphone");
        entryItem.set("customerphone", mobile);
        long customerId = DynamicObjectUtils.getLong(item, "customerid.id");
        entryItem.set("customerid", customerId);
        String customerName = DynamicObjectUtils.getString(item, "customerid.name");
        entryItem.set("customername", customerName);
        long saleBranchId = DynamicObjectUtils.getLong(item, "salebranchid.id");
        entryItem.set("salebranchid", saleBranchId);
        String saleBranch = DynamicObjectUtils.getString(item, "salebranchid.name");
        entryItem.set("salebranch", saleBranch);
        // The cashier id is kept next to the username text so the parent can load the cashier
        // object.
        long cashierId = DynamicObjectUtils.getLong(item, "cashier.id");
        entryItem.set("cashierid", cashierId);
        String cashier = DynamicObjectUtils.getString(item, "cashier.username");
        entryItem.set("cashier", cashier);
        // The settlement id and name are shown only. The parent sets its settlement to the credit
        // payment mode, which the filter already requires.
        long settlementId = DynamicObjectUtils.getLong(item, "finentity.setllementid.id");
        entryItem.set("settlementid", settlementId);
        String settlementName = DynamicObjectUtils.getString(item, "finentity.setllementid.name");
        entryItem.set("settlement", settlementName);
        BigDecimal creditAmount = DynamicObjectUtils.getBigDecimal(item, "finentity.notsettleamount");
        entryItem.set("creditamount", creditAmount);
        BigDecimal alrSettleAmount = DynamicObjectUtils.getBigDecimal(item, "finentity.alrsettleamount");
        entryItem.set("alrsettleamount", alrSettleAmount);
        BigDecimal amount = DynamicObjectUtils.getBigDecimal(item, "finentity.settleamount");
        entryItem.set("amount", amount);
        Date receivableDate = DynamicObjectUtils.getDate(item, "finentity.receivabledate");
        entryItem.set("receivabledate", receivableDate);
        long creditAccountId = DynamicObjectUtils.getLong(item, "finentity.creditaccountid");
        entryItem.set("creditaccountid", creditAccountId);
    }

    /**
     * 获取过滤条件
     * @return QFilter
     */
    private QFilter getFilter() {
        // All conditions are ANDed. The branch condition is always applied, the bill type only
        // when one is chosen, and the bill number only when it is not blank.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long branchId = DynamicObjectUtils.getLong(dataEntity,"branchid");
        QFilter filter = new QFilter("salebranchid.id", "=", branchId);
        DynamicObject billType = DynamicObjectUtils.getDynamicObject(dataEntity, "billtype");
        if (!ObjectUtils.isEmpty(billType)) {
            String billTypeNumber = DynamicObjectUtils.getString(billType,"number");
            // The chosen bill type's number is turned back into an id through
            // BillTypeEnum.getIdByNumber.
            filter.and("basebilltype.id", "=", Long.valueOf(BillTypeEnum.getIdByNumber(billTypeNumber)));
        }
        String billNo = DynamicObjectUtils.getString(dataEntity, "tarbillno");
        if(StringUtils.isNotBlank(billNo)) {
            // The bill number is trimmed and must match exactly, with no partial matching.
            filter.and("billno", "=", billNo.trim());
        }
        // 单据状态已审核
        filter.and("billstatus","=",BillStatus.C.name());
        // Besides the audited bill status C, the sale status must be STATUS_S.
        filter.and("salestatus","=", SaleStatusEnum.STATUS_S.getValue());
        // 结算方式为后收款
        filter.and("finentity.setllementid.id","=",Long.valueOf(PaymentModeEnum.creditpay.getKey()));
        // 赊欠金额大于零
        filter.and("finentity.notsettleamount",">",BigDecimal.ZERO);
        return filter;
    }

    /**
     * 获取单据数据
     * @param filter 过滤值条件
     * @return 单据数据
     */
    private DynamicObjectCollection getBillData(QFilter filter) {
        // The head and entry field lists are joined with one comma. Selecting finentity fields
        // makes the query return one row per settlement line.
        String selectFields = (getHeadSelectFields() + "," + getEntrySelectFields());
        return getData(selectFields, filter.toArray());
    }

    /**
     * 获取头字段值
     * @return String
     */
    private String getHeadSelectFields() {
        // Each alias here must match a key read in fillDataItem, or that grid field stays empty.
        return "id," +                         // 订单 ID
                "billno," +                      // 单据编号
                "basebilltype.id," +             // 后台单据类型ID
                "basebilltype.name," +           // 后台单据类型名字
                "bizdate," +                     // 业务日期
                "member.id," +                   // 会员ID
                "member.name," +                 // 会员名字
                "customerphone," +               // 客户手机号码
                "customerid.id," +               // 客户ID
                "customerid.name," +             // 客户名字
                "salebranchid.id," +             // 零售门店ID
                "salebranchid.name," +            // 零售门店名字
                "cashier.id," +                  // 收银员ID
                "cashier.username";              // 收银员名字
    }

    /**
     * 获取分录字段值
     * @return String
     */
    private String getEntrySelectFields() {
        return "finentity.id," +                        // 结算明细ID
                "finentity.setllementid.id," +          // 结算明细中结算方式ID
                "finentity.setllementid.name," +        // 结算明细中结算方式名字
                "finentity.settleamount," +             // 结算明细中结算金额
                "finentity.notsettleamount," +          // 未结算金额
                "finentity.alrsettleamount," +          // 已结算金额
                "finentity.receivabledate," +           // 结算明细中应收日期
                "finentity.creditaccountid";            // 赊欠账户ID

    }

    /**
     * 查询数据
     * @param selectFields 查询字段
     * @param filters 过滤条件
     * @return 数据
     */
    private DynamicObjectCollection getData(String selectFields, QFilter[] filters) {
        // The query returns plain rows in the order set by getOrderByFields, with no full bill
        // objects loaded.
        return QueryServiceHelper.query("ocpos_saleorder", selectFields, filters, getOrderByFields());
    }

    /**
     * 排序字段
     * @return String
     */
    private String getOrderByFields() {
        // Rows are sorted by business date, and bill number breaks ties between orders from the
        // same date.
        return "bizdate, billno";
    }

}
