// Replacement for the maker's builders of form and list parameters.
package kd.occ.ocbase.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class FormShowUtils {

    private FormShowUtils() {
    }

    /** A bill page's status after an operation: submitted or audited bills (billstatus B, C) show read-only, others editable. */
    public static void updateBillStatus(kd.bos.form.plugin.AbstractFormPlugin plugin) {
        String billStatus = plugin.getModel().getDataEntity().getString("billstatus");
        boolean locked = "B".equals(billStatus) || "C".equals(billStatus);
        plugin.getView().getFormShowParameter().setStatus(locked ? OperationStatus.VIEW : OperationStatus.EDIT);
        plugin.getView().updateView();
    }

    public static FormShowParameter openNewForm(String caption, String formId, ShowType showType, OperationStatus status, Map<String, Object> customParams) {
        return fill(new FormShowParameter(), caption, formId, showType, status, customParams);
    }

    private static <T extends FormShowParameter> T fill(T parameter, String caption, String formId, ShowType showType, OperationStatus status,
            Map<String, Object> customParams) {
        parameter.setCaption(caption);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setStatus(status);
        parameter.setCustomParams(customParams);
        return parameter;
    }

    /** A base data record's form, opened with the given status and custom parameters. */
    public static kd.bos.base.BaseShowParameter openNewBaseData(String caption, String formId, ShowType showType, OperationStatus status, Map<String, Object> customParams) {
        return fill(new kd.bos.base.BaseShowParameter(), caption, formId, showType, status, customParams);
    }

    /** A list of the bill form, opened with the given status and custom parameters. */
    public static ListShowParameter openNewList(String caption, String billFormId, ShowType showType, OperationStatus status, Map<String, Object> customParams) {
        ListShowParameter parameter = fill(new ListShowParameter(), caption, "bos_list", showType, status, customParams);
        parameter.setBillFormId(billFormId);
        return parameter;
    }

    public static ListShowParameter openChooseList(String caption, String billFormId, ShowType showType, List<QFilter> filters, boolean lookUp, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setCaption(caption);
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.getListFilterParameter().getQFilters().addAll(filters);
        parameter.setLookUp(lookUp);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }

    /**
     * Shows the messages of a failed check as one operation result, a message a line, and gives the parameter of the
     * operation result form (bos_operationresult, the messages as custom parameter "messages") for callers that open it.
     */
    public static FormShowParameter showOperationResult(List<String> messages) {
        host.Result.get().notify("operationResult", String.join("\n", messages));
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("messages", new java.util.ArrayList<>(messages));
        return openNewForm(null, "bos_operationresult", ShowType.Modal, OperationStatus.VIEW, params);
    }
}
