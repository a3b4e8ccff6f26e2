// Stand-in for the host platform's push operation helpers: the report of a failed conversion.
package kd.bos.form.operate.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public final class Push {

    private Push() {
    }

    /** Opens the conversion report with the result's message and bill reports. */
    public static void showReport(IFormView view, DrawArgs args, ConvertOperationResult result) {
        FormShowParameter report = new FormShowParameter();
        report.setFormId("botp_report");
        report.getOpenStyle().setShowType(ShowType.Modal);
        report.setCustomParam("source", args.getSourceEntityNumber());
        report.setCustomParam("message", result.getMessage());
        report.setCustomParam("reports", result.getBillReports());
        view.showForm(report);
    }
}
