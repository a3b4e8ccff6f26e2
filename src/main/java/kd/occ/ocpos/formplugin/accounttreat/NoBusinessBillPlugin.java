/*
 * Drives the bill form for cash received or paid outside normal business. On new data it fills
 * branch, cashier, organization, currency and department from the current user's enabled default
 * channel-user record. Lines in "nobusinessentry" keep baseamount in step with payamount and the
 * pay-to-base exchange rate. The header "allamount" is re-summed when an amount changes or a row
 * is deleted. Changing the branch clears every line, and the branch list and receiver list are
 * filtered by owner and cashier flag. The "addrow" operation adds a line with the header currency
 * and business date as defaults.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocpos.business.commonhelper.CurrencyHelper;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.OwnerUtil;

/**
 * 营业外现金收支登记表单
 */
public class NoBusinessBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Form id that the branch picker list is switched to before it opens.
     */
    public static final String BOS_LIST = "bos_listf7";

    private static final String CURRENCY = "currency";

    private static final String ADD_ROW = "addrow";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit cashierEdit = this.getView().getControl("receiver");
        cashierEdit.addBeforeF7SelectListener(this);

        BasedataEdit store = this.getView().getControl("branch");
        // Limits branch choices to the ids returned by OwnerUtil.getOwnerIds by adding an "Id in"
        // filter to the picker's existing filters.
        store.addBeforeF7SelectListener(event -> {
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            //获取当前营业分支
            List<Long> branchIdList = OwnerUtil.getOwnerIds();
            //给分支门店添加过滤条件
            formShowParameter.setFormId(BOS_LIST);
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("Id", "in", branchIdList));
        });
    }

    /**
     * 获取当前营业分支
     * 获取当前收银员
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        //获取当前用户ID
        long userId = UserServiceHelper.getCurrentUserId();

        //获取渠道运营用户信息
        QFilter filter = new QFilter("sysuser", QCP.equals, userId);
        // Only an enabled record marked as the user's default is taken; if none matches, branch,
        // cashier, org and currency stay empty.
        filter.and("enable", QCP.equals, "1");
        filter.and("isdefault", QCP.equals, Boolean.TRUE);
        DynamicObject channelUser = BusinessDataServiceHelper.loadSingle("ocdbd_channeluser", "id, owner, iscashier, sysuser",filter.toArray());

        if(channelUser != null)
        {
            //营业分支
            DynamicObject owner = channelUser.getDynamicObject("owner");
            this.getModel().setValue("branch", owner);

            // Loads the full channel record for the branch, which supplies both the default
            // currency and the sale organization.
            DynamicObject store = BusinessDataServiceHelper.loadSingle(owner.getPkValue(), "ocdbd_channel");
            DynamicObject currency = DynamicObjectUtil.getDynamicObject(store, CURRENCY);

            boolean isCashier = channelUser.getBoolean("iscashier");

            //收银员
            if (isCashier)
            {
                // Receiver is filled only when the user is flagged as cashier; otherwise the user
                // must pick one.
                this.getModel().setValue("receiver", channelUser);
            }

            //获取当前收银员所在的组织信息
            this.getModel().setValue("org",store.getDynamicObject("saleorg"));

            // Line defaults are written to row 0, the first entry line, and only when the branch
            // has a currency.
            if (currency != null) {
                this.getModel().setValue(CURRENCY, currency);
                this.getModel().setValue("paycurrency", currency, 0);
                this.getModel().setValue("basecurrency", getLocalCurrency(), 0);
                this.getModel().setValue("paydate", this.getModel().getValue("bizdate"),0);
            }
        }

        //获取用户信息的部门
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");

        // Department comes from the first row of the user's "entryentity" collection; other rows
        // are ignored.
        DynamicObjectCollection part = user.getDynamicObjectCollection("entryentity");

        if(!CollectionUtils.isEmpty(part))
        {
            this.getModel().setValue("paypart",part.get(0).getDynamicObject("dpt"));
        }
    }

    /**
     * 1.当payamount（金额） 变化时，计算baseamount（本币金额） = payamount * 汇率
     * 2.当basecurrency（本币币别）变化，汇率为当前支付币别->本币币别
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change's row index is used; for header fields such as "branch" the index
        // is not used.
        int row = changeSet[0].getRowIndex();
        switch (key) {
            case "payamount":
                // Base amount is refreshed before the header total is re-summed.
                calculateBaseCurrency(row);
                updateAllAmount();
                break;
            case "basecurrency":
            case "paycurrency":
                calculateBaseCurrency(row);
                break;
            case "branch":
                // Clearing lines here also drops their amounts, and the header total is not
                // re-summed in this branch.
                this.getView().getModel().deleteEntryData("nobusinessentry");
                break;
            case "item":
                queryItemInfo(row);
                break;
            default:break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e)
    {
        String entry = e.getEntryProp().getName();
        // Deletions from other entries do not affect the total.
        if("nobusinessentry".equals(entry))
        {
            updateAllAmount();
        }
    }

    /**
     * 计算金额总和
     */
    private void updateAllAmount() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("nobusinessentry");

        // Sums payamount across all lines starting from zero; lines of 100 and 50.5 give 150.5.
        BigDecimal sum = entryEntity.stream()
                .map(entry -> DynamicObjectUtil.getBigDecimal(entry, "payamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        this.getModel().setValue("allamount", sum);
    }

    /**
     * 点击新增行时，新增行的支付币别默认取表头币别，支付日期默认取表头业务日期
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e)
    {
        super.afterDoOperation(e);
        FormOperate op = (FormOperate)e.getSource();
        String key = op.getOperateKey();
        // Operation keys are matched case-sensitively against "addrow".
        if(key.equals(ADD_ROW))
        {
            int rowIndex = this.getModel().createNewEntryRow("nobusinessentry");
            // The new line's pay currency copies the header currency, and its base currency is the
            // org's local currency.
            DynamicObject currency = (DynamicObject) this.getModel().getValue(CURRENCY);

            if (currency != null) {
                this.getModel().setValue("paycurrency", currency, rowIndex);
                this.getModel().setValue("basecurrency", getLocalCurrency(), rowIndex);
            }

            Date payDate = (Date) this.getModel().getValue("bizdate");

            if (payDate != null) {
                this.getModel().setValue("paydate",payDate,rowIndex);
            }
        }

    }

    /**
     * 选择收款人时按当前营业门店和收银员过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();

        // Only the receiver picker is filtered; with no branch chosen, the list opens without this
        // filter.
        if (e.getProperty().getName().equals("receiver")) {
            DynamicObject store = (DynamicObject) this.getModel().getValue("branch");

            if (store != null) {
                // The cast assumes the branch primary key is a Long.
                Long storeId= (Long) store.getPkValue();
                QFilter enableFilter = new QFilter("owner",QCP.equals,storeId);
                enableFilter.and("iscashier",QCP.equals,Boolean.TRUE);
                // setFilter replaces any filter already on the list with branch owner and
                // cashier-only conditions.
                listShowParameter.getListFilterParameter().setFilter(enableFilter);
            }
        }
    }

    /** 获取当前单据组织的本币币别*/
    private DynamicObject getLocalCurrency()
    {
        DynamicObject doUseOrg = this.getModel().getDataEntity(true).getDynamicObject("org");

        long orgId = DynamicObjectUtil.getPkValue(doUseOrg);

        // A missing org or one with a non-positive id returns null, which then clears the line's
        // base currency.
        if (orgId <= 0)
        {
            return null;
        }
        return CurrencyHelper.getCurrency(orgId);
    }

    /**
     * 本位币 = 支付金额 * 汇率
     * 汇率为0时 本位币 = 支付金额
     *
     */
    private void calculateBaseCurrency(int row) {
        DynamicObject payCurrency = (DynamicObject) this.getModel().getValue("paycurrency",row);
        long payCurrencyId = DynamicObjectUtil.getLong(payCurrency,"id");

        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency",row);
        long baseCurrencyId = DynamicObjectUtil.getLong(baseCurrency,"id");

        BigDecimal payAmount = (BigDecimal) this.getModel().getValue("payamount",row);

        // Nothing is written when either currency id is 0 or the amount is zero, so a stale
        // baseamount can remain.
        if(payCurrencyId != 0 && baseCurrencyId != 0 && payAmount.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal currencyRate = CommonUtils.getCurrencyRate(payCurrencyId, baseCurrencyId);

            // A zero rate means no rate was found, and the amount is copied as is; 200 at rate 6.5
            // gives 1300, while 200 at rate 0 gives 200.
            if (currencyRate.compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue("baseamount", payAmount, row);
            } else {
                BigDecimal baseAmout = payAmount.multiply(currencyRate);
                this.getModel().setValue("baseamount", baseAmout, row);
            }
        }
    }

    /**
     * 根据当前行的商品带出品牌和商品分类
     * @param row 行号
     */
    private void queryItemInfo(int row)
    {
        DynamicObject item = (DynamicObject) this.getModel().getValue("item",row);

        if(item != null)
        {
            // Brand and class are each set only when found, so a previous value stays if the new
            // item has none.
            DynamicObject brand = DynamicObjectUtil.getDynamicObject(item,"itembrands");
            if (brand != null) {
                this.getModel().setValue("itembrandid",brand);
            }

            DynamicObject itemClass = PosItemUtil.queryItemClass(item);
            if(itemClass != null)
            {
                this.getModel().setValue("itemclassid",itemClass);
            }
        }
    }
}
