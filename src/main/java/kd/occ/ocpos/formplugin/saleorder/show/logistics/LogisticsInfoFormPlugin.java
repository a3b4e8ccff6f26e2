/*
 * Edits one logistics record in a modal form and reports the save outcome to the form that opened
 * it. afterCreateNewData fills the fields from an optional data JSON object and always sets
 * isallowmodify and subentryid from the custom params. afterBindData relabels the arrival date
 * caption according to type. After a successful savedata, afterDoOperation writes the record
 * through LogisticsInfoHelper.setLogisticsInfo and returns a JSON object with isSuccess and
 * errorMsg before closing. lastbillentryid carries the existing record id from the create step to
 * the save step, where zero or less marks a new record.
 */
package kd.occ.ocpos.formplugin.saleorder.show.logistics;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.inventory.LogisticsInfoHelper;
import kd.occ.ocpos.common.util.JsonUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 物流信息表单插件类
 */
public class LogisticsInfoFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        //如果是已有物流信息，补充该条物流信息的各字段值
        Object data = customParams.getOrDefault("data", null);
        // Only a JSONObject counts as existing data; any other value, or none, leaves the fields
        // blank so the form acts as a new record.
        if (data instanceof JSONObject) {
            JSONObject logisticsInfo = (JSONObject) data;

            //获取父单中的物流信息子单分录id
            getModel().setValue("lastbillentryid", logisticsInfo.get("id"));

            // The JSON is round-tripped into a Map so that the nested logisticcomp and driver
            // objects can be read as maps with an id entry; for example a driver of {"id":"123"}
            // yields 123L, while an id that is not numeric makes Long.parseLong throw.
            Map<String, Object> logisticsInfoJson = (Map<String, Object>) JsonUtil.fromJson(logisticsInfo.toJSONString(), Map.class);

            //获取物流信息
            if (logisticsInfoJson.get("logisticcomp") != null) {
                Long logisticsCompId = Long.parseLong(((Map<String, Object>) logisticsInfoJson.get("logisticcomp")).get("id").toString());
                getModel().setValue("logisticcomp", logisticsCompId);
            }
            getModel().setValue("logisticsbill", logisticsInfo.get("logisticsbill"));
            if (logisticsInfoJson.get("driver") != null) {
                Long driverId = Long.parseLong(((Map<String, Object>) logisticsInfoJson.get("driver")).get("id").toString());
                getModel().setValue("driver", driverId);
            }
            getModel().setValue("drivertel", logisticsInfo.get("drivertel"));
            getModel().setValue("carno", logisticsInfo.get("carno"));
            getModel().setValue("infodescription", logisticsInfo.get("infodescription"));
            getModel().setValue("arrivaldate", logisticsInfo.get("arrivaldate"));
            getModel().setValue("lsc_signstatus", logisticsInfo.get("lsc_signstatus"));
        }

        // isallowmodify defaults to true when the opener does not pass it.
        Object isAllowModify = customParams.getOrDefault("isallowmodify", Boolean.TRUE);
        getModel().setValue("isallowmodify", isAllowModify);

        //始终获取subentryid
        Object subEntryId = customParams.getOrDefault("subentryid", 0L);
        getModel().setValue("subentryid", subEntryId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        Object type = customParams.getOrDefault("type", null);
        String caption = "发货时间";
        // The value is compared through toString, so both the number 1 and the string "1" switch
        // the caption to pickup time; any other value, or none, keeps the ship-time caption.
        if (type != null && StringUtils.equals(type.toString(), "1")) {
            caption = "取件时间";
        }

        DateTimeEdit dateEdit = (DateTimeEdit) this.getView().getControl("arrivaldate");
        dateEdit.setCaption(new LocaleString(caption));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        if (StringUtils.equals(e.getOperateKey(), "savedata")) {
            OperationResult result = e.getOperationResult();
            if (result != null && result.isSuccess()) {
                JSONObject returnData = new JSONObject();
                try {
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    long logisticsInfoId = DynamicObjectUtils.getLong(dataEntity, "lastbillentryid");
                    // A stored id of zero or less tells the helper to create a new record instead
                    // of updating an existing one.
                    boolean isNew = logisticsInfoId <= 0;
                    boolean haveDataChanged = getModel().getDataChanged();
                    // If nothing changed, returnData stays empty, so the opener receives an object
                    // without an isSuccess key.
                    if (haveDataChanged) {
                        LogisticsInfoHelper.setLogisticsInfo(dataEntity, isNew);
                        returnData.put("isSuccess", Boolean.TRUE);
                        returnData.put("errorMsg", "");
                    }
                } catch (Exception ex) {
                    // The full stack trace becomes errorMsg, which the query form shows in an
                    // error dialog.
                    returnData.put("isSuccess", Boolean.FALSE);
                    returnData.put("errorMsg", ExceptionUtils.getStackTrace(ex));
                } finally {
                    // This runs whether or not the write throws, but only after a successful save;
                    // when the save itself fails, the form stays open.
                    getView().returnDataToParent(returnData);
                    getView().close();
                }
            }
        }
    }
}
