/*
 * Manages a form listing the serial numbers tied to one bill entry line, filled from parameters
 * sent by the opening bill. Header fields are set from those parameters on both new and loaded
 * data. Each toolbar operation removes blank rows before opening a modal dialog: one generates
 * numbers from a rule, the other picks existing serial-number records. A third operation clears
 * all rows after confirmation. closedCallBack routes each dialog's returned data by action id and
 * appends the resulting rows to "entryentity".
 */
package kd.occ.ocpos.formplugin.inventory.serial;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 序列号与单据关联关系动态表单插件
 *
 */
public class BillSerialNumberRelationEdit extends AbstractBasePlugIn {

    /**
     * These operation keys double as control keys, so specialBillHandle can hide the matching
     * buttons.
     */
    private static final String KEY_BATCH_GENERATE = "batchgenerate";
    private static final String KEY_ADD = "add";

    /**
     * Logs how long serial-number generation takes.
     */
    private static final Log LOG = LogFactory.getLog(BillSerialNumberRelationEdit.class, "ocpos");

    @Override
    public void afterCreateNewData(EventObject e) {

        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        final Object pkValue = this.getModel().getDataEntity().getPkValue();
        // Only a new relation record, whose primary key is null or 0, takes its bill link fields
        // from the parameters; a stored record keeps its own link.
        if (pkValue == null || pkValue.equals(0L)) {
            this.getModel().setValue("billid", customParams.get("billid"));
            this.getModel().setValue("billtype", customParams.get("billtype"));
            this.getModel().setValue("billtypeid", customParams.get("billtypeid"));
            this.getModel().setValue("entrykey", customParams.get("entrykey"));
            this.getModel().setValue("entryid", customParams.get("entryid"));
        }

        // 设置基本信息
        setBillEntryInfoFromParam();
        // 针对特殊单据进行单独处理
        specialBillHandle(CommonUtil.formatObejctToLong(customParams.get("billtypeid")));

    }

    /**
     * Loading an existing record runs this method rather than afterCreateNewData, so the header
     * fill and bill-type handling are repeated here.
     */
    public void afterLoadData(EventObject e) {

        setBillEntryInfoFromParam();
        // 针对特殊单据进行单独处理
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        specialBillHandle(CommonUtil.formatObejctToLong(customParams.get("billtypeid")));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        switch (e.getOperateKey()) {
            case KEY_BATCH_GENERATE:
                // 删除空行
                deleteEntryRow();

                // 批量生成序列号
                final Map<String, Object> customParams = new java.util.HashMap<>(this.getView().getFormShowParameter().getCustomParams());

                // 生成数量
                final int sumQty = CommonUtil.formatObjectToInt(customParams.get("qty"));
                // 当前拥有的行数
                final int size = this.getModel().getEntryRowCount("entryentity");
                // 本次最大生成数量
                int maxGenerateQty = sumQty - size;
                if (maxGenerateQty <= 0) {
                    NotificationUtil.showDefaultTipNotify("当前录入序列号数量已等于或超过分录基本数量，无法批量生成序列号。", this.getView());
                    break;
                }
                // 将本次最大生成数量作为参数传入
                customParams.put("qty", maxGenerateQty);
                showModalPage("ocpos_batchcreatesn", customParams);
                break;
            case "selectsn":
                // 删除空行，选中的序列号进行赋值
                deleteEntryRow();
                // The picker dialog receives the original parameters unchanged.
                showModalPage("ocpos_selectedsn", this.getView().getFormShowParameter().getCustomParams());
                break;
            case "clear":
                // 清空分录数据
                ConfirmCallBackListener listener = new ConfirmCallBackListener("clear", this);
                // The answer arrives in confirmCallBack under the id "clear".
                this.getView().showConfirm("是否清除已填数据?", MessageBoxOptions.OKCancel, listener);
                break;
            default:
                break;
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {

        // Rows are deleted only for the "clear" callback with a Yes result; any other answer
        // leaves the entry untouched.
        if (StringUtils.equals(e.getCallBackId(), "clear") && MessageBoxResult.Yes.equals(e.getResult())) {
            // 清空序列号分录信息
            this.getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * 子界面关闭回调，处理返回的序列号数据
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        final Object returnData = e.getReturnData();
        // A null result means the dialog closed without returning data, so nothing is added.
        if (returnData == null) {
            return;
        }

        final String actionId = e.getActionId();
        // The action id is the dialog's form id, set in showModalPage; results from any other id
        // are ignored.
        switch (actionId) {
            case "ocpos_selectedsn":
                selectedSnClosedCallBack(returnData);
                break;
            case "ocpos_batchcreatesn":
                batchCreateSnClosedCallBack(returnData);
                break;
        }
    }

    /**
     * 选择已存在序列号回调，将选中的序列号集合放入明细中
     */
    private void selectedSnClosedCallBack(Object returnData) {
        // The picker returns a list of "bd_snmainfile" ids.
        if (returnData instanceof List) {
            List<Object> data = (List<Object>) returnData;
            if (CollectionUtils.isEmpty(data)) {
                return;
            }
            List<Object> handleSns = new ArrayList<>(1000);
            for (Object datum : data) {
                handleSns.add(datum);
                // Ids are loaded in batches of 1000, and batchCreateLine empties the buffer after
                // adding rows. For example, 2500 ids are handled as batches of 1000 and 1000 here,
                // and a final 500 below.
                if (handleSns.size() == 1000) {
                    batchCreateLine(handleSns);
                }
            }
            if (handleSns.size() > 0) {
                batchCreateLine(handleSns);
            }
            // The view is refreshed once, after all batches are added.
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 生成序列号回调，将生成好的序列号集合放入分录当中
     */
    private void batchCreateSnClosedCallBack(Object returnData) {
        if (returnData instanceof Map) {
            // 获取父界面
            final IFormView parentView = this.getView().getParentView();
            // 父视图分录key
            final String parentEntityId = getEntryKey(parentView);
            // 获取分录下标
            final int seq = parentView.getModel().getEntryCurrentRowIndex(parentEntityId);
            final Map<String, Object> returnParams = (Map<String, Object>) returnData;
            // 将序列号关联的分录行存货信息
            returnParams.put("seq", seq);

            final DynamicObject dataEntity = this.getModel().getDataEntity(true);
            final DynamicObject material = DynamicObjectUtils.getDynamicObject(dataEntity, "material");
            returnParams.put("material", material);

            final DynamicObject parentEntity = parentView.getModel().getDataEntity(true);

            final long time1 = System.currentTimeMillis();
            // 生成序列号集合
            final List<String> serialNumbers = (List<String>) DispatchServiceHelper.invokeBizService("bd", "sbd",
                    "LotCodeRuleService", "getSnCodeNum", new Object[]{parentEntity, returnParams});
            final long time2 = System.currentTimeMillis();
            final int snSize = serialNumbers.size();
            // Logs the count of generated numbers and the elapsed milliseconds.
            LOG.info(snSize + "个序列号生成的时间：" + (time2 - time1) + "ms");
            // 获取分录集合
            final DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
            if (entryEntities == null) {
                return;
            }
            // 生成新序列号行
            for (String serialNumber : serialNumbers) {
                // Generated rows get only "snnumber" and no "snmainfile" reference, unlike rows
                // added from picked records.
                final DynamicObject entryEntity = entryEntities.addNew();
                entryEntity.set("snnumber", serialNumber);
            }
            // 更新分录界面
            this.getView().updateView("entryentity");
        }
    }


    private void batchCreateLine(List<Object> handleSns) {
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 获取分录集合
        final DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
        if (entryEntities == null) {
            return;
        }

        // 加载序列号档案
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_snmainfile");
        // Every field of "bd_snmainfile" is selected, joined with commas, and the results are
        // sorted by "number".
        final Object[] selectFields = dataEntityType.getAllFields().values().toArray();
        QFilter filter = new QFilter("id", "in", handleSns);
        // 获取序列号信息
        final DynamicObject[] snMainFiles = BusinessDataServiceHelper.load("bd_snmainfile", StringUtils.join(selectFields, ','), filter.toArray(), "number");
        // 生成分录
        if (snMainFiles == null || snMainFiles.length <= 0) {
            return;
        }
        // 生成新序列号行
        for (DynamicObject snMainFile : snMainFiles) {
            // 生成新的行
            final DynamicObject entryEntity = entryEntities.addNew();
            // Copies the record's number into the row and keeps the whole record in "snmainfile".
            entryEntity.set("snnumber", DynamicObjectUtils.getString(snMainFile, "number"));
            entryEntity.set("snmainfile", snMainFile);
        }
        // Clears the caller's buffer so the next batch starts empty; the early returns above leave
        // it uncleared.
        handleSns.clear();
    }

    /**
     * 填充单据分录相关基本信息
     */
    private void setBillEntryInfoFromParam() {

        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 填充信息
        this.getModel().setValue("goods", customParams.get("goods"));
        this.getModel().setValue("material", customParams.get("material"));
        this.getModel().setValue("unit", customParams.get("unit"));
        this.getModel().setValue("qty", customParams.get("qty"));

        // Resets the changed flag so that these programmatic fills do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 不同单据特殊处理
     */
    public void specialBillHandle(long billTypeId) {

        // 该单据类型隐藏批量生成与新增按钮
        if (billTypeId == 1153534418477108224L) {
            // For this one bill type id, the batch-generate and add buttons are hidden and blank
            // rows are removed.
            this.getView().setVisible(Boolean.FALSE, KEY_BATCH_GENERATE, KEY_ADD);
            deleteEntryRow();
        }
    }

    // 删除序列号为空的行
    private void deleteEntryRow() {

        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 获取分录集合
        final DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
        if (entryEntities == null) {
            return;
        }

        // 移除空行
        entryEntities.removeIf(x -> StringUtils.isBlank(DynamicObjectUtils.getString(x, "snnumber")));

        this.getView().updateView("entryentity");
    }

    /**
     * 展示模态页面
     */
    private void showModalPage(String formId, Map<String, Object> customParams) {
        // The form id doubles as the close callback's action id, which closedCallBack uses to
        // route the returned data.
        final FormShowParameter parameter = FormShowUtils.openNewForm("", formId, ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, formId));
        this.getView().showForm(parameter);
    }

    /**
     * 父界面分录key
     */
    private String getEntryKey(IFormView view) {

        String entityId = view.getEntityId();
        // Parents with entity "ocpos_store_purrefapply" keep their lines in "billentry"; every
        // other parent uses "entryentity".
        if (StringUtils.equals(entityId, "ocpos_store_purrefapply")) {
            return "billentry";
        } else {
            return "entryentity";
        }
    }
}
