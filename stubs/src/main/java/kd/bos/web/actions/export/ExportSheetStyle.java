// Stand-in for the host platform's styles of an export sheet: a bold heading style.
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {

    private final CellStyle headStyle;

    public ExportSheetStyle(Workbook workbook) {
        Font bold = workbook.createFont();
        bold.setBold(true);
        headStyle = workbook.createCellStyle();
        headStyle.setFont(bold);
    }

    public CellStyle getHeadStyle() {
        return headStyle;
    }
}
