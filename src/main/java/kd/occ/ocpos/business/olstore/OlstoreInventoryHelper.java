/*
 * Gathers inventory and delivery helpers for online-store orders. It releases stock reservations
 * when an order is cancelled, finds the nearest administrative district to a location and picks a
 * store's shipping organisation and warehouse. It also builds the parameter shapes expected by the
 * inventory and delivery queries, and looks up a store's sales organisation and a material's
 * serial-number setting. Item data comes in as the JSON item built by OlstoreItemHelper (itemid,
 * auxptyid, unitid, materielid).
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.occ.ocpos.common.util.DistanceUitl;
import kd.occ.ocpos.common.vo.OlStoreInventoryVO;

/**
 * 线上门店的库存与配送区域
 */
public final class OlstoreInventoryHelper {

    private OlstoreInventoryHelper() {
    }

    /**
     * 按库存处理逐条执行：cancelorder 取消订单时释放订单（按单据编号）的库存预留记录（msmod_reserve_record：bill_no）；其他操作不认识，报错
     */
    public static void executeInventoryStrategy(List<OlStoreInventoryVO> inventoryList) {
        // Entries are handled in list order and nothing is rolled back. An unknown operation
        // throws after earlier cancellations have already removed their reservations.
        for (OlStoreInventoryVO inventory : inventoryList) {
            if (!"cancelorder".equals(inventory.getOperation())) {
                throw new IllegalArgumentException("未知的库存处理：" + inventory.getOperation());
            }
            DynamicObject order = QueryServiceHelper.queryOne("ocpos_saleorder", "billno", new QFilter("id", "=", inventory.getBillId()).toArray());
            // An order that no longer exists is passed over without error.
            if (order != null) {
                DeleteServiceHelper.delete("msmod_reserve_record", new QFilter("bill_no", "=", order.getString("billno")).toArray());
            }
        }
    }

    /**
     * 定位所在的区：带中心经纬度（latitude、longitude）的行政区划（bd_admindivision）中离定位最近的一个，
     * 结果 {districtId, address（区划全称）}；没有定位或没有带经纬度的区划时 districtId 为 0、address 为空串
     */
    public static JSONObject getDivisionIdByLatLng(String latitude, String longitude) {
        JSONObject division = new JSONObject();
        division.put("districtId", 0L);
        division.put("address", "");
        if (latitude == null || longitude == null || latitude.isEmpty() || longitude.isEmpty()) {
            return division;
        }
        // Non-numeric coordinates throw NumberFormatException from BigDecimal.
        BigDecimal lat = new BigDecimal(latitude);
        BigDecimal lng = new BigDecimal(longitude);
        double nearest = Double.MAX_VALUE;
        // Every administrative division is read with no filter and scanned linearly. Rows without
        // both coordinates are skipped.
        for (DynamicObject row : QueryServiceHelper.query("bd_admindivision", "id, fullname, name, latitude, longitude", null)) {
            if (row.get("latitude") == null || row.get("longitude") == null) {
                continue;
            }
            double distance = DistanceUitl.GetDistance(row.getBigDecimal("latitude"), row.getBigDecimal("longitude"), lat, lng);
            // Only a strictly shorter distance replaces the current best, so on a tie the division
            // read first is kept.
            if (distance < nearest) {
                nearest = distance;
                division.put("districtId", row.getLong("id"));
                // The full name is trimmed when present. Otherwise the short name is used as it
                // is.
                division.put("address", row.getString("fullname") == null ? row.getString("name") : row.getString("fullname").trim());
            }
        }
        return division;
    }

    /**
     * 门店的渠道仓库（ococic_warehouse：所属渠道 ownerchannelid）对应的默认发货库存组织 erpstockorgid 与仓库 erpwarehouseid（字段 *.id），默认（isdefault）的优先；
     * 未配置发货仓库为 null
     */
    public static DynamicObject getIdsFromOcocicWareHouse(long customerId) {
        // Rows are ordered default first and then by id. The first row that names a warehouse is
        // returned even if its stock organisation is 0, and rows without a warehouse are skipped.
        for (DynamicObject row : QueryServiceHelper.query("ococic_warehouse", "erpstockorgid.id, erpwarehouseid.id",
                new QFilter("ownerchannelid", "=", customerId).toArray(), "isdefault desc, id")) {
            if (row.getLong("erpwarehouseid.id") != 0L) {
                return row;
            }
        }
        return null;
    }

    /**
     * 即时库存查询（SaleOrderDeliveryInfoHelper.getInventoryInfo）的参数：商品（itemid、auxptyid、unitid、物料 materielid）在发货库存组织、
     * 仓库的 qty 个基本数量
     */
    public static List<JSONObject> buildInventoryParam(JSONObject itemInfo, long saleOrgId, long customerId, long stockOrgId, long warehouseId,
                                                       long invTypeId, BigDecimal qty) {
        JSONObject param = new JSONObject();
        // The key joins item and auxiliary property. For item 100 with no property it is "100_0".
        param.put("customerKey", itemInfo.getLongValue("itemid") + "_" + itemInfo.getLongValue("auxptyid"));
        param.put("itemId", itemInfo.getLongValue("itemid"));
        param.put("materialId", itemInfo.getLongValue("materielid"));
        param.put("auxptyId", itemInfo.getLongValue("auxptyid"));
        param.put("unitId", itemInfo.getLongValue("unitid"));
        param.put("saleOrgId", saleOrgId);
        param.put("channelId", customerId);
        param.put("stockOrgId", stockOrgId);
        param.put("warehouseId", warehouseId);
        param.put("invTypeId", invTypeId);
        param.put("baseUnitQty", qty);
        // The result is a one-element list that cannot be changed, so callers must copy it before
        // adding more goods.
        return Collections.singletonList(param);
    }

    /**
     * 配送发货信息查询（SaleOrderDeliveryInfoHelper.getDeliveryInfo）的参数：商品（itemid、auxptyid、unitid、物料 materielid）由门店
     * 配送到区 districtId 的 qty 个（单位与基本单位同数）、要求配送时间与库存类型
     */
    public static Map<String, Object> getDeliveryParams(JSONObject itemInfo, long saleOrgId, long customerId, long districtId, BigDecimal qty,
                                                        Date deliveryTime, long invTypeId) {
        Map<String, Object> params = new HashMap<>(16);
        // A single line is always described, so the index is fixed at 0.
        params.put("index", 0);
        params.put("saleOrgId", saleOrgId);
        params.put("saleChannelID", customerId);
        params.put("itemId", itemInfo.getLongValue("itemid"));
        params.put("adminDivisionId", districtId);
        params.put("materialId", itemInfo.getLongValue("materielid"));
        params.put("auxPtyID", itemInfo.getLongValue("auxptyid"));
        params.put("unitId", itemInfo.getLongValue("unitid"));
        params.put("baseUnitQty", qty);
        // Unit and base quantity are both set to qty, so the figure is only right when the sale
        // unit equals the base unit.
        params.put("unitQty", qty);
        params.put("deliveryDate", deliveryTime);
        // The business date is always the current time, apart from the requested delivery date.
        params.put("bizdate", new Date());
        params.put("invtypeid", invTypeId);
        return params;
    }

    /** 门店（ocdbd_channel）的销售组织 id，无则为 0 */
    public static long getSaleOrgIdByChannelId(long channelId) {
        DynamicObject channel = OlstoreStoreInfoHelper.getStoreInfo(channelId);
        // If getStoreInfo returns null the result is 0, and callers cannot tell this from a store
        // that has no sales organisation.
        return channel == null ? 0L : channel.getLong("saleorg");
    }

    /** 物料是否启用序列号（物料库存信息 bd_materialinventoryinfo 的 enableserial） */
    public static Boolean getEnableSerial(Long materialId) {
        DynamicObject info = QueryServiceHelper.queryOne("bd_materialinventoryinfo", "enableserial",
            new kd.bos.orm.query.QFilter("masterid", "=", materialId == null ? 0L : materialId).toArray());
        // When no inventory information exists for the material, the answer is false.
        return info != null && info.getBoolean("enableserial");
    }
}
