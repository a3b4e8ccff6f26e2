/*
 * Marks which rows of a source bill are pulled into a downstream bill, writes each row's pulled
 * quantity into drawqty, and saves the source. getAllListSelectedRow matches the picked delivery
 * lines to the source entries by entryid and builds the selected rows.
 * getRelateSendEntitySelectedRow repeats this as a whole-bill pull for every bill of the same
 * entity whose relatebillid points at the source. setDrawQtyZero reloads the source and resets
 * drawqty on both goodsentryentity and finentity, so it belongs after the pull has been consumed.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 拉单：源单上选中的行与其拉单数量（drawqty，转换规则据此取数）。拉单选择界面返回的每行为一个配送行：源单 id、
 * 商品行 entryid、配送行 subentryid 与本次数量 saleqty
 */
public final class SaleOrderDrawHelper {

    private SaleOrderDrawHelper() {
    }

    /**
     * 源单要拉的行：整单拉取时为源分录的全部行（拉单数量为行数量），否则为选中的行（拉单数量为其选中数量之和）；
     * 拉单数量写入并保存源单
     */
    public static ListSelectedRowCollection getAllListSelectedRow(DynamicObject source, boolean wholeBillPush, List<Map<String, Object>> lstData,
            String sourceEntryKey, String srcSubEntryKey) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject entry : source.getDynamicObjectCollection(sourceEntryKey)) {
            // A picked line belongs to this entry when its entryid equals the entry's primary key,
            // both compared as longs. Several delivery lines of one goods row all land in this
            // list.
            List<Map<String, Object>> picked = lstData.stream()
                    .filter(m -> CommonUtil.formatObejctToLong(m.get("entryid")) == CommonUtil.formatObejctToLong(entry.getPkValue()))
                    .collect(Collectors.toList());
            if (!wholeBillPush && picked.isEmpty()) {
                continue;
            }
            // A whole-bill pull starts from the row's full saleqty. A row with no picks only
            // reaches this line in whole-bill mode. Otherwise the total starts at zero and the
            // picks are summed below, so picks with saleqty 2 and 3 give drawqty 5.
            BigDecimal drawQty = wholeBillPush || picked.isEmpty() ? entry.getBigDecimal("saleqty") : BigDecimal.ZERO;
            for (Map<String, Object> pick : picked) {
                // In whole-bill mode the loop leaves drawQty unchanged, so the picks there only
                // decide the subentry id.
                drawQty = wholeBillPush ? drawQty : drawQty.add(CommonUtil.formatObjectToDecimal(pick.get("saleqty")));
            }
            entry.set("drawqty", drawQty);
            // The subentry id is set only when exactly one delivery line was picked. With two or
            // more, the selected row points at the goods entry alone.
            rows.add(selectedRow(source, sourceEntryKey, entry, picked.size() == 1 ? picked.get(0).get("subentryid") : null));
        }
        // The source is only written when at least one row was selected.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(new DynamicObject[]{source});
        }
        return rows;
    }

    /**
     * 拉单后清零源单各行的拉单数量并保存
     */
    public static void setDrawQtyZero(DynamicObject source) {
        // Reloads the bill by primary key and entity name, so the zeroing is saved on a fresh copy
        // rather than on the object passed in.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(source.getPkValue(), source.getDataEntityType().getName());
        for (String entryKey : new String[]{"goodsentryentity", "finentity"}) {
            for (DynamicObject entry : kd.occ.ocbase.common.util.DynamicObjectUtils.getDynamicObjectCollection(stored, entryKey)) {
                entry.set("drawqty", BigDecimal.ZERO);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{stored});
    }

    /**
     * 源单的关联单据（同类单据中 relatebillid 指向源单的，如随单赠送的单据）：各自整单拉取，拉单数量写入并保存
     */
    public static Map<DynamicObject, ListSelectedRowCollection> getRelateSendEntitySelectedRow(DynamicObject source, List<Map<String, Object>> lstData,
            String sourceEntryKey, String srcSubEntryKey) {
        Map<DynamicObject, ListSelectedRowCollection> related = new LinkedHashMap<>();
        String entity = source.getDataEntityType().getName();
        // The query loads only id, so each related bill is then loaded in full before its entries
        // are read.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", new QFilter("relatebillid", "=", source.getPkValue()).toArray())) {
            DynamicObject relate = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity);
            // A whole-bill pull selects every entry of the related bill at its full saleqty;
            // lstData affects only the subentry id of each row.
            ListSelectedRowCollection rows = getAllListSelectedRow(relate, true, lstData, sourceEntryKey, srcSubEntryKey);
            // Related bills with no entries are left out, and the LinkedHashMap keeps them in load
            // order.
            if (!rows.isEmpty()) {
                related.put(relate, rows);
            }
        }
        return related;
    }

    private static ListSelectedRow selectedRow(DynamicObject source, String entryKey, DynamicObject entry, Object subEntryId) {
        ListSelectedRow row = new ListSelectedRow(source.getPkValue());
        row.setEntryEntityKey(entryKey);
        row.setEntryPrimaryKeyValue(entry.getPkValue());
        row.setSubEntryPrimaryKeyValue(subEntryId);
        row.setBillNo(source.getString("billno"));
        return row;
    }
}
