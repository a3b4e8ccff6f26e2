/*
 * Gates and opens the serial-number pages for one detail row of a bill. A form plugin calls
 * beforeHandleSerialNumber from its before-operation hook, and that check cancels the operation
 * unless its conditions hold. handleSerialNumber then picks the target form from the operation key
 * and looks up any relation record already kept for the row. It shows the page modally with bill,
 * org, row, item and quantity as custom parameters. transferSnStatus is a separate mapping of
 * serial status codes.
 */
package kd.occ.ocpos.business.inventory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.consts.inventory.SerialNumberPage;

/**
 * 序列号业务处理
 */
public final class SerialNumberHelper {

    private static final String ENTRY = "entryentity";

    private SerialNumberHelper() {
    }

    /**
     * 序列号状态编码转为序列号档案（bd_snmainfile.snstatus）的状态代码：待入库 A、在库 B、调出在途 C、出库 D；
     * 其他编码原样返回
     */
    public static String transferSnStatus(String statusNumber) {
        // Null returns early because a switch on a null String throws a NullPointerException.
        if (statusNumber == null) {
            return null;
        }
        switch (statusNumber) {
            case SerialNumberPage.SN_STATUS_PENDING_IN_INV_NUMBER:
                return "A";
            case SerialNumberPage.SN_STATUS_IN_INV_NUMBER:
                return "B";
            case SerialNumberPage.SN_STATUS_TRANS_OUT_INV_NUMBER:
                return "C";
            case SerialNumberPage.SN_STATUS_OUT_INV_NUMBER:
                return "D";
            default:
                return statusNumber;
        }
    }

    /**
     * 序列号操作（checksnnumber 查看、entersnnumber 录入、importsnnumber 导入）前的校验：单据须已保存，须选中一行分录，
     * 该行物料须启用序列号管理；不满足时提示并取消操作
     */
    public static void beforeHandleSerialNumber(AbstractFormPlugin plugin, BeforeDoOperationEventArgs e) {
        IFormView view = plugin.getView();
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        int[] rows = ((EntryGrid) view.getControl(ENTRY)).getSelectRows();
        String tip = null;
        // A primary key of 0 means the bill was never saved, so there is no billid for the
        // relation lookup.
        if (DynamicObjectUtils.getPkValue(dataEntity) == 0L) {
            tip = "请先保存单据。";
        } else if (rows == null || rows.length != 1) {
            tip = "请选择一行分录。";
        } else {
            DynamicObject row = dataEntity.getDynamicObjectCollection(ENTRY).get(rows[0]);
            if (!DynamicObjectUtils.getBoolean(DynamicObjectUtils.getDynamicObject(row, "material"), "enableserial")) {
                // The message shows the 1-based row, e.g. selected index 2 reads as row 3.
                tip = String.format("第%s行物料未启用序列号管理。", rows[0] + 1);
            }
        }
        if (tip != null) {
            NotificationUtil.showDefaultTipNotify(tip, view);
            // Cancelling keeps the operation from running once the tip has been shown.
            e.setCancel(true);
        }
    }

    /**
     * 打开分录的序列号页面：查看 ocpos_checksn、录入 ocpos_billsnrelation、导入 ocpos_importsn（关闭回调 ocpos_importsn），
     * 参数为单据、库存组织（invorg：收货单 org、发货单 deliveryorg，选择序列号页面按它过滤）、分录、商品、物料、单位、数量，及该分录已有的序列号关系（ocpos_billsnrelation）id
     */
    public static void handleSerialNumber(AbstractFormPlugin plugin, DynamicObject dataEntity, DynamicObject entryRow, String opKey) {
        // Any key other than checksnnumber or importsnnumber, including entersnnumber, opens the
        // relation bill.
        String formId = "checksnnumber".equals(opKey) ? "ocpos_checksn" : "importsnnumber".equals(opKey) ? "ocpos_importsn" : "ocpos_billsnrelation";
        String billType = dataEntity.getDataEntityType().getName();
        // The bill's entity name, bill id and entry id together pick out the row's relation;
        // loadSingle gives that record or null.
        QFilter filter = new QFilter("billtype", "=", billType).and("billid", "=", dataEntity.getPkValue())
            .and("entryid", "=", entryRow.getPkValue());
        DynamicObject relation = BusinessDataServiceHelper.loadSingle("ocpos_billsnrelation", "id", filter.toArray());
        Map<String, Object> params = new HashMap<>();
        params.put("billtype", billType);
        params.put("billtypeid", DynamicObjectUtils.getPkValue(dataEntity, "billtype"));
        params.put("billid", dataEntity.getPkValue());
        long invOrgId = DynamicObjectUtils.getPkValue(dataEntity, "org");
        params.put("invorg", invOrgId != 0L ? invOrgId : DynamicObjectUtils.getPkValue(dataEntity, "deliveryorg"));
        params.put("entrykey", ENTRY);
        params.put("entryid", entryRow.getPkValue());
        params.put("goods", DynamicObjectUtils.getPkValue(entryRow, "goodsid"));
        params.put("material", DynamicObjectUtils.getPkValue(entryRow, "material"));
        params.put("unit", DynamicObjectUtils.getPkValue(entryRow, "unit"));
        params.put("qty", DynamicObjectUtils.getBigDecimal(entryRow, "qty"));
        params.put("billsnrelationid", relation == null ? 0L : relation.getPkValue());
        // Reopening applies only to entry mode; the check and import pages open fresh even when a
        // relation already exists.
        boolean reopen = relation != null && "ocpos_billsnrelation".equals(formId);
        // Check mode opens read-only in VIEW status, while import and new entry open in ADDNEW.
        FormShowParameter parameter = reopen ? new kd.bos.bill.BillShowParameter() : FormShowUtils.openNewForm("序列号", formId, ShowType.Modal,
            "checksnnumber".equals(opKey) ? OperationStatus.VIEW : OperationStatus.ADDNEW, params);
        if (reopen) {
            // 该分录已有序列号关系时打开它继续录入，不再新建一条
            parameter.setCaption("序列号");
            parameter.setFormId(formId);
            // A bare BillShowParameter has none of openNewForm's settings, so caption, form, modal
            // style, EDIT status and parameters are set by hand before the record's pk is
            // attached.
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCustomParams(params);
            ((kd.bos.bill.BillShowParameter) parameter).setPkId(relation.getPkValue());
        }
        if ("importsnnumber".equals(opKey)) {
            // Only imports register a close callback, keyed ocpos_importsn, so the plugin can act
            // when the import page closes.
            parameter.setCloseCallBack(new CloseCallBack(plugin, "ocpos_importsn"));
        }
        plugin.getView().showForm(parameter);
    }
}
