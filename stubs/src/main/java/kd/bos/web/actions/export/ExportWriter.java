// Stand-in for the host platform's export writer: the four heading rows of an import template (form, field keys, names, types) and one row per record.
package kd.bos.web.actions.export;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public final class ExportWriter {

    private ExportWriter() {
    }

    /** Writes the heading rows of the first format. */
    public static void writeHeader(Workbook workbook, Sheet sheet, ExportSheetStyle styles, List<ExportWriterFormat> formats) {
        ExportWriterFormat format = formats.get(0);
        Row form = sheet.createRow(0);
        form.createCell(0).setCellValue(format.getFormId());
        Row keys = sheet.createRow(1);
        Row names = sheet.createRow(2);
        Row types = sheet.createRow(3);
        for (int i = 0; i < format.getFields().size(); i++) {
            keys.createCell(i).setCellValue(format.getFields().get(i));
            names.createCell(i).setCellValue(format.getCaptions().get(i));
            names.getCell(i).setCellStyle(styles.getHeadStyle());
            types.createCell(i).setCellValue("text");
        }
    }

    /** Writes the record's values of the format's fields on the row; a field without a value leaves its cell out. Gives the rows used. */
    public static int writeData(Workbook workbook, Sheet sheet, ExportSheetStyle styles, JSONObject record, int rowIndex,
        ExportWriterFormat format, boolean withEntries, String fileName, boolean plain) {
        Row row = sheet.createRow(rowIndex);
        for (int i = 0; i < format.getFields().size(); i++) {
            Object value = record.get(format.getFields().get(i));
            if (value != null && !"".equals(value)) {
                row.createCell(i).setCellValue(String.valueOf(value));
            }
        }
        return 1;
    }
}
