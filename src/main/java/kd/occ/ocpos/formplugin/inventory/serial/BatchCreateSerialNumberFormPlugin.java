/*
 * Runs a dialog where the user picks a serial-number rule and a count, then hands both back to the
 * form that opened it. preOpenForm refuses to open when the opener's "qty" parameter leaves
 * nothing to generate. afterCreateNewData fills the count and rule, and any rule change refreshes
 * the sample and length fields. beforeFieldPostBack checks each typed count against the opener's
 * maximum and a fixed cap. After a successful "confirm" operation, returnData sends a parameter
 * map to the parent and closes the dialog.
 */
package kd.occ.ocpos.formplugin.inventory.serial;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 批量生成序列号表单插件
 *
 */
public class BatchCreateSerialNumberFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // 获取最大生成数量
        Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();
        // The opener passes the remaining count in "qty". Zero or a negative value means enough
        // serial numbers already exist, so the form is cancelled before it opens.
        int qty = CommonUtil.formatObjectToInt(customParams.get("qty"));
        if (qty <= 0) {
            e.setCancelMessage("已经录入了足够数量的序列号，不需要再生成。");
            e.setCancel(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Object qty = customParams.get("qty");
        // The count starts at the allowed maximum, and the user may lower it later.
        this.getModel().setValue("qty", qty);

        // 序列规则
        Object rule = customParams.get("snrule");
        // A rule passed by the opener takes precedence over the rule stored on the material.
        if (rule != null) {

            this.getModel().setValue("snrule", rule);
            setExampleAndLengthValue(rule);

        } else {

            // 获取物料中的批号规则
            final long materialId = CommonUtil.formatObejctToLong(customParams.get("material"));
            // A zero id means no material was passed, so no lookup is made and the rule field
            // stays empty.
            if (materialId != 0L) {

                // 获取物料信息
                final DynamicObject materialInv = BusinessDataServiceHelper.loadSingle(materialId, "bd_materialinventoryinfo");
                // Reads the primary key of the inventory record's "serialrule" reference; zero
                // means the material has no rule, and the fields are left untouched.
                long serialRuleId = DynamicObjectUtils.getPkValue(materialInv, "serialrule");
                if (serialRuleId != 0L) {
                    this.getModel().setValue("snrule", serialRuleId);
                    setExampleAndLengthValue(serialRuleId);
                }
            }
        }

    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);

        final Object source = e.getSource();
        // Only the integer field with key "qty" is validated; postbacks from other fields pass
        // through unchecked.
        if (source instanceof IntegerEdit) {
            final IntegerEdit qtyEdit = (IntegerEdit) source;
            if (StringUtils.equals(qtyEdit.getKey(), "qty")) {
                beforeQtyPostBack(e);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        final ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        // Only the first change entry is read.
        final Object newValue = changeSet[0].getNewValue();
        // Clearing the rule gives an empty value, and the sample and length then keep their
        // previous values.
        if (ObjectUtils.isEmpty(newValue)) {
            return;
        }

        final String key = e.getProperty().getName();
        // 当前字段的字段名称
        if (StringUtils.equals(key, "snrule")) {
            // The rule field holds a referenced DynamicObject, so its primary key is used to
            // reload the full rule.
            final DynamicObject rule = (DynamicObject) newValue;
            setExampleAndLengthValue(rule.getPkValue());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        if (StringUtils.equals(e.getOperateKey(), "confirm")) {
            // 检查操作结果
            OperationResult result = e.getOperationResult();
            // Data is returned only when the confirm operation succeeded; otherwise the dialog
            // stays open.
            if (result == null || !result.isSuccess()) {
                return;
            }
            // 返回数据
            this.returnData();
        }

    }


    /**
     * 生成数量回传事件
     */
    private void beforeQtyPostBack(BeforeFieldPostBackEvent e) {

        // 获取输入的数量
        int qty = CommonUtil.formatObjectToInt(e.getValue());

        // 最大生成数量
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // This is the same opener value checked in preOpenForm. For example, with a maximum of 30,
        // typing 40 shows the tip, updateView redisplays the stored value, and setCancel rejects
        // the input.
        int maxQty = CommonUtil.formatObjectToInt(customParams.get("qty"));
        if (qty > maxQty) {
            final String format = String.format("所输入数量已超过允许的最大生成数量，请不要超过%d。", maxQty);
            NotificationUtil.showDefaultTipNotify(format, this.getView());
            this.getView().updateView("qty");
            e.setCancel(true);
            return;
        }

        // 单次生成最大数量
        int maxGenerateSize = 100000;
        // This fixed cap is checked separately from the opener's maximum. With a maximum of
        // 200000, typing 150000 passes the first check but is rejected here.
        if (qty > maxGenerateSize) {
            final String format = String.format("当前生成数量已超过一次最大生成数量，请不要超过%d。", maxGenerateSize);
            NotificationUtil.showDefaultTipNotify(format, this.getView());
            this.getView().updateView("qty");
            e.setCancel(true);
        }

    }


    /**
     * 加载示例与长度字段值
     */
    private void setExampleAndLengthValue(Object lotCodeRuleId) {

        // 加载批号规则信息
        final DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(lotCodeRuleId, "bd_lotcoderule");

        // The rule service builds a sample serial number from the rule's "entryentity" rows, and
        // that string's length is stored as the length field.
        final String example = (String) DispatchServiceHelper.invokeBizService("bd", "sbd", "LotCodeRuleService",
                "buildExampleData", new Object[]{DynamicObjectUtils.getDynamicObjectCollection(codeRule, "entryentity")});

        // 设置值
        this.getModel().setValue("example", example);
        this.getModel().setValue("length", example.length());
    }


    private void returnData() {

        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 生成数量
        int qty = DynamicObjectUtils.getInt(dataEntity, "qty");
        // Above 10000 the code only shows a wait tip; generation still goes ahead.
        if (qty > 10000) {
            String loadingMessage = "当前需要生成数量较多，请稍等……";
            NotificationUtil.showDefaultTipNotify(loadingMessage, this.getView());
        }

        final Map<String, Object> param = new HashMap<>(6);

        DynamicObject rule = DynamicObjectUtils.getDynamicObject(dataEntity, "snrule");
        // 将数据回传
        param.put("snrule", rule);
        // "size" and "blanksize" both carry the chosen count. The parent adds "seq" and "material"
        // to this map before passing it to the generating service.
        param.put("size", qty);
        param.put("blanksize", qty);
        param.put("entryfield", "billentry");
        param.put("snentryfield", "subentryentity");
        param.put("sn", "sn");

        // The parent receives this map in its close callback for action id "ocpos_batchcreatesn",
        // and only then are the numbers generated and added as rows.
        this.getView().returnDataToParent(param);
        this.getView().close();
    }
}
