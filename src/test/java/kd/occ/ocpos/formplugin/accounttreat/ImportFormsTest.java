/*
 * Tests the receipt and adjustment import forms by writing real .xlsx files with Apache POI into a
 * JUnit temp directory and uploading them through a script. A run uploads the file, may click the
 * template download and the OK button, and the checks read the rows parsed into the form's entry,
 * the notices, the download link and the rows handed back as the form closed.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Run;

/** The forms that import receipt and adjustment rows from an uploaded Excel file. */
class ImportFormsTest {

    /**
     * JUnit creates this directory for each test and deletes it afterwards, so the workbooks need
     * no cleanup.
     */
    @TempDir
    Path dir;

    /** An .xlsx whose first four rows are the template's header, then the given rows of text cells. */
    private String xlsx(String[]... rows) throws IOException {
        // createTempFile gives each workbook a unique name, so one test can write several.
        Path file = Files.createTempFile(dir, "rows", ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFSheet sheet = workbook.createSheet("rows");
            // Data therefore begins at sheet row index 4, which the forms' messages call row 1.
            for (int i = 0; i < 4; i++) {
                sheet.createRow(i).createCell(0).setCellValue("header");
            }
            for (int i = 0; i < rows.length; i++) {
                XSSFRow row = sheet.createRow(4 + i);
                for (int j = 0; j < rows[i].length; j++) {
                    // Every cell is written as text, amounts included, so a value such as 100
                    // reaches the form as a string.
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            workbook.write(out);
        }
        // Backslashes become forward slashes so a Windows path can sit inside the single-quoted
        // script with no escaping.
        return file.toString().replace('\\', '/');
    }

    /**
     * steps follows the upload step directly, so it must begin with a comma when not empty; the
     * template's name, Receipts, shows up in the download file name checked below.
     */
    private static String receiptImport(String file, String steps) {
        return "{'data': {" + Data.STORE + ", 'bos_importtemplate': [{'id': 1168860800731873280, 'name': 'Receipts'}]},"
            + "'entries': {'ocpos_importreceipt': {'entryentity': ['paytypeid', 'paytype', 'receiptdate', 'storeid', 'store', 'currencyid', 'currency',"
            + " 'receiptamount', 'serviceamount', 'receiptcomment']}}, 'controls': {'uploaddata': 'Button'},"
            + "'context': {'userId': 100, 'orgId': 20}, 'form': 'ocpos_importreceipt',"
            + "'plugins': ['kd.occ.ocpos.formplugin.accounttreat.ImportReceiptEntryPlugin'],"
            + "'steps': [{'upload': 'uploaddata', 'files': ['" + file + "']}" + steps + "]}";
    }

    @Test
    void receiptImportReadsTheSheetDropsRepeatsAndHandsTheRowsBack() throws IOException {
        // The first two rows share store S01, today's date and CARD, so the second is a repeat;
        // the third, CASH, is kept, and the second's missing comment cell is not a format error.
        String file = xlsx(new String[]{"CARD", "Card", Data.TODAY, "S01", "Store A", "CNY", "Yuan", "100", "2", "bank"},
            new String[]{"CARD", "Card", Data.TODAY, "S01", "Store A", "CNY", "Yuan", "90", "1"},
            new String[]{"CASH", "Cash", Data.TODAY, "S01", "Store A", "CNY", "Yuan", "50", "0"});
        JSONObject result = Run.script(receiptImport(file, ", {'click': 'downloadtpl'}, {'click': 'btnok'}"));
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        // The repeat is dropped and reported in a notice instead of failing the run.
        assertEquals(2, rows.size());
        assertEquals("CARD", rows.getJSONObject(0).getString("paytypeid"));
        assertEquals("bank", rows.getJSONObject(0).getString("receiptcomment"));
        assertEquals("CASH", rows.getJSONObject(1).getString("paytypeid"));
        assertEquals("引入有重复数据。相同门店相同日期相同收款方式类型只允许维护一条数据",
            result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertTrue(result.getJSONArray("downloads").getString(0).contains("formid=ocpos_modelreceipt"));
        assertTrue(result.getJSONArray("downloads").getString(0).contains("filename=%E9%A2%84%E7%BD%AE_Receipts_"));
        JSONArray returned = result.getJSONArray("returned");
        assertEquals(2, returned.size());
        JSONObject card = returned.getJSONObject(0);
        // Returned rows carry resolved records: CARD becomes pay way type 2, S01 store 11 and CNY
        // currency 7, and the date gains a midnight time.
        assertEquals(2, card.getIntValue("paytypeid"));
        assertEquals("Card", card.getJSONObject("paytype").getString("name"));
        assertEquals(11, card.getIntValue("storeid"));
        assertEquals(7, card.getJSONObject("currency").getIntValue("id"));
        assertEquals(Data.TODAY + " 00:00:00", card.getString("receiptdate"));
        assertEquals(100.0, card.getDoubleValue("receiptamount"));
        // The form closes once btnok has handed the rows back.
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void receiptImportRefusesRowsUnlikeTheTemplate() throws IOException {
        String shortRow = xlsx(new String[]{"CARD", "Card", Data.TODAY, "S01", "Store A"});
        // Five cells, fewer than the template's columns, fail on upload alone with no btnok step.
        assertTrue(Run.error(receiptImport(shortRow, "")).endsWith("导入数据格式与模版不符合，请重新确认导入数据格式。"));
        String badAmount = xlsx(new String[]{"CARD", "Card", Data.TODAY, "S01", "Store A", "CNY", "Yuan", "lots", "0"});
        // The amount lots is not a number; this error comes on btnok and names the first data row
        // as row 1.
        assertTrue(Run.error(receiptImport(badAmount, ", {'click': 'btnok'}")).endsWith("第1行导入数据格式与模版不符合，请重新确认导入数据格式。"));
    }

    @Test
    void adjustmentImportReadsTheSheetAndHandsTheRowsBack() throws IOException {
        // Eleven cells in the adjustment column order: store, date, out pay type, in pay type,
        // currency, amount, comment, the code of each before its name.
        String file = xlsx(new String[]{"S01", "Store A", Data.TODAY, "CARD", "Card", "CASH", "Cash", "CNY", "Yuan", "8", "moved"});
        JSONObject result = Run.script("{'data': {" + Data.STORE + ", 'bos_importtemplate': [{'id': 1168860564173127680, 'name': 'Adjustments'}]},"
            + "'entries': {'ocpos_importadjust': {'entryentity': ['storeid', 'store', 'adjustdate', 'outpaytypeid', 'outpaytype', 'inpaytypeid', 'inpaytype',"
            + " 'currencyid', 'currency', 'outamount', 'adjustcomment']}}, 'controls': {'uploaddata': 'Button'},"
            + "'context': {'userId': 100, 'orgId': 20}, 'form': 'ocpos_importadjust',"
            + "'plugins': ['kd.occ.ocpos.formplugin.accounttreat.ImportAdjustEntryPlugin'],"
            + "'steps': [{'click': 'downloadtpl'}, {'upload': 'uploaddata', 'files': ['" + file + "']}, {'click': 'btnok'}]}");
        JSONObject row = result.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0);
        // The entry keeps the codes as read from the sheet: in CARD, out CASH.
        assertEquals("CARD", row.getString("inpaytypeid"));
        assertEquals("CASH", row.getString("outpaytypeid"));
        assertTrue(result.getJSONArray("downloads").getString(0).contains("formid=ocpos_modeladjust"));
        // The returned row has those codes resolved to fixture records: Store A, Card and Cash.
        JSONObject returned = result.getJSONArray("returned").getJSONObject(0);
        assertEquals("Store A", returned.getJSONObject("store").getString("name"));
        assertEquals("Card", returned.getJSONObject("inpaytype").getString("name"));
        assertEquals("Cash", returned.getJSONObject("outpaytype").getString("name"));
        assertEquals(8.0, returned.getDoubleValue("outamount"));
        assertEquals("moved", returned.getString("adjustcomment"));
        assertTrue(result.getBooleanValue("closed"));
    }
}
