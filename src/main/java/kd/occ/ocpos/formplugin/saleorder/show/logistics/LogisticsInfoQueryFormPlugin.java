/*
 * Lists the logistics records of one sub-entry in a grid and opens the edit form for the selected
 * row. afterCreateNewData sorts the deliveryData JSON array and loads each item into the
 * logisticsinfo grid, loading the logistics company and driver as full records. The modify
 * operation opens the ocpos_logisticsinfo modal form for the current row, passing that row
 * together with subentryid and type, and registers a close callback. closedCallBack then re-reads
 * the saved record through LogisticsInfoHelper.getLogisticsInfo and refreshes the same row, or
 * shows the returned error. The current grid row index is what ties the row sent to the edit form
 * to the row refreshed when it closes.
 */
package kd.occ.ocpos.formplugin.saleorder.show.logistics;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocpos.business.inventory.LogisticsInfoHelper;
import kd.occ.ocpos.common.util.JsonUtil;

/**
 * 修改物流信息（查看）插件
 */
public class LogisticsInfoQueryFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();

        //通过subentryid参数接收子单id
        Object subEntryId = customParams.getOrDefault("subentryid", 0L);
        // Kept in the model so showLogisticsInfoForm can pass it on to the edit form; it defaults
        // to 0L when absent.
        getModel().setValue("subentryid", subEntryId);

        Object data = customParams.getOrDefault("deliveryData", null);
        if (data instanceof JSONArray) {
            JSONArray logisticData = (JSONArray) data;

            //按到货时间降序排列，无到货时间的排后
            logisticData.sort(Comparator.comparing(x -> ((JSONObject) x).getDate("arrivaldate"), Comparator.nullsLast(Comparator.reverseOrder())));
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "logisticsinfo");
            // Without a logisticsinfo collection, nothing is loaded and the grid is not refreshed.
            if (entryEntities != null) {
                for (Object item : logisticData) {
                    JSONObject logisticsInfo = (JSONObject) item;
                    DynamicObject entryEntity = entryEntities.addNew();

                    entryEntity.set("id", logisticsInfo.getLongValue("id"));
                    // The same Map round-trip as in the edit form is used, but here each id is
                    // loaded as a full record so the grid's reference fields can show it. Each
                    // item may cost up to two single-record loads, one for the company and one for
                    // the driver.
                    Map<String, Object> logisticsInfoJson = (Map<String, Object>) JsonUtil.fromJson(logisticsInfo.toJSONString(), Map.class);
                    //获取物流信息
                    if (logisticsInfoJson.get("logisticcomp") != null) {
                        Long logisticsCompId = Long.parseLong(((Map<String, Object>) logisticsInfoJson.get("logisticcomp")).get("id").toString());
                        DynamicObject logisticsComp = BusinessDataServiceHelper.loadSingle(logisticsCompId, "bd_logisticcomp");
                        entryEntity.set("logisticcomp", logisticsComp);
                    }
                    entryEntity.set("logisticsbill", logisticsInfo.get("logisticsbill"));
                    if (logisticsInfoJson.get("driver") != null) {
                        Long driverId = Long.parseLong(((Map<String, Object>) logisticsInfoJson.get("driver")).get("id").toString());
                        DynamicObject driver = BusinessDataServiceHelper.loadSingle(driverId, "bos_user");
                        entryEntity.set("driver", driver);
                    }
                    entryEntity.set("drivertel", logisticsInfo.get("drivertel"));
                    entryEntity.set("carno", logisticsInfo.get("carno"));
                    entryEntity.set("infodescription", logisticsInfo.get("infodescription"));
                    // Dates are read with getDate so the grid receives Date values rather than the
                    // raw JSON values.
                    entryEntity.set("arrivaldate", logisticsInfo.getDate("arrivaldate"));
                    entryEntity.set("lsc_signstatus", logisticsInfo.get("lsc_signstatus"));
                    entryEntity.set("receivingdate", logisticsInfo.getDate("receivingdate"));

                }

                // The rows added above show on the client only after this refresh.
                this.getView().updateView("logisticsinfo");
            }
        }


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object type = customParams.getOrDefault("type", null);
        String caption = "发货时间";
        // The caption rule is the same as in the edit form, so both forms label the arrival date
        // alike for the same type.
        if (type != null && StringUtils.equals(type.toString(), "1")) {
            caption = "取件时间";
        }
        DateTimeEdit dateEdit = (DateTimeEdit) this.getView().getControl("arrivaldate");
        dateEdit.setCaption(new LocaleString(caption));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (StringUtils.equals(e.getOperateKey(), "modify")) {

            int index = this.getModel().getEntryCurrentRowIndex("logisticsinfo");
            // This row entity is what the edit form receives as its data parameter.
            DynamicObject logisticsInfo = this.getModel().getEntryRowEntity("logisticsinfo", index);

            //显示物流信息窗口
            this.showLogisticsInfoForm(logisticsInfo);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        Object returnData = e.getReturnData();
        if (returnData == null)
            return;

        String actionId = e.getActionId();
        // The action id matches the one given to the CloseCallBack in showLogisticsInfoForm, so
        // only results coming back from the edit form are handled.
        if (StringUtils.equals(actionId, "ocpos_logisticsinfo") && returnData instanceof JSONObject) {

            JSONObject result = (JSONObject) returnData;
            Boolean isSuccess = result.getBoolean("isSuccess");
            // A missing flag, which is what the edit form returns when nothing was changed, leaves
            // the grid untouched.
            if (isSuccess == null)
                return;

            if (isSuccess) {
                // The row is found again by the current index, so this relies on the selection
                // being the same row that was sent to the edit form.
                int index = this.getModel().getEntryCurrentRowIndex("logisticsinfo");
                Object logisticsInfoId = this.getModel().getValue("id", index);
                // The record is re-read from storage, so the row shows what was actually saved,
                // including receivingdate, which the edit form does not set.
                DynamicObject logisticsInfo = LogisticsInfoHelper.getLogisticsInfo(logisticsInfoId);
                if (logisticsInfo != null) {
                    this.getModel().setValue("logisticcomp", logisticsInfo.get("logisticcomp"), index);
                    this.getModel().setValue("logisticsbill", logisticsInfo.get("logisticsbill"), index);
                    DynamicObject drive = logisticsInfo.getDynamicObject("driver");
                    this.getModel().setValue("driver", drive, index);
                    this.getModel().setValue("drivertel", logisticsInfo.get("drivertel"), index);
                    this.getModel().setValue("carno", logisticsInfo.get("carno"), index);
                    this.getModel().setValue("infodescription", logisticsInfo.get("infodescription"), index);
                    this.getModel().setValue("arrivaldate", logisticsInfo.get("arrivaldate"), index);
                    this.getModel().setValue("lsc_signstatus", logisticsInfo.get("lsc_signstatus"), index);
                    this.getModel().setValue("receivingdate", logisticsInfo.get("receivingdate"), index);
                }
            } else {
                String errorMsg = result.getString("errorMsg");
                // errorMsg holds the stack trace captured by the edit form.
                this.getView().showErrMessage(errorMsg, "物流信息更新失败");
            }
        }
    }

    /**
     * 显示物流信息表单
     *
     * @param logisticInfo 物流信息
     */
    private void showLogisticsInfoForm(DynamicObject logisticInfo) {
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("data", logisticInfo);

        //传递subentryid参数
        Object subEntryId = getModel().getValue("subentryid");
        customParams.put("subentryid", subEntryId);

        Object type = this.getView().getFormShowParameter().getCustomParam("type");
        customParams.put("type", type);

        // The form opens in ADDNEW status, while the edit form decides between insert and update
        // from lastbillentryid.
        FormShowParameter parameter = FormShowUtils.openNewForm("修改物流信息", "ocpos_logisticsinfo",
                ShowType.Modal, OperationStatus.ADDNEW, customParams);

        // The id passed here is the action id that closedCallBack checks for.
        parameter.setCloseCallBack(new CloseCallBack(this, "ocpos_logisticsinfo"));
        this.getView().showForm(parameter);
    }
}
