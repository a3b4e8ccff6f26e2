/*
 * Lists the promotions that currently apply to one item for one member in one store. onDataLoad
 * reads the org, store, member, item, unit and spec ids from the promoteMap custom parameter and
 * loads the member to find its VIP level. It builds a promotion request stamped with the current
 * time, and buildMaterialEntry attaches a single material entry for the item.
 * OlstorePromotionHelper.matchPromotion then returns the matching promotions, and getPromoteList
 * turns each into a promote_list row. onClick expands or collapses a row's extra rule text using
 * that row's ishidden flag.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.ItemClassUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocpos.business.promotion.OlstorePromotionHelper;
import kd.occ.ocpos.common.entity.request.CxPromotionRequestEntity;
import kd.occ.ocpos.common.entity.request.CxPromotionResultEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.entity.request.PromoteRuleResultEntity;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 优惠详情插件
 */
public class PosDiscountDetailsPlugin extends ExtListViewPlugin {

    @Override
    public ListDataSet<?> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);

        // Every id is cast to String, so the caller must put string values into promoteMap.
        Map promoteMap = (HashMap) event.getCustomParam().get("promoteMap");

        //组织id
        String dbId = (String) promoteMap.get("orgId");
        //店铺id
        String storeId = (String) promoteMap.get("storeId");
        //会员id
        String memberId = (String) promoteMap.get("memberId");
        //商品id
        String itemId = (String) promoteMap.get("itemId");
        //单位id
        String unitId = (String) promoteMap.get("unitId");
        //规格id
        String auxId = (String) promoteMap.get("auxId");


        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, "ocdbd_user");
        // The request date is the server's current time in the platform's date-time format.
        String billDate = CommonUtil.format(TimeServiceHelper.now(), TimeServiceHelper.getDateTimeFormatString());
        // An empty level id is sent when the member has no VIP level.
        String memberlevelid = "";

        if (member.getDynamicObject("viplevelid") != null) {
            memberlevelid = member.getDynamicObject("viplevelid").getString("id");
        }

        CxPromotionRequestEntity cxRequestEntity = new CxPromotionRequestEntity(dbId, storeId, memberId, memberlevelid, billDate, false);
        // If the item cannot be loaded, buildMaterialEntry returns without setting any material
        // entries on the request.
        buildMaterialEntry(cxRequestEntity, itemId, unitId, auxId);
        //查询符合条件的促销活动
        List<CxPromotionResultEntity> promotionList = OlstorePromotionHelper.matchPromotion(cxRequestEntity);

        DynamicObjectCollection promoteList = this.getPromoteList(promotionList);


        // When nothing matches, the rows from the base load are kept unchanged.
        if (promoteList != null && promoteList.size() > 0) {
            listDataSet.setRows(promoteList);
        }

        return listDataSet;
    }

    private DynamicObjectCollection getPromoteList(List<CxPromotionResultEntity> promotionList) {
        DynamicObjectCollection entryList = new DynamicObjectCollection();

        for (CxPromotionResultEntity promote : promotionList) {
            StringBuilder msg = new StringBuilder();
            // 创建实体分录动态对象
            DynamicObject dataObject = ((ListFormData) getBillData()).createNewEntryDynamicObject("promote_list");

            String typeName = promote.getTypeName();

            String promoteType = promoteType(typeName);

            String firstName = promote.getName();
            // The row's content is the promotion's name, and its type is a label derived from the
            // type code.
            dataObject.set("type", promoteType);
            dataObject.set("content", firstName);
            List<PromoteRuleResultEntity> promoteRuleList = promote.getPromoteRuleList();
            // Rule names from index 1 onward are appended, each followed by a newline, and the
            // rule at index 0 is not listed; e.g. three rules give "rule1\nrule2\n". With one rule
            // or none, the expand icon is hidden.
            if (promoteRuleList.size() > 1) {
                for (int i = 1; i < promoteRuleList.size(); i++) {
                    PromoteRuleResultEntity tempRuleResult = promoteRuleList.get(i);
                    String promoteRuleName = tempRuleResult.getPromoteRuleName();
                    //拼接字符串
                    msg.append(promoteRuleName);
                    msg.append('\n');
                }
            } else {
                ((ExtListView) view).hide("more_img", true, entryList.size());
            }
            // The text is empty when there were not at least two rules.
            dataObject.set("more_content", msg.toString());
            entryList.add(dataObject);
        }

        // 返回实体集合
        return entryList;
    }


    /**
     * 构造物料级别的匹配信息
     */
    private static void buildMaterialEntry(CxPromotionRequestEntity cxRequestEntity, String itemId, String unitId, String auxattrid) {

        List<MaterialEntryEntity> materialEntryEntityList = new ArrayList<>();
        // The item is loaded by id from ocdbd_iteminfo, and a missing item leaves the request
        // without materials.
        DynamicObject item = BusinessDataServiceHelper.loadSingle(itemId, "ocdbd_iteminfo");

        if (item == null) {
            return;
        }

        DynamicObject goodsBrand = DynamicObjectUtils.getDynamicObject(item, "itembrands");
        // An item without a brand sends an empty brand id.
        String brandId = goodsBrand != null ? goodsBrand.getString("id") : "";
        //商品的分类id
        List<Object> classIds = ItemClassUtil.queryClassList(itemId);

        // 商品物料信息
        MaterialEntryEntity entryEntity = new MaterialEntryEntity(
                0,
                item.getString("id"),
                item.getString("name"),
                unitId,
                auxattrid,
                null,
                null,
                brandId,
                classIds.stream().map(CommonUtil::formatStringToEmpty).collect(Collectors.toList()),
                null,
                null,
                false
        );
        materialEntryEntityList.add(entryEntity);
        // The same entry serves as the match material and as the only element of the material
        // list.
        cxRequestEntity.setMatchMaterial(entryEntity);
        cxRequestEntity.setMaterialEntries(materialEntryEntityList);
    }

    /**
     * Codes PM-037 and PM-025 map to "送券", PM-023 and PM-039 to "赠积分", and every other code to
     * "活动".
     */
    private String promoteType(String typeName) {
        // 根据促销类型编码判断促销类型
        String result = "";
        if (typeName.equals("PM-037") || typeName.equals("PM-025")) {
            result = "送券";
        } else if (typeName.equals("PM-023") || typeName.equals("PM-039")) {
            result = "赠积分";
        } else {
            result = "活动";
        }

        return result;
    }


    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        // 获取当前分录数据
        DynamicObject entryRowData = ((ListFormData) getBillData()).getEntryRowData("promote_list", event.getCurrentRow());
        String ishidden = entryRowData.getString("ishidden");


        if (eventId.equals("more_img")) {
            // ishidden "1" shows the extra text, stores "0" and switches to the up arrow; any
            // other value hides it, stores "1" and switches to the down arrow.
            if (ishidden.equals("1")) {
                ((ExtListView) view).hide("more_content", false, event.getCurrentRow().getRow());
                ((ListFormData) this.billData).updateValue("ishidden", event.getCurrentRow().getRow(), "0");
                ((ListFormData) this.billData).updateValue("more_img", "/static/image/olstore/arrow_up.png");
            } else {
                ((ExtListView) view).hide("more_content", true, event.getCurrentRow().getRow());
                ((ListFormData) this.billData).updateValue("ishidden", event.getCurrentRow().getRow(), "1");
                ((ListFormData) this.billData).updateValue("more_img", "/static/image/olstore/arrow_down.png");
            }
        }


    }
}
