/*
 * Edits the item recommendation configuration: item, brand, class and label pickers are opened
 * through the promotion helper, and their selections fill entryentity in closedCallBack, keyed by
 * the callback tag. The organization range and the channel group are exclusive sources for the
 * branch tree entry. Editing a row's class, label or brand keeps a per-row count of filled fields;
 * the count switches the row's type and restores it from typecopy when all three are cleared.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.occ.ocbase.business.handle.SetBranchRangeHelper;
import kd.occ.ocpos.business.olstore.ItemHelper;
import kd.occ.ocpos.business.promotion.PromotionHelper;

/**
 * @Description 商品推荐配置插件
 */
public class OlsItemRecomEditPlugin extends AbstractFormPlugin {

    // 注册监听
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All picker buttons are toolbar items, so they arrive through itemClick, registered along
        // with the advcontoolbarap toolbar.
        this.addItemClickListeners("advcontoolbarap", "btn_item", "btn_itembrand", "btn_itemclass", "btn_itemlabel");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_item":
                showPage("ocdbd_iteminfo", "itemck", true);
                break;
            case "btn_itemclass":
                showPage("mdr_item_class", "itemclassck", true);
                break;
            case "btn_itembrand":
                showPage("mdr_item_brand", "itembrandck", true);
                break;
            case "btn_itemlabel":
                // The label picker opens ocdbd_item_label_layout, while closedCallBack fills its
                // rows as ocdbd_item_label.
                showPage("ocdbd_item_label_layout", "itemlabelck", true);
                break;
        }
    }

    /**
     * Opening is handed to PromotionHelper with this plugin and the callback tag; the tags used by
     * itemClick match the cases closedCallBack switches on.
     */
    public void showPage(String datasourceFormid, String callbacktag, boolean isF7) {
        PromotionHelper.showF7Page(this.getView(), this, datasourceFormid, callbacktag);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A picker closed without a choice returns nothing, and the entry is left as it was.
        if (e.getReturnData() == null)
            return;
        ListSelectedRowCollection returnDatas = (ListSelectedRowCollection)e.getReturnData();
        String callBack = e.getActionId();
        DynamicObjectCollection itemEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        switch (callBack) {
            case "itemck":
                ItemHelper.fillItemEntity(returnDatas, itemEntry, "ocdbd_iteminfo");
                break;
            case "itemclassck":
                ItemHelper.fillItemEntity(returnDatas, itemEntry, "mdr_item_class");
                break;
            case "itembrandck":
                ItemHelper.fillItemEntity(returnDatas, itemEntry, "mdr_item_brand");
                break;
            case "itemlabelck":
                ItemHelper.fillItemEntity(returnDatas, itemEntry, "ocdbd_item_label");
                break;
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeDatas = e.getChangeSet();
        // Guards against both a null and an empty change set before the first change is read.
        if (changeDatas == null || changeDatas.length <= 0)
            return;
        IDataModel model = this.getView().getModel();
        String fieldName = e.getProperty().getName();
        switch (fieldName) {
            case "orgrange":
                DynamicObjectCollection customerGroup = (DynamicObjectCollection)model.getValue("channelgroup");
                if (customerGroup != null && customerGroup.size() > 0) {
                    // Clearing channelgroup inside beginInit and endInit applies it as
                    // initialization, so the channelgroup case does not run and clear orgrange in
                    // turn.
                    this.getView().getModel().beginInit();
                    this.getView().getModel().setValue("channelgroup", null);
                    this.getView().updateView("channelgroup");
                    this.getView().getModel().endInit();
                }
                DynamicObjectCollection range = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
                // true is passed for the organization range and false for the channel group below;
                // both rebuild treeentryentity through its org and branch fields.
                SetBranchRangeHelper.setBranchRange(model, range, true, "treeentryentity", "org", "branch");
                expand();
                break;
            case "channelgroup":
                DynamicObjectCollection orgRange = (DynamicObjectCollection)model.getValue("orgrange");
                if (orgRange != null && orgRange.size() > 0) {
                    this.getView().getModel().beginInit();
                    this.getView().getModel().setValue("orgrange", null);
                    this.getView().updateView("orgrange");
                    this.getView().getModel().endInit();
                }
                DynamicObjectCollection group = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
                SetBranchRangeHelper.setBranchRange(model, group, false, "treeentryentity", "org", "branch");
                expand();
                break;
            // The three fields share one handler because each one adds to or takes from the same
            // row's count.
            case "itemclassid":
            case "itemlabelid":
            case "brandid":
                updateType(changeDatas);
                break;
        }
    }

    /**
     * 刷新并展开分支机构树形分录
     */
    private void expand() {
        this.getView().updateView("treeentryentity");
        TreeEntryGrid grid = this.getView().getControl("treeentryentity");
        grid.setCollapse(false);
        grid.selectRows(-1);
    }

    /**
     * 更新“标签、商品分类、品牌”分录字段属性
     *
     * @param changeSet 事件详情对象
     */
    private void updateType(ChangeData[] changeSet) {
        // Only the first change is used, and its row index picks the entry row. On a row whose
        // count is 0, picking a class writes type "5" and count 1; picking a label next keeps type
        // "5" and count 2; replacing a value leaves count as it is; clearing both steps count back
        // to 0, where type is restored from typecopy.
        int row = changeSet[0].getRowIndex();
        DynamicObject entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(row);
        int count = entry.getInt("count");
        if (changeSet[0].getNewValue() != null) {
            this.getModel().setValue("type", "5", row);
            if (changeSet[0].getOldValue() == null)
                this.getModel().setValue("count", count + 1);
        } else {
            this.getModel().setValue("count", count - 1);
            // 当标签、商品分类、品牌都为空时，type恢复之前的配置
            if (count - 1 == 0)
                this.getModel().setValue("type", entry.get("typecopy"), row);
        }
        // Only the edited row is refreshed.
        this.getView().updateView("entryentity", row);
    }
}
