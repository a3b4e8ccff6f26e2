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

    public static FormShowParameter openNewForm(String caption, String formId, ShowType showType, OperationStatus status, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(caption);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setStatus(status);
        parameter.setCustomParams(customParams);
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
}
