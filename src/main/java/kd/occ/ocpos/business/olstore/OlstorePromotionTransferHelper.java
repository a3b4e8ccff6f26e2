/*
 * Turns online-store goods rows into the request that OlstorePromotionHelper.matchPromotion
 * expects, then reads back the promotion names for one row. buildPromotionParam converts every row
 * with material, keeping its position as the entry index. It marks the entry at index as the one
 * to match, and stamps the request with the store's sale org, the customer, the member and the
 * current time. queryPromotion runs the match and keeps only promotions whose item list contains
 * that row's item.
 */
package kd.occ.ocpos.business.olstore;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.promotion.OlstorePromotionHelper;
import kd.occ.ocpos.common.entity.request.CxPromotionRequestEntity;
import kd.occ.ocpos.common.entity.request.CxPromotionResultEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;

/**
 * 线上门店商品行（itemid、unitid、auxptyid、memberprice、qty）与促销匹配之间的转换
 */
public final class OlstorePromotionTransferHelper {

    private OlstorePromotionTransferHelper() {
    }

    /** 第 index 行商品在门店（其销售组织）当前可参与的促销的匹配请求，其余行一并带上 */
    public static CxPromotionRequestEntity buildPromotionParam(List<DynamicObject> rows, int index, long customerId, long memberId) {
        DynamicObject store = OlstoreStoreInfoHelper.getStoreInfo(customerId);
        // A store that cannot be found sends a null sale org instead of failing.
        CxPromotionRequestEntity request = new CxPromotionRequestEntity(store == null ? null : store.getString("saleorg"), String.valueOf(customerId),
            String.valueOf(memberId), null, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TimeServiceHelper.now()), false);
        List<MaterialEntryEntity> materials = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            materials.add(material(rows.get(i), i));
        }
        request.setMaterialEntries(materials);
        // The match entry is the same object as the list element at index, so index must fall
        // within rows.
        request.setMatchMaterial(materials.get(index));
        return request;
    }

    /**
     * 第 index 行商品参与的促销名称，每个一行；forCart 为 false（确认订单）时不列满赠促销（满赠在赠品栏选）
     */
    public static String queryPromotion(List<DynamicObject> rows, int index, long customerId, long memberId, boolean forCart) {
        String itemId = rows.get(index).getString("itemid");
        StringJoiner names = new StringJoiner("\n");
        for (CxPromotionResultEntity promotion : OlstorePromotionHelper.matchPromotion(buildPromotionParam(rows, index, customerId, memberId))) {
            // forCart true lists every matching promotion; false leaves out the online gift types,
            // which are chosen in the gift section instead.
            if (promotion.getItemList().contains(itemId) && (forCart || !PromotionEnum.onlineGiftPromotion().contains(promotion.getTypeName()))) {
                names.add(promotion.getName());
            }
        }
        return names.toString();
    }

    private static MaterialEntryEntity material(DynamicObject row, int index) {
        DynamicObject item = BusinessDataServiceHelper.loadSingle(row.get("itemid"), "ocdbd_iteminfo");
        // Item class ids are looked up by the item's key; an unknown item gets an empty class list
        // and null name and brand.
        List<String> classIds = item == null ? new ArrayList<>() : OlstoreConfigHelper.getItemClassByItemId(DynamicObjectUtils.getPkValue(item));
        // A missing qty counts as 1, and any other value is parsed from its text form.
        BigDecimal qty = row.get("qty") == null ? BigDecimal.ONE : new BigDecimal(row.getString("qty"));
        return new MaterialEntryEntity(index, row.getString("itemid"), item == null ? null : item.getString("name"), row.getString("unitid"),
            row.getString("auxptyid"), row.getBigDecimal("memberprice"), qty, item == null ? null : String.valueOf(DynamicObjectUtils.getPkValue(item, "itembrands")),
            classIds, 0L, 0L, false);
    }
}
