/*
 * Restricts the item or barcode selection list on a retail order. It starts from the items the
 * store sells in the given currency. Optionally it intersects those with the items the salesperson
 * and department may sell. The filter then goes onto the F7 event.
 */
package kd.occ.ocpos.business.saleorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.PosItemUtil;

/**
 * 零售单商品 F7 过滤
 */
public final class SaleOrderItemF7Filter {

    private SaleOrderItemF7Filter() {
    }

    /**
     * 商品（或条码）F7：门店该币别启用的销售内容（ocdbd_itemsalecontent 的 itemid）中的商品；启用人员可销范围控制时再限于
     * 销售员与销售部门的可销商品（ocdbd_usersalescope：user、dept、item）。条码字段取这些商品的条码，行上已有商品时只取该商品的
     */
    public static void beforeItemF7Filter(BeforeF7SelectEvent e, IFormView view, long orgId, long branchId, long currencyId, String key,
            boolean isEnableUserScopes, long saleDeptId, long saleManId, long goodsId) {
        // The store filter is built with an empty third argument.
        List<Object> itemIds = itemIds("ocdbd_itemsalecontent", "itemid", PosItemUtil.getSaleContentFilter(branchId, currencyId, ""));
        if (isEnableUserScopes) {
            QFilter scope = new QFilter("user", "=", saleManId);
            scope.and("dept", "=", saleDeptId);
            // retainAll keeps only the items found in both lists. For example, {1,2,3} ∩ {2,4}
            // gives {2}.
            itemIds.retainAll(itemIds("ocdbd_usersalescope", "item", scope));
        }
        QFilter filter;
        // Any key containing "barcode" filters barcode records on their item field; other keys
        // filter items by id.
        if (key.contains("barcode")) {
            filter = new QFilter("item", "in", itemIds);
            if (goodsId > 0L) {
                filter.and("item", "=", goodsId);
            }
        } else {
            filter = new QFilter("id", "in", itemIds);
        }
        F7Utils.addF7Filter(e, filter);
    }

    /**
     * Distinct values of one field, in query order, with duplicates dropped by a linear contains
     * check.
     */
    private static List<Object> itemIds(String entity, String field, QFilter filter) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, field, filter.toArray())) {
            if (!ids.contains(row.get(field))) {
                ids.add(row.get(field));
            }
        }
        return ids;
    }
}
