/*
 * Fills a gift-choice popup for a ticket and copies the chosen gifts into the parent form's goods
 * list. On load, the ticket's invitation record is found and the gift rows for the ticket's type
 * are listed, each enriched with item details. The invitation's gift mode decides the quantities
 * and whether one or several rows may be picked. On confirm, the ticket and invitation are loaded
 * again and the selected quantities are checked against the invitation's limits before rows marked
 * as presents are appended to the parent. Editing a row's quantity selects that row.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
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
import kd.occ.ocpos.business.olstore.OlstoreItemHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

/**
 * PosGiftListPlugin<br>
 * 赠送列表弹出框
 **/
public class PosGiftListPlugin extends ExtBillViewPlugin {
    /**
     * Entry key of the popup's gift grid; the parent's goods grid uses the same key on its own
     * form.
     */
    private static final String itementrys = "goodslist";
    private static Log logger = LogFactory.getLog(PosConfirmOrderPlugin.class);

    @Override
    public void afterDataLoad(LoadDataEvent event) {

        // The ticket id and item index passed by the opener are stored on the form, and the
        // current store's id serves as the customer id for item lookups.
        String ticketId = event.getCustomParam().getString("ticketid");
        String itemIndex = event.getCustomParam().getString("itemindex");

        ((BillFormData) this.billData).updateValue("ticketid", ticketId);
        ((BillFormData) this.billData).updateValue("itemindex", itemIndex);

        JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
        Long customerId = currentStore.getLong("id");
        // Loading fails here if ticketid is missing or not numeric, since it is parsed as a long.
        getTicketItemList(customerId,ticketId);
        ((ExtBillView) this.view).hide("searchhistory", true);
    }

    /**
     * 查询赠品商品详情
     * @param itemId
     * @param customerId
     *
     */
    private JSONObject getGiftItemInfo(String itemId, long customerId) {
        // Returns the detail of one item. A response counts only when its code is 0000 and its
        // data is non-empty. A single entry is returned as is; with several, the method returns
        // the entry whose itemid equals the requested id, or null if none does.
        String appendStr = OlstoreUtil.buildItemParamAppendStr();
        JSONObject returnData = OlstoreItemHelper.getItemDetail(String.valueOf(customerId), "0", itemId, appendStr);
        if("0000".equals(returnData.get("code").toString()) && returnData.getJSONArray("data").size() > 0) {
            JSONArray products = returnData.getJSONArray("data");
            if(products.size() == 1){
                return products.getJSONObject(0);
            }else if(products.size() > 1) {
                List<JSONObject> list = JSONObject.parseArray(products.toJSONString(), JSONObject.class);
                return list.stream().filter(p -> p.getString("itemid").equals(itemId)).findFirst().orElse(null);
            }
        }
        return null;
    }

    /**
     * 根据门票查询赠品列表
     * @param ticketId
     * @param customerId
     */
    private void getTicketItemList(Long customerId, String ticketId) {
        // The lookup runs from the ticket to its invitation and then to the invitation's
        // ticket-type row matching the ticket's type, whose gift rows become the grid.
        logger.info("赠品列表  queryGiftListForTicket参数，ticketId:" + ticketId + ", customerId:" + customerId);
        DynamicObject ticketInfo = getTicketInfo(Long.parseLong(ticketId));
        long olinvitateid = ticketInfo.getLong("olinvitateid.id");
        String tickettypeid = ticketInfo.getString("tickettypeid.id");
        DynamicObject dynamicObject = getGiftItemList(olinvitateid);
        DynamicObjectCollection tickettypetab = dynamicObject.getDynamicObjectCollection("tickettypeentry");
        // Stays empty if no ticket-type row matches, which leaves the grid with no rows.
        DynamicObjectCollection giftEntry = new DynamicObjectCollection();
        // 先通过门票类型id匹配赠品列表
        for(DynamicObject tickettype:tickettypetab){
            if(tickettype.getString("tickettypeid.id").equals(tickettypeid)){
                giftEntry = tickettype.getDynamicObjectCollection("selectgiftentryentity");
                break;
            }
        }
        int giftradiogroup = dynamicObject.getInt("giftradiogroup");//0-全选 1-任选
        BigDecimal gifttotal = dynamicObject.getBigDecimal("gifttotal");//可选赠品数量
        // i counts the rows added in any-choice mode; since every added row passes that branch in
        // this mode, i equals the index of the row being added and targets its qty cell.
        int i = 0;
        for (DynamicObject gift : giftEntry) {
            DynamicObject item = gift.getDynamicObject("itemid");
            String itemid = item.getString("id");

            // Gifts whose detail lookup returns null are skipped, so the grid can hold fewer rows
            // than the invitation lists.
            JSONObject itemInfo = getGiftItemInfo(itemid, customerId);
            logger.info("弹出赠品列表  商品详情 itemInfo:" + JSONObject.toJSONString(itemInfo));
            if (itemInfo != null) {
                DynamicObject dataObject = ((BillFormData) this.getBillData()).createNewEntryDynamicObject(itementrys);
                dataObject.set("itemid", itemid);
                dataObject.set("spuid", itemInfo.getString("spuid"));
                dataObject.set("itemname", itemInfo.getString("itemname"));
                dataObject.set("qty", itemInfo.getBigDecimal("qty"));
                // The stored thumbnail path is prefixed with the file server address to form the
                // displayed URL.
                dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + itemInfo.getString("thumbnail"));
                dataObject.set("unitid", itemInfo.getString("unitid"));
                dataObject.set("baseunitid",itemInfo.getString("baseunitid"));
                // The detail's auxptyid is kept in auxattrid here and copied back as auxptyid when
                // the row is added to the parent.
                dataObject.set("auxattrid",itemInfo.getString("auxptyid"));
                dataObject.set("barcode",itemInfo.getString("barcodeid"));
                dataObject.set("materielid",itemInfo.getString("materielid"));
                // In any-choice mode the quantity is fixed to the invitation's giveqty for that
                // gift and its cell is locked; in all-choice mode the item detail's qty stays
                // editable.
                if(giftradiogroup == 1){
                    dataObject.set("qty",gift.getString("giveqty"));
                    ((ExtBillView) this.view).disable("qty",true,i++);
                }
                ((BillFormData) this.getBillData()).addEntryRow(itementrys, dataObject);
            }
        }
        // Any-choice mode allows only one selected row and shows the prompt 请任选一种赠品; otherwise
        // multi-select is on and the prompt shows gifttotal.
        if(giftradiogroup == 1){
            ((BillFormData) billData).updateValue("message", "请任选一种赠品");
            ((ExtBillView) this.view).setMultiple(itementrys,false);
        }else{
            ((BillFormData) billData).updateValue("message", "一共可选" + gifttotal + "件赠品");
            ((ExtBillView) this.view).setMultiple(itementrys,true);
        }
    }


    /**
     * 根据门票id查询门票信息
     * @param ticketId
     */
    private DynamicObject getTicketInfo(Long ticketId) {
        // Loads the ticket with every field its entity metadata declares, joined by commas into
        // the select list.
        QFilter filter = new QFilter("id", "=", ticketId);
        MainEntityType type = MetadataServiceHelper.getDataEntityType("ocdbd_ticketinfo");
        Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
        return BusinessDataServiceHelper.loadSingle("ocdbd_ticketinfo", StringUtils.join(fieldKeys, ','), filter.toArray());
    }

    /**
     * 查询赠品列表和数量
     * @param olinvitateid
     */
    private DynamicObject getGiftItemList(Long olinvitateid) {
        // Uses the same all-fields load for the invitation record, which holds the gift mode, the
        // total and the per-ticket-type gift rows.
        QFilter filter = new QFilter("id", "=", olinvitateid);
        MainEntityType type = MetadataServiceHelper.getDataEntityType("ocdbd_olinvitate");
        Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
        return BusinessDataServiceHelper.loadSingle("ocdbd_olinvitate", StringUtils.join(fieldKeys, ','), filter.toArray());
    }


    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "confirm": {
                // The ticket id is read from the click's parameters rather than from the form
                // value, then written back to the form.
                String ticketId = event.getCustomParam().getString("ticketid");
                ((BillFormData)this.billData).updateValue("ticketid", ticketId);
                List<Integer> selectionRowIds = event.getSelectionRowIds();
                // With no selected rows, a prompt is shown and nothing is added.
                if(selectionRowIds == null || selectionRowIds.size() == 0){
                    ((ExtBillView) this.view).showMessage("请勾选商品记录");
                    return;
                }else{
                    AbstractExtFormPlugin parentForm = ((ExtBillView) this.view).getParentForm();
                    ExtDynamicView parentView = parentForm.getDynamicView();
                    AbstractFormData abstractFormData = (AbstractFormData) parentForm.getBillData();
                    DynamicObjectCollection entryRowData = abstractFormData.getEntryRowData("goodslist");
                    // Row count of the parent's goods grid before adding; each appended gift's row
                    // index equals size at that moment and is used to show its gift marker.
                    int size = entryRowData.size();

                    // Sums the quantities of all selected rows for the checks below.
                    BigDecimal totalQty = BigDecimal.ZERO;
                    for(int row:selectionRowIds){
                        DynamicObject item = ((BillFormData) getBillData()).getEntryRowData(itementrys,row);
                        totalQty = totalQty.add(item.getBigDecimal("qty"));
                    }
                    // The ticket and invitation are reloaded so the limits come from the stored
                    // records rather than from the grid.
                    DynamicObject ticketInfo = getTicketInfo(Long.parseLong(ticketId));
                    long olinvitateid = ticketInfo.getLong("olinvitateid.id");
                    DynamicObject dynamicObject = getGiftItemList(olinvitateid);
                    int giftradiogroup = dynamicObject.getInt("giftradiogroup");//0-全选 1-任选
                    BigDecimal gifttotal = dynamicObject.getBigDecimal("gifttotal");//可选赠品数量
                    // The checks run in order. A zero total is rejected. In all-choice mode the
                    // total must not exceed gifttotal; for example, rows of 2 and 2 against a
                    // total of 3 are rejected. In any-choice mode each row is checked on its own
                    // against its giveqty.
                    if(totalQty.compareTo(BigDecimal.ZERO) == 0){
                        ((ExtBillView) this.view).showMessage("请至少选择一件赠品");
                        return;
                    }else if(giftradiogroup == 0 && totalQty.compareTo(gifttotal) > 0){
                        ((ExtBillView) this.view).showMessage("赠品数量不能超过" + gifttotal);
                        return;
                    }else if(giftradiogroup == 1){
                        String tickettypeid = ticketInfo.getString("tickettypeid.id");
                        for(int row:selectionRowIds){
                            DynamicObject item = ((BillFormData) getBillData()).getEntryRowData(itementrys,row);
                            // A selected item with no giveqty under the ticket's type is rejected,
                            // and the message then shows 0.
                            BigDecimal giveQty = getGiveQty(dynamicObject, tickettypeid, item.getString("itemid"));
                            if(giveQty == null || item.getBigDecimal("qty").compareTo(giveQty) > 0){
                                ((ExtBillView) this.view).showMessage("赠品数量不能超过" + (giveQty == null ? BigDecimal.ZERO : giveQty));
                                return;
                            }
                        }
                    }
                    // Only rows with a positive quantity are appended, so a zero row among the
                    // selection is dropped without a message.
                    for(int row:selectionRowIds){
                        DynamicObject item = ((BillFormData) getBillData()).getEntryRowData(itementrys,row);
                        if(item.getBigDecimal("qty").compareTo(BigDecimal.ZERO)>0){
                            DynamicObject dataObject = abstractFormData.createNewEntryDynamicObject("goodslist");

                            dataObject.set("itemid", item.getString("itemid"));
                            dataObject.set("spuid", item.getString("spuid"));
                            dataObject.set("itemname", item.getString("itemname"));
                            dataObject.set("qty", item.getBigDecimal("qty"));
                            dataObject.set("thumbnail", item.getString("thumbnail"));
                            dataObject.set("unitid", item.getString("unitid"));
                            dataObject.set("baseunitid",item.getString("baseunitid"));
                            dataObject.set("auxptyid",item.getString("auxattrid"));
                            dataObject.set("barcode",item.getString("barcode"));
                            dataObject.set("materielid",item.getString("materielid"));
                            // Both the delivery time and the install time are set to the current
                            // time.
                            dataObject.set("deliverdeliverytime",new Date());
                            dataObject.set("deliverinstalltime",new Date());
                            // New rows are flagged as presents, and the parent is marked as
                            // holding gifts.
                            dataObject.set("ispresent", Boolean.TRUE);
                            abstractFormData.addEntryRow("goodslist", dataObject);
                            abstractFormData.updateValue("isgift", 1);
                            // Shows the gift marker on the row just added, then pushes the
                            // parent's data so it displays; this repeats for each appended row.
                            parentView.hide("gift",false,size++);
                            abstractFormData.updateFormData();
                        }
                    }
                    ((ExtBillView) this.view).closeView();
                }
                break;
            }
            default:
                break;
        }
        // The base handler runs after the switch; a confirm that stops at a prompt returns before
        // reaching it.
        super.onClick(event);

    }

    /**
     * 按门票类型查询赠品的赠送数量
     * @param olinvitate
     * @param ticketTypeId
     * @param itemId
     */
    private BigDecimal getGiveQty(DynamicObject olinvitate, String ticketTypeId, String itemId) {
        // Looks only at the first ticket-type row matching the type and returns the giveqty of its
        // first gift for the item, or null when the type or the item is absent.
        for (DynamicObject tickettype : olinvitate.getDynamicObjectCollection("tickettypeentry")) {
            if (tickettype.getString("tickettypeid.id").equals(ticketTypeId)) {
                for (DynamicObject gift : tickettype.getDynamicObjectCollection("selectgiftentryentity")) {
                    DynamicObject item = gift.getDynamicObject("itemid");
                    if (item != null && item.getString("id").equals(itemId)) {
                        return gift.getBigDecimal("giveqty");
                    }
                }
                break;
            }
        }
        return null;
    }

    @Override
    protected void onDataChange(DataChangeEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            // Changing a row's qty marks that row as selected, so the edited gift is included on
            // confirm without a separate tick.
            case "qty":{
                int rowId = event.getRow();
                ((ExtBillView) this.view).setRowSelection("goodslist", rowId, true);
                break;
            }
            default:
                break;
        }
        super.onDataChange(event);
    }

}
