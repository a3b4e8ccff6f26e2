/*
 * Supplies the abnormal-order list with its sales-branch field and with the name columns for the
 * branch and the channel users (saler and cashier). It then rebuilds the choices of the
 * "basebilltype.name" common filter. filterContainerInit swaps that column's combo items for
 * entries built by buildBillTypeComboItems, which reads eleven BillTypeEnum ids from bos_billtype
 * once. The built list is stored as JSON in the page cache under CACHEKEY_ORGCOMBOITEMS, so later
 * inits on the same page skip the query.
 */
package kd.occ.ocpos.formplugin.abnormalorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.formplugin.base.OcposListPlugin;

/**
 * 异常单
 */
public class AbnormalOrderListPlugin extends OcposListPlugin {


    /**
     * 单据类型下拉项页面缓存键
     */
    private final static String CACHEKEY_ORGCOMBOITEMS = "billtypecomboitems";

    /**
     * Column path the base list plugin receives for showing the sales branch name; branchKey
     * returns the field that holds the branch itself.
     */
    @Override
    protected String[] listBranchCols() {
        return new String[]{"salebranchid.name"};
    }

    @Override
    protected String branchKey() {
        return "salebranchid";
    }

    /**
     * Two user-name columns are returned, one through the saler and one through the cashier, each
     * reaching the system user's name.
     */
    @Override
    protected String[] listChannelUserCols() {
        return new String[]{"saler.sysuser.name", "cashier.sysuser.name"};
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The show parameter is cast to ListShowParameter because isLookUp is only available
        // there.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        boolean isLookUp = listShowParameter.isLookUp();
        // In lookup (F7) mode the method returns before the bill-type rewrite and also before
        // super.filterContainerInit, so the base class's filter setup does not run either.
        if (isLookUp) {
            return;
        }

        /*处理单据类型 */
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Only the first column that matches both the field name and the CommonFilterColumn type
        // is changed; the break stops the scan after it.
        for (FilterColumn filterColumn : filterColumnList) {
            if (filterColumn.getFieldName().equals("basebilltype.name") && filterColumn instanceof CommonFilterColumn) {
                CommonFilterColumn billTypeColumn = (CommonFilterColumn) filterColumn;
                // The old items are cleared first so that none of the default bill types stay next
                // to the rebuilt list.
                billTypeColumn.getComboItems().clear();
                // 重新赋值
                List<ComboItem> combos = buildBillTypeComboItems();
                billTypeColumn.setComboItems(combos);
                break;
            }
        }
        // The base class runs after the combo items are replaced, so it already sees the reduced
        // list.
        super.filterContainerInit(args);
    }

    /**
     * 构建单据类型过滤下拉项集合
     */
    private List<ComboItem> buildBillTypeComboItems() {
        // The page cache stores strings only, so the list is kept as JSON and deserialized again
        // on each later call.
        String cacheString = this.getPageCache().get(CACHEKEY_ORGCOMBOITEMS);

        // A query that found no bill types still caches "[]", which is not blank, so the empty
        // result is reused and the query is not run again.
        if (StringUtils.isNotBlank(cacheString)) {
            // 取页面缓存
            return SerializationUtils.fromJsonStringToList(cacheString, ComboItem.class);
        }
        // 无缓存时，重新处理
        List<ComboItem> combos = new ArrayList<>(0);
        ORM orm = ORM.create();
        List<Long> lstId = new ArrayList<>(0);
        // Eleven fixed bill types are offered: retail, reserve, CVTSALE, store, guide, group,
        // return, final, reserve-final, credit and change.
        lstId.add(BillTypeEnum.RETAIL.getId());
        lstId.add(BillTypeEnum.RESERVE.getId());
        lstId.add(BillTypeEnum.CVTSALE.getId());
        lstId.add(BillTypeEnum.STORE.getId());
        lstId.add(BillTypeEnum.GUIDE.getId());
        lstId.add(BillTypeEnum.GROUP.getId());
        lstId.add(BillTypeEnum.RETURN.getId());
        lstId.add(BillTypeEnum.FINAL.getId());
        lstId.add(BillTypeEnum.RESERVEFINAL.getId());
        lstId.add(BillTypeEnum.CREDIT.getId());
        lstId.add(BillTypeEnum.CHANGE.getId());

        // One query with an "in" filter loads the id and name of all eleven types together.
        DynamicObjectCollection col =
                orm.query("bos_billtype", "id,name", new QFilter[]{ new QFilter("id", "in", lstId)});
        for (DynamicObject billType : col) {
            if (billType == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            // Id and value both hold the primary key as a string, so the id of a chosen filter
            // item can be compared directly against bill type ids.
            item.setId(String.valueOf(billType.getPkValue()));
            item.setCaption(new LocaleString(billType.getString("name")));
            item.setValue(String.valueOf(billType.getPkValue()));
            combos.add(item);
        }

        // 放入页面缓存
        cacheString = SerializationUtils.toJsonString(combos);
        // The same JSON is returned through the cache on the next call, so both paths give
        // matching items.
        this.getPageCache().put(CACHEKEY_ORGCOMBOITEMS, cacheString);
        return combos;
    }
}
