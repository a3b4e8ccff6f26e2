/*
 * Works as a gift-picking popup for one goods row of a parent order form. On load it takes the row
 * index from the custom parameters, asks the promotion matcher for promotions on the parent's
 * whole goods list, and turns the first rule of the first online gift promotion covering that row
 * into one gift entry per rule group ("goodslist0", "goodslist1", ...), with every field name
 * suffixed by its group index. On confirm it needs a selection in every group, removes gift rows
 * inserted earlier under the same item, inserts the chosen gifts right after the item in the
 * parent and closes. "itemindex" and "groupnum" are written on load and read back on confirm, so
 * load must run first.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.AbstractFormData;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocpos.business.olstore.OlstorePromotionTransferHelper;
import kd.occ.ocpos.business.promotion.OlstorePromotionHelper;
import kd.occ.ocpos.common.entity.request.CxPromotionRequestEntity;
import kd.occ.ocpos.common.entity.request.CxPromotionResultEntity;
import kd.occ.ocpos.common.entity.request.PromoteRuleGiftResultEntity;
import kd.occ.ocpos.common.entity.request.PromoteRuleGroupResultEntity;
import kd.occ.ocpos.common.entity.request.PromoteRuleResultEntity;
import kd.occ.ocpos.common.util.OlstoreUtil;

public class PosGiftListPromotionPlugin extends ExtBillViewPlugin {
    /**
     * Key of the parent's goods entry, and also the prefix of this form's per-group gift entries.
     */
    private static final String itementrys = "goodslist";
    private static Log logger = LogFactory.getLog(PosConfirmOrderPlugin.class);


    @Override
    public void afterDataLoad(LoadDataEvent event) {
        // Stored so that onClick can find the parent row again; it is parsed with Integer.parseInt
        // below, so a missing or non-numeric value throws.
        String itemIndex = event.getCustomParam().getString("itemindex");
        ((BillFormData)this.billData).updateValue("itemindex", itemIndex);
        // The current store's "id" is what is passed on as the customer id for matching.
        JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
        Long customerId = currentStore.getLong("id");
        getPromotionItemList(customerId,Integer.parseInt(itemIndex));
        ((ExtBillView)this.view).hide("searchhistory", true);
    }

    /**
     * 获取参与活动的商品
     * @param customerId
     * @param itemIndex
     */
    private void getPromotionItemList(Long customerId, int itemIndex) {
        long memberId = ((ExtBillView)getView()).getExtCtx().getMemberId();
        AbstractExtFormPlugin  parentForm = ((ExtBillView) this.view).getParentForm();
        AbstractFormData abstractFormData= (AbstractFormData) parentForm.getBillData();
        // itemIndex must lie inside the parent's goods entry, or itemList.get throws.
        DynamicObjectCollection itemList = abstractFormData.getEntryRowData(itementrys);
        DynamicObject item = itemList.get(itemIndex);
        // The whole item list is sent, not just this row, together with the index of the row to
        // match.
        CxPromotionRequestEntity cxPromotionRequestEntity = OlstorePromotionTransferHelper.buildPromotionParam(itemList,itemIndex,customerId,memberId);
        List<CxPromotionResultEntity> cxPromotionResultEntities = OlstorePromotionHelper.matchPromotion(cxPromotionRequestEntity);
        //获取赠品类型
        CxPromotionResultEntity promotionResultEntity =null;
        // The first result in the matcher's order wins if it lists this row's itemid and its type
        // name is one of the online gift types.
        for (CxPromotionResultEntity entity:cxPromotionResultEntities){
            if (entity.getItemList().contains(itemList.get(itemIndex).getString("itemid")) && PromotionEnum.onlineGiftPromotion().contains(entity.getTypeName())){
                promotionResultEntity = entity;
                break;
            }
        }
        // With no gift promotion, pname, groupnum and the gift entries are left unfilled.
        if (promotionResultEntity==null)return;
        // Only the first rule of the promotion is read; each of its groups becomes one selectable
        // entry.
        List<PromoteRuleGroupResultEntity> groupList = promotionResultEntity.getPromoteRuleList().get(0).getGroupList();
        ((BillFormData)this.billData).updateValue("pname",promotionResultEntity.getName());
        ((BillFormData)this.billData).updateValue("groupnum",groupList.size());
        // Example: a rule with two groups fills entry "goodslist0" with fields such as "itemid0"
        // and entry "goodslist1" with "itemid1".
        for (int i=0;i<groupList.size();i++){
            PromoteRuleGroupResultEntity promoteRuleGroupResultEntity = groupList.get(i);
            List<PromoteRuleGiftResultEntity> giftList = promoteRuleGroupResultEntity.getGiftList();
            for (PromoteRuleGiftResultEntity giftItem:giftList){
                // Each gift row repeats the promotion header fields, so the one row picked on
                // confirm carries everything the parent needs.
                DynamicObject dataObject = ((BillFormData) this.getBillData()).createNewEntryDynamicObject(itementrys+i);
                dataObject.set("promotionid"+i,promotionResultEntity.getId());
                dataObject.set("promotionname"+i,promotionResultEntity.getName());
                dataObject.set("typeid"+i,promotionResultEntity.getTypeId());
                dataObject.set("typename"+i,promotionResultEntity.getTypeName());
                dataObject.set("priority"+i,promotionResultEntity.getPriority());
                dataObject.set("actname"+i,promotionResultEntity.getActName());
                dataObject.set("itemgroup"+i,promotionResultEntity.getPromoteRuleList().get(0).getItemGroup());
                dataObject.set("promotionbillno"+i,promotionResultEntity.getBillNo());
                // preitemid links the gift to the parent item it was offered for.
                dataObject.set("preitemid"+i,item.getString("itemid"));
                dataObject.set("itemid"+i,giftItem.getGiftId());
                dataObject.set("itemname"+i,giftItem.getGiftName());
                dataObject.set("barcode"+i,giftItem.getBarCode());
                dataObject.set("inventorytype"+i,giftItem.getInventoryType());
                dataObject.set("unitid"+i,giftItem.getUnit());
                // Quantity comes from the group's pick quantity, the same for every gift in that
                // group.
                dataObject.set("qty"+i,promoteRuleGroupResultEntity.getPickQty());
                // Gift ids are parsed as longs, and the item master is queried once per gift row
                // to get its thumbnail path, prefixed with the file server URL.
                QFilter filter = new QFilter("id", QCP.equals, Long.parseLong(giftItem.getGiftId()));
                DynamicObject itemInfo = QueryServiceHelper.queryOne("ocdbd_iteminfo", "thumbnail", filter.toArray());
                dataObject.set("thumbnail"+i,PictureUtil.getFileServerUrl()+itemInfo.getString("thumbnail"));
                ((BillFormData) this.getBillData()).addEntryRow(itementrys+i,dataObject);
            }
        }
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "confirm":
                // Both values were written to this form's data during load.
                int itemIndex = ((BillFormData)this.billData).getInt("itemindex");
                int groupnum = ((BillFormData)this.billData).getInt("groupnum");
                // Every group must have at least one selected row; if any group has none the user
                // is told and the parent is left unchanged.
                for (int i=0;i<groupnum;i++){
                    List<SelectedRow> selections = event.getSelections(itementrys + i);
                    if (CollectionUtils.isEmpty(selections)){
                        ((ExtBillView)view).showMessage("请选择赠品");
                        return;
                    }
                }
                AbstractExtFormPlugin parentForm = ((ExtBillView) this.view).getParentForm();
                ExtDynamicView parentView = parentForm.getDynamicView();
                AbstractFormData abstractFormData= (AbstractFormData) parentForm.getBillData();
                DynamicObjectCollection entryRowData = abstractFormData.getEntryRowData(itementrys);
                int size = entryRowData.size();
                // Detects gifts inserted before for this item: either the parent's "isgift" marker
                // equals itemIndex + 1, or the next parent row is flagged "isitemgift"; the size
                // check keeps that lookup from running past the last row. Example: item at 2 in a
                // five-row list with row 3 flagged means old gifts get removed.
                if (abstractFormData.getInt("isgift")== itemIndex + 1 || (size!=itemIndex + 1 && abstractFormData.getEntryRowData(itementrys,itemIndex + 1).getBoolean("isitemgift"))){
                    List<Integer> delList = new ArrayList<>(10);
                    // Looks at groupnum rows after the item and deletes only those flagged as
                    // gifts.
                    for (int i=0;i<groupnum;i++){
                        DynamicObject parentItem = abstractFormData.getEntryRowData(itementrys, itemIndex + 1 + i);
                        if (parentItem.getBoolean("isitemgift")) {
                            delList.add(itemIndex + 1 + i);
                        }
                    }
                    // Deleting before inserting lets the new gifts take the same positions.
                    abstractFormData.delEntryRow(itementrys, delList);
                }
                for (int i=0;i<groupnum;i++){
                    List<SelectedRow> selections = event.getSelections(itementrys + i);
                    // Only the first selected row of each group is used.
                    SelectedRow row=selections.get(0);
                    // The popup row is read with suffixed names and copied into the parent's plain
                    // field names.
                    DynamicObject item = ((BillFormData) this.getBillData()).getEntryRowData(itementrys + i, row);
                    DynamicObject dataObject=abstractFormData.createNewEntryDynamicObject(itementrys);
                    dataObject.set("itemid", item.getString("itemid"+i));
                    dataObject.set("itemname", item.getString("itemname"+i));
                    dataObject.set("qty", item.getBigDecimal("qty"+i));
                    dataObject.set("thumbnail", item.getString("thumbnail"+i));
                    dataObject.set("promotionid", item.getString("promotionid"+i));
                    dataObject.set("promotionname", item.getString("promotionname"+i));
                    dataObject.set("typeid", item.getString("typeid"+i));
                    dataObject.set("typename", item.getString("typename"+i));
                    dataObject.set("priority", item.getString("priority"+i));
                    dataObject.set("actname", item.getString("actname"+i));
                    dataObject.set("itemgroup", item.getString("itemgroup"+i));
                    dataObject.set("promotionbillno", item.getString("promotionbillno"+i));
                    dataObject.set("preitemid", item.getString("preitemid"+i));
                    dataObject.set("barcode", item.getString("barcode"+i));
                    dataObject.set("unitid", item.getString("unitid"+i));
                    dataObject.set("inventorytype", item.getString("inventorytype"+i));
                    // This flag is what a later confirm uses to find and remove these rows.
                    dataObject.set("isitemgift", true);

                    // Inserting at itemIndex + i + 1 keeps gifts in group order right after their
                    // item; item 2 with two groups gives rows 3 and 4.
                    abstractFormData.insertEntryRow(itementrys, dataObject,itemIndex +i+ 1);
                    // Records the 1-based position of the item that now has gifts.
                    abstractFormData.updateValue("isgift",itemIndex + 1);
                    // Gift rows show the gift control and hide the member price and delivery
                    // panels.
                    parentView.hide("gift",false,itemIndex +i+ 1);
                    parentView.hide("memberpricepanel",true,itemIndex +i+ 1);
                    parentView.hide("deliver_panel",true,itemIndex +i+ 1);
                    abstractFormData.updateFormData();
                }
                ((ExtBillView)this.view).closeView();
        	    break;
        }
        // The superclass handler runs for every click, including after a confirm.
        super.onClick(event);
    }

    @Override
    protected void onDataChange(DataChangeEvent dataChangeEvent) {
        String eventId = dataChangeEvent.getId();
        switch (eventId) {
            case "qty":
                // Editing a quantity marks that row as selected in the "goodslist" entry.
                int rowId = dataChangeEvent.getRow();
                ((ExtBillView)view).setRowSelection(itementrys,rowId,true);
                break;
        }
        super.onDataChange(dataChangeEvent);
    }
}
