/*
 * Builds electronic warranty bills for retail order goods lines from warranty templates.
 * getElectWarrantyModes loads, in one query, the enabled templates for all goods of the given
 * lines, both for the branch and without a branch. buildElectWarranty is then called once per line
 * with that array: it picks the template for the line's goods, copies order and line data, dates
 * the warranty from the business date, and copies the template's cards and clauses. Nothing is
 * saved here; the returned object is left to the caller.
 */
package kd.occ.ocpos.business.saleorder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;

/**
 * 电子保修单帮助类：保修模板（ocpos_electwarrantymode：门店 branch，为空时适用所有门店；商品 goodsid；保修月数
 * warrantyperiod；说明 content；保修卡 entryentity.scheme 及其条款 subentryentity.electtitle/schemecontent）
 */
public final class ElectWarrantyHelper {

    private ElectWarrantyHelper() {
    }

    /**
     * 获取门店下可用于这些商品行的启用保修模板
     */
    public static DynamicObject[] getElectWarrantyModes(Long branchId, List<DynamicObject> goodsEntries) {
        List<Long> goodsIds = new ArrayList<>(goodsEntries.size());
        for (DynamicObject entry : goodsEntries) {
            // Goods repeated across lines give repeated ids in the in-list, which does not change
            // which templates match.
            goodsIds.add(DynamicObjectUtils.getPkValue(entry, "goodsid"));
        }
        QFilter filter = new QFilter("goodsid", "in", goodsIds);
        // Templates whose branch equals branchId or 0 are both loaded; buildElectWarranty later
        // prefers the one matching branchId.
        filter.and(new QFilter("branch", "=", branchId).or(new QFilter("branch", "=", 0L)));
        filter.and(F7Utils.getEnableStatus());
        return BusinessDataServiceHelper.load("ocpos_electwarrantymode", "*", filter.toArray());
    }

    /**
     * 按商品匹配模板（本门店模板优先）生成一张电子保修单，未匹配到模板返回 null
     */
    public static DynamicObject buildElectWarranty(DynamicObject saleOrder, Long branchId, DynamicObject goodsEntry,
            DynamicObject[] modes) {
        long goodsId = DynamicObjectUtils.getPkValue(goodsEntry, "goodsid");
        DynamicObject mode = null;
        for (DynamicObject candidate : modes) {
            // A template for the same goods is taken when none is chosen yet, and a later one
            // replaces it only if its branch equals branchId. A global template followed by a
            // branch template gives the branch template, and a branch template followed by a
            // global one keeps the branch template. Among several branch templates, the last one
            // wins.
            if (DynamicObjectUtils.getPkValue(candidate, "goodsid") == goodsId
                    && (mode == null || DynamicObjectUtils.getPkValue(candidate, "branch") == branchId)) {
                mode = candidate;
            }
        }
        if (mode == null) {
            // Lines whose goods have no template get no warranty, and the caller receives null.
            return null;
        }
        DynamicObject warranty = BusinessDataServiceHelper.newDynamicObject("ocpos_electwarranty");
        warranty.set("billno", saleOrder.getString("billno"));
        warranty.set("billentryid", goodsEntry.getPkValue());
        warranty.set("goodsid", goodsEntry.get("goodsid"));
        warranty.set("invtype", goodsEntry.get("channelstocktypeid"));
        warranty.set("saleqty", DynamicObjectUtils.getBigDecimal(goodsEntry, "saleqty"));
        warranty.set("balamount", DynamicObjectUtils.getBigDecimal(goodsEntry, "linereceivableamount"));
        warranty.set("salebranchid", branchId);
        warranty.set("saler", DynamicObjectUtils.get(saleOrder, "saler"));
        warranty.set("saledepartment", DynamicObjectUtils.get(goodsEntry, "saledepartment"));
        warranty.set("customername", DynamicObjectUtils.getString(saleOrder, "customername"));
        warranty.set("customerphone", DynamicObjectUtils.getString(saleOrder, "customerphone"));
        warranty.set("fulladdress", DynamicObjectUtils.getString(saleOrder, "fulladdress"));
        // The month count is stored as text on the warranty, but the numeric value drives
        // predicttime below.
        int months = DynamicObjectUtils.getInt(mode, "warrantyperiod");
        warranty.set("warrantyperiod", String.valueOf(months));
        warranty.set("content", DynamicObjectUtils.getString(mode, "content"));
        Date effect = DynamicObjectUtils.getDate(saleOrder, "bizdate");
        Calendar calendar = Calendar.getInstance();
        // Without a business date, the warranty starts at the current time.
        calendar.setTime(effect == null ? new Date() : effect);
        warranty.set("effecttime", calendar.getTime());
        // Calendar.add clamps to month end, so adding 1 month to the 31st lands on the last day of
        // a shorter next month; 0 months makes predicttime equal effecttime.
        calendar.add(Calendar.MONTH, months);
        warranty.set("predicttime", calendar.getTime());
        DynamicObjectCollection cards = warranty.getDynamicObjectCollection("entryentity");
        // Each template card and each of its clauses is added as a new row in template order,
        // copying only the scheme, title and content text.
        for (DynamicObject scheme : DynamicObjectUtils.getDynamicObjectCollection(mode, "entryentity")) {
            DynamicObject card = cards.addNew();
            card.set("scheme", scheme.getString("scheme"));
            DynamicObjectCollection contents = card.getDynamicObjectCollection("subentryentity");
            for (DynamicObject clause : scheme.getDynamicObjectCollection("subentryentity")) {
                DynamicObject content = contents.addNew();
                content.set("electtitle", clause.getString("electtitle"));
                content.set("schemecontent", clause.getString("schemecontent"));
            }
        }
        return warranty;
    }
}
