/*
 * Lets a user edit a member's stored addresses in a grid and optionally send one of them back to
 * the calling form. On creation the member from the "member" custom parameter is loaded and each
 * of its address rows is copied into "entryentity" by matching property names. While the user
 * edits, checking "isdefault" on one row clears it on the others. When a save or return operation
 * succeeds, the grid values are written back onto the member's stored address rows, matched by id,
 * and the member is saved. A return also first passes the first selected row's contact, phone,
 * district and address to the parent, and the view closes once the save succeeds.
 */
package kd.occ.ocpos.formplugin.saleorder.show.member;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 更新地址信息
 *
 */
public class UpdateVipAddressFormPlugin extends AbstractFormPlugin {

    // 地址信息表单
    private static final String KEY_ENTRYENTITY = "entryentity";

    // 保存按钮标识
    private static final String OP_SAVEDATA = "savedata";

    // 返回按钮标识
    private static final String OP_RETURNDATA = "returndata";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "member" custom parameter is cast straight to long; an id of zero or less leaves the
        // grid empty.
        long vipId = (long) this.getView().getFormShowParameter().getCustomParam("member");
        if (vipId > 0L) {
            // 获取会员信息
            DynamicObject doVipInfo = BusinessDataServiceHelper.loadSingle(vipId, "ocdbd_user");
            // 获取会员地址信息
            DynamicObjectCollection docAddressData = DynamicObjectUtils.getDynamicObjectCollection(doVipInfo,
                    "ocdbd_user_addr_entry");
            // A member with no stored addresses has nothing to copy, so the grid stays empty.
            if (CollectionUtils.isEmpty(docAddressData)) {
                return;
            }

            DynamicObjectCollection docAddressEntry =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRYENTITY);

            // The grid row type drives the copy, so only fields present on both sides move; if the
            // row type includes "id", the stored id is copied too, which saveAddressData later
            // uses to match rows.
            DataEntityPropertyCollection properties = docAddressEntry.getDynamicObjectType().getProperties();

            for (DynamicObject data : docAddressData) {
                DynamicObject doAddressEntry = docAddressEntry.addNew();
                for (IDataEntityProperty property : properties) {
                    String key = property.getName();
                    if (DynamicObjectUtils.contain(data, key)) {
                        doAddressEntry.set(key, data.get(key));
                    }
                }
            }
        }
    }

    /**
     * Runs only after a successful "savedata" or "returndata"; any other outcome leaves the form
     * open and unchanged.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        if (result == null) {
            return;
        }
        if (!result.isSuccess()) {
            return;
        }

        if (StringUtils.equals(key, OP_SAVEDATA) || StringUtils.equals(key, OP_RETURNDATA)) {
            DynamicObjectCollection docAddressEntry =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRYENTITY);
            // An empty grid has nothing to write back, so the form closes without saving.
            if (CollectionUtils.isEmpty(docAddressEntry)) {
                this.getView().close();
                return;
            }

            long vipId = (long) this.getView().getFormShowParameter().getCustomParam("member");
            if (vipId > 0L) {
                // 更新地址信息返回前台
                if (StringUtils.equals(key, OP_RETURNDATA)) {
                    EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
                    int[] indexes = entryGrid.getSelectRows();
                    // With no selected row the return stops here, showing a tip, and nothing is
                    // saved or closed.
                    if (indexes.length == 0) {
                        NotificationUtil.showDefaultTipNotify("请选择所需的地址信息，如不需返回请点击保存数据。", this.getView());
                        return;
                    }
                    // The parent receives the chosen address before the save below, so it gets the
                    // data even if that save later reports failure.
                    this.doChooseAddress(indexes, docAddressEntry);
                }
                // 保存会员的地址信息
                if (!this.saveAddressData(vipId, docAddressEntry)) {
                    NotificationUtil.showDefaultTipNotify("数据保存失败，地址信息为空。", this.getView());
                    return;
                }
                this.getView().close();
            } else {
                NotificationUtil.showDefaultTipNotify("数据保存失败，未获取到会员信息，或会员信息不存在。", this.getView());
            }
        }
    }

    /**
     * 地址信息发生变化
     *
     * @param e 事件属性
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // An empty change set carries no row to act on.
        if (e.getChangeSet().length == 0) {
            return;
        }
        String key = e.getProperty().getName();
        if (StringUtils.equals(key, "isdefault")) {
            DynamicObjectCollection docAddressEntry =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRYENTITY);
            // Only the first change in the set is used.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Only setting a row to true clears the others; unchecking leaves them alone, so rows
            // 0, 1, 2 with row 0 checked become just row 2 checked after row 2 is ticked.
            if (CommonUtil.formatObjectToBoolean(e.getChangeSet()[0].getNewValue())) {
                for (int i = 0; i < docAddressEntry.getRowCount(); i++) {
                    if (i != rowIndex) {
                        docAddressEntry.get(i).set("isdefault", false);
                    }
                }
            }
            // The other rows were changed directly on the data entity, so the grid is refreshed to
            // show them.
            this.getView().updateView(KEY_ENTRYENTITY);
        }
    }

    /**
     * 选择返回的地址信息
     *
     * @param indexes           地址索引
     * @param docAddressEntry   会员地址信息
     */
    private void doChooseAddress(int[] indexes, DynamicObjectCollection docAddressEntry) {
        // Only the first selected row is returned; the caller has already made sure at least one
        // is selected.
        DynamicObject doData = docAddressEntry.get(indexes[0]);
        Map<String, String> returnData = new HashMap<>(0);
        returnData.put("customername", DynamicObjectUtils.getString(doData, "contact"));
        returnData.put("customerphone", DynamicObjectUtils.getString(doData, "phone"));
        returnData.put("admindivisionid", DynamicObjectUtils.getString(doData, "districtid"));
        returnData.put("customeraddress", DynamicObjectUtils.getString(doData, "detailedaddress"));
        this.getView().returnDataToParent(returnData);
    }

    /**
     * 保存会员地址信息
     *
     * @param vipId             会员id
     * @param docAddressEntry   会员地址信息
     * @return  保存结果
     */
    private boolean saveAddressData(long vipId, DynamicObjectCollection docAddressEntry) {
        // 获取会员信息
        DynamicObject doVipInfo = BusinessDataServiceHelper.loadSingle(vipId, "ocdbd_user");
        // 获取会员地址信息
        DynamicObjectCollection docAddressData = DynamicObjectUtils.getDynamicObjectCollection(doVipInfo,
                "ocdbd_user_addr_entry");
        if (CollectionUtils.isEmpty(docAddressData)) {
            return false;
        }

        // The stored address row type now drives the copy, the reverse of afterCreateNewData.
        DataEntityPropertyCollection properties = docAddressData.getDynamicObjectType().getProperties();

        for (DynamicObject data : docAddressEntry) {
            for (IDataEntityProperty property : properties) {
                String propKey = property.getName();
                // Grid rows whose id matches no stored address are skipped, so saving updates
                // existing addresses but adds none.
                DynamicObject doAddressData = docAddressData.stream()
                        .filter(x -> DynamicObjectUtils.getLong(x, "id") == DynamicObjectUtils.getLong(data, "id"))
                        .findFirst().orElse(null);
                if (ObjectUtils.isEmpty(doAddressData)) {
                    continue;
                }
                if (!DynamicObjectUtils.contain(data, propKey)) {
                    continue;
                }
                doAddressData.set(propKey, data.get(propKey));
            }
        }
        // The whole member object is saved, carrying the changed address rows.
        SaveServiceHelper.update(doVipInfo);
        return true;
    }
}
