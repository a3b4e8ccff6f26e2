/*
 * Builds promotion matching requests from a sales form's goods rows and applies the outcome back
 * to the form. matchItemPromotion reads the bill's org, branch, member and member level and builds
 * the material list with buildMaterials. It marks the row being edited and passes the request to
 * SaleorderPromotionHelper.matchPromotion. Matched promotions are then written to the promotion
 * entry and unmatched ones are removed. buildMaterials is also reused when promotions are
 * rematched after rows are deleted.
 */
package kd.occ.ocpos.business.promotion;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.ItemClassUtil;
import kd.occ.ocpos.common.entity.request.CxRequestEntity;
import kd.occ.ocpos.common.entity.request.CxResultEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 促销匹配参数的构建
 */
public final class BuildParamHelper {

    private BuildParamHelper() {
    }

    /**
     * 按商品行匹配促销：以单据的组织、门店、会员（及其等级）与当前时间，连同各非赠品商品行构建请求，index 行为本次匹配的行；
     * 匹配上的促销写入促销分录，不再匹配的移除
     */
    public static void matchItemPromotion(IFormView view, DynamicObjectCollection entry, int index) {
        IDataModel model = view.getModel();
        DynamicObject member = (DynamicObject) model.getValue("member");
        DynamicObject level = DynamicObjectUtils.getDynamicObject(member, "viplevelid");
        // The bill date is the current server time in the platform date-time pattern, so matching
        // uses now rather than a date stored on the bill. A member without a level sends a null
        // level id.
        CxRequestEntity req = new CxRequestEntity(DynamicObjectUtils.getString((DynamicObject) model.getValue("bizorgid"), "id"),
                DynamicObjectUtils.getString((DynamicObject) model.getValue("salebranchid"), "id"), DynamicObjectUtils.getString(member, "id"),
                new ArrayList<>(), level == null ? null : level.getString("id"),
                CommonUtil.format(TimeServiceHelper.now(), TimeServiceHelper.getDateTimeFormatString()), null, null);
        List<MaterialEntryEntity> materials = buildMaterials(entry);
        // If the row at index is a gift or has no goods, it is absent from the list and no match
        // material is set. Matching then accepts a promotion that fits any row.
        materials.stream().filter(material -> material.getIndex() == index).findFirst().ifPresent(req::setMatchMaterial);
        req.setMaterialEntries(materials);
        CxResultEntity result = SaleorderPromotionHelper.matchPromotion(req);
        // Each result list is applied only when it is non-empty, so an empty result leaves the
        // promotion entry and its grid untouched.
        if (!result.getResMultiPromotion().isEmpty()) {
            SaleorderPromotionHelper.setPromotionInfo(view, result.getResMultiPromotion());
        }
        if (!result.getUnMatchPlan().isEmpty()) {
            SaleorderPromotionHelper.clearUnMatchPromotion(view, result.getUnMatchPlan());
        }
    }

    /**
     * 参与促销匹配的商品行：各非赠品、有商品的行，序号为其行号
     */
    static List<MaterialEntryEntity> buildMaterials(DynamicObjectCollection entry) {
        List<MaterialEntryEntity> materials = new ArrayList<>();
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            DynamicObject goods = DynamicObjectUtils.getDynamicObject(row, "goodsid");
            if (row.getBoolean("ispresent") || goods == null) {
                continue;
            }
            DynamicObjectCollection deliveries = DynamicObjectUtils.getDynamicObjectCollection(row, "salesorderdelivery");
            // A row counts as price-changed when either its standard discount amount or its
            // non-income discount amount is non-zero.
            boolean isChangePrice = row.getBigDecimal("stddiscountamount").signum() != 0 || row.getBigDecimal("notincomedisamount").signum() != 0;
            // The index is the row's position in the whole entry, not in this list, so skipped
            // gift rows leave gaps. matchPromotion reports index + 1 as the row number.
            materials.add(new MaterialEntryEntity(i, goods.getString("id"), goods.getString("name"),
                    DynamicObjectUtils.getString(DynamicObjectUtils.getDynamicObject(row, "unit"), "id"),
                    DynamicObjectUtils.getString(DynamicObjectUtils.getDynamicObject(row, "auxattrid"), "id"),
                    row.getBigDecimal("discountprice"), row.getBigDecimal("saleqty"),
                    DynamicObjectUtils.getString(DynamicObjectUtils.getDynamicObject(row, "brand"), "id"),
                    ItemClassUtil.queryClassList(goods.getPkValue()).stream().map(CommonUtil::formatStringToEmpty).collect(Collectors.toList()),
                    DynamicObjectUtils.getPkValue(row, "saleattr"),
                    deliveries.isEmpty() ? 0L : DynamicObjectUtils.getPkValue(deliveries.get(0), "deliverystocktype"), isChangePrice));
        }
        return materials;
    }
}
