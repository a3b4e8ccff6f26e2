/*
 * Handles serial numbers for retail orders. It collects serial file ids already chosen on an order
 * so they can be locked, writes a chosen serial onto the matching delivery order entries, sets
 * serial file status and records movement history. buildParam builds a JSON map whose keys are
 * bd_snmovetrack field names. updateSnMoveTrack copies those keys straight onto new track records,
 * so the two methods must use the same field names. Each method loads and saves on its own, and
 * none holds state.
 */
package kd.occ.ocpos.business.saleorder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 零售单序列号：序列号档案（bd_snmainfile）的状态与移动履历（bd_snmovetrack），发货单分录上的序列号
 */
public final class SnServiceHelper {

    private SnServiceHelper() {
    }

    /**
     * 单据各配送行已选的序列号 id，再选序列号时锁定
     */
    public static List<Long> getLockSnMainFileIdsFromDr(DynamicObject dataEntity) {
        // Ids are collected across all goods rows and their delivery rows. A zero id (no serial
        // chosen) is skipped and repeats are dropped, keeping first-seen order.
        List<Long> ids = new ArrayList<>();
        for (DynamicObject goods : DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity")) {
            for (DynamicObject delivery : DynamicObjectUtils.getDynamicObjectCollection(goods, "salesorderdelivery")) {
                long id = DynamicObjectUtils.getPkValue(delivery, "snmainfile");
                if (id != 0L && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * 发货单（ocococ_deliveryorder）中来自该配送行（entryentity.corebillentryid）的分录记上序列号
     */
    public static void updateDeliveryOrder(Object deliveryEntryId, DynamicObject snMainFile) {
        QFilter filter = new QFilter("entryentity.corebillentryid", "=", deliveryEntryId);
        // The filter selects whole orders with at least one matching entry, so their other entries
        // are loaded too and are filtered again below.
        DynamicObject[] orders = BusinessDataServiceHelper.load("ocococ_deliveryorder", "id,entryentity", filter.toArray());
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("entryentity")) {
                // Both sides go through String.valueOf, so an id passed as a Long still equals a
                // stored value of another boxed or string type.
                if (String.valueOf(deliveryEntryId).equals(String.valueOf(entry.get("corebillentryid")))) {
                    entry.set("snmainfile", snMainFile);
                    entry.set("serialnumber", DynamicObjectUtils.getString(snMainFile, "number"));
                }
            }
        }
        // Orders are saved only when at least one was found.
        if (orders.length > 0) {
            SaveServiceHelper.update(orders);
        }
    }

    /**
     * 一条序列号移动履历：序列号、来源单据与分录、供应商、库存组织、仓库、时间
     */
    public static JSONObject buildParam(DynamicObject saleOrder, long supplierId, DynamicObject deliveryEntity) {
        JSONObject param = new JSONObject();
        param.put("snmainfile", DynamicObjectUtils.getPkValue(deliveryEntity, "snmainfile"));
        param.put("billentity", saleOrder.getDataEntityType().getName());
        param.put("billid", saleOrder.getPkValue());
        param.put("billno", DynamicObjectUtils.getString(saleOrder, "billno"));
        param.put("billentryid", deliveryEntity.getPkValue());
        param.put("supplier", supplierId);
        // Stock organization and warehouse come from the delivery row, not from the order header.
        param.put("stockorg", DynamicObjectUtils.getPkValue(deliveryEntity, "inventoryorgid"));
        param.put("stock", DynamicObjectUtils.getPkValue(deliveryEntity, "erpstockid"));
        return param;
    }

    /**
     * 改序列号档案状态（bd_snmainfile.snstatus）为所给状态；有 id 不存在时抛错，不改任何一条
     */
    public static void updateSnStatus(List<Long> snMainFileIds, String status) {
        DynamicObject[] files = BusinessDataServiceHelper.load(snMainFileIds.toArray(),
            BusinessDataServiceHelper.newDynamicObject("bd_snmainfile").getDataEntityType());
        // The count check runs before any field is set, so a missing id means nothing is saved.
        if (files.length != snMainFileIds.size()) {
            throw new kd.bos.exception.KDBizException("序列号不存在。");
        }
        for (DynamicObject file : files) {
            file.set("snstatus", status);
        }
        SaveServiceHelper.update(files);
    }

    /**
     * 记录序列号移动履历（bd_snmovetrack），每条参数一条
     */
    public static void updateSnMoveTrack(List<JSONObject> params) {
        List<DynamicObject> tracks = new ArrayList<>();
        for (JSONObject param : params) {
            DynamicObject track = BusinessDataServiceHelper.newDynamicObject("bd_snmovetrack");
            for (String key : param.keySet()) {
                track.set(key, param.get(key));
            }
            // biztime is set after the copy, so a biztime key in the param is overwritten with the
            // current time.
            track.set("biztime", new Date());
            tracks.add(track);
        }
        SaveServiceHelper.save(tracks.toArray(new DynamicObject[0]));
    }

    /**
     * 赠送商品各行已选的序列号 id，再选序列号时锁定
     */
    public static List<Long> getLockSnMainFileIdsFromSend(DynamicObject dataEntity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject goods : DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity")) {
            // Unlike getLockSnMainFileIdsFromDr, this reads snmainfile from each goods row itself
            // rather than from its delivery rows.
            long id = DynamicObjectUtils.getPkValue(goods, "snmainfile");
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
