/*
 * Drives the serial-number forms through host.Run scripts: the batch-creation dialog, the bill
 * row's serial-number relation, the check form's export, the import form, the selection list and
 * the paged serial query. rule() supplies the coding rule shared by the batch and relation tests;
 * its seed is the last sequence value used. relation() and importForm() fix the parent bill row
 * and parameters and leave the steps to each test. Export and import work on real xlsx files
 * through Apache POI, while query() fills the raw serial tables the query form reads.
 */
package kd.occ.ocpos.formplugin.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Run;

/** The serial number forms: batch creation, the bill row's serial numbers, export and import, selection and query. */
class SerialNumberFormsTest {

    /**
     * Package of the serial-number plugins named in the scripts.
     */
    private static final String PKG = "kd.occ.ocpos.formplugin.inventory.serial.";

    /**
     * Temporary directory JUnit creates for each test; the import test writes its workbook here.
     */
    @TempDir
    Path dir;

    /**
     * Rule 7 is the constant SN followed by a three-digit sequence, so with seed 3 the next two
     * numbers are SN004 and SN005.
     */
    private static String rule(int seed) {
        return "'bd_lotcoderule': [{'id': 7, 'number': 'R1', 'seed': " + seed + ", 'entryentity': [{'segtype': 'const', 'value': 'SN'}, {'segtype': 'seq', 'length': 3}]}]";
    }

    @Test
    void batchCreateShowsTheMaterialsRuleExampleAndReturnsTheCountWithinTheLimit() {
        // Material 301's serialrule points at rule 7, which fills the rule field on open; the qty
        // parameter 5 is the most the dialog allows.
        JSONObject result = Run.script("{'data': {'bd_materialinventoryinfo': [{'id': 301, 'serialrule': 7}], " + rule(0) + "},"
            + "'refs': {'ocpos_batchcreatesn.snrule': 'bd_lotcoderule', 'bd_materialinventoryinfo.serialrule': 'bd_lotcoderule'},"
            + "'entries': {'bd_lotcoderule': {'entryentity': ['segtype', 'value', 'length']}}, 'controls': {'qty': 'IntegerEdit'},"
            + "'form': 'ocpos_batchcreatesn', 'plugins': ['" + PKG + "BatchCreateSerialNumberFormPlugin'], 'params': {'qty': 5, 'material': 301},"
            + "'steps': [{'set': 'qty', 'value': 6}, {'set': 'qty', 'value': 3}, {'op': 'confirm'}]}");
        JSONObject model = result.getJSONObject("model");
        // Seed 0 gives the example SN001, whose 5 characters are the constant SN plus 3 sequence
        // digits.
        assertEquals("SN001", model.getString("example"));
        assertEquals(5, model.getIntValue("length"));
        // Setting 6 is refused with a tip naming the limit 5; the later 3 is kept.
        assertEquals("所输入数量已超过允许的最大生成数量，请不要超过5。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        // Confirm returns the quantity as size together with the rule and closes the dialog.
        assertEquals(3, result.getJSONObject("returned").getIntValue("size"));
        assertEquals(7, result.getJSONObject("returned").getJSONObject("snrule").getIntValue("id"));
        assertTrue(result.getBooleanValue("closed"));
        // A qty parameter of 0 stops the dialog from opening at all.
        JSONObject refused = Run.script("{'form': 'ocpos_batchcreatesn', 'plugins': ['" + PKG + "BatchCreateSerialNumberFormPlugin'], 'params': {'qty': 0}}");
        assertEquals("已经录入了足够数量的序列号，不需要再生成。", refused.getString("openCancelled"));
    }

    /**
     * Bill 50's entry 501 has qty 5, but the relation form receives a qty parameter of 6, and the
     * limits in these tests follow the 6. Rule 7 starts from seed 3. Serial files 91 and 92 carry
     * numbers in the reverse order of their ids.
     */
    private static String relation(String steps) {
        return "{'data': {'ocpos_store_receive': [{'id': 50, 'entryentity': [{'id': 501, 'qty': 5}]}], " + rule(3) + ","
            + "'bd_snmainfile': [{'id': 91, 'number': 'A-02'}, {'id': 92, 'number': 'A-01'}]},"
            + "'refs': {'ocpos_billsnrelation.snmainfile': 'bd_snmainfile'},"
            + "'entries': {'bd_lotcoderule': {'entryentity': ['segtype', 'value', 'length']}, 'ocpos_store_receive': {'entryentity': ['qty']},"
            + "  'ocpos_billsnrelation': {'entryentity': ['snnumber', 'snmainfile', 'note']}},"
            + "'parent': {'form': 'ocpos_store_receive', 'kind': 'bill', 'pk': 50}, 'form': 'ocpos_billsnrelation', 'kind': 'bill',"
            + "'plugins': ['" + PKG + "BillSerialNumberRelationEdit'], 'params': {'billid': 50, 'billtypeid': 11, 'entryid': 501, 'qty': 6, 'material': 301},"
            + "'steps': [" + steps + "]}";
    }

    @Test
    void relationTiesChosenAndGeneratedSerialNumbersToTheBillRow() {
        // Steps: add a blank row, then open the selection form and return files 91 and 92. Next
        // open batch creation and return two numbers from rule 7. Last, open batch creation again.
        JSONObject result = Run.script(relation("{'addRow': 'entryentity'}, {'op': 'selectsn'}, {'closed': 'ocpos_selectedsn', 'data': [91, 92]},"
            + "{'op': 'batchgenerate'}, {'closed': 'ocpos_batchcreatesn', 'data': {'snrule': 7, 'size': 2}}, {'op': 'batchgenerate'}"));
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        // No blank row remains, and the four numbers come out in ascending order, so A-01 (file
        // 92) leads even though 91 was returned first.
        assertEquals("[\"A-01\",\"A-02\",\"SN004\",\"SN005\"]", JSONArray.toJSONString(rows.stream().map(r -> ((JSONObject) r).getString("snnumber")).toArray()));
        assertEquals(92, rows.getJSONObject(0).getJSONObject("snmainfile").getIntValue("id"));
        JSONArray forms = result.getJSONArray("forms");
        // The first batch dialog is offered 6 - 2 = 4, the room left after the two chosen numbers.
        assertEquals(4, forms.getJSONObject(1).getJSONObject("params").getIntValue("qty"));
        // The second is offered 6 - 4 = 2.
        assertEquals(2, forms.getJSONObject(2).getJSONObject("params").getIntValue("qty"));
        // Generating SN004 and SN005 from seed 3 saves the rule with seed 5.
        assertEquals(5, result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getIntValue("seed"));
    }

    @Test
    void generatedSerialNumbersTakeTheMaterialsNumberWhereTheRuleAsksForIt() {
        // The replaces put a material segment taking the number field before a '-' constant. They
        // also add material 301 with number MAT303 and link the form's material field to
        // bd_material.
        JSONObject result = Run.script(relation("{'closed': 'ocpos_batchcreatesn', 'data': {'snrule': 7, 'size': 1}}")
            .replace("{'segtype': 'const', 'value': 'SN'}", "{'segtype': 'material', 'value': 'number'}, {'segtype': 'const', 'value': '-'}")
            .replace("'bd_snmainfile': [", "'bd_material': [{'id': 301, 'number': 'MAT303'}], 'bd_snmainfile': [")
            .replace("'refs': {", "'refs': {'ocpos_billsnrelation.material': 'bd_material', "));
        // The material segment takes the record's number, MAT303, not its id, and the sequence
        // continues from seed 3 to 004.
        assertEquals("MAT303-004", result.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("snnumber"));
    }

    @Test
    void relationRefusesABatchOnceTheRowIsFullAndClearsOnlyWhenConfirmed() {
        // Two chosen plus four generated numbers fill all 6 places before the further batch
        // request and the clear.
        String full = "{'closed': 'ocpos_selectedsn', 'data': [91, 92]}, {'closed': 'ocpos_batchcreatesn', 'data': {'snrule': 7, 'size': 4}}, {'op': 'batchgenerate'}, {'op': 'clear'}";
        JSONObject kept = Run.script(relation(full + ", {'confirm': 'clear', 'result': 'Cancel'}"));
        // With 6 rows against the limit of 6 the batch is refused with a tip.
        assertEquals("当前录入序列号数量已等于或超过分录基本数量，无法批量生成序列号。", kept.getJSONArray("notifications").getJSONObject(0).getString("text"));
        // No dialog is opened for the refused batch.
        assertEquals(0, kept.getJSONArray("forms").size());
        // Answering Cancel to the clear prompt keeps all six rows.
        assertEquals(6, kept.getJSONObject("model").getJSONArray("entryentity").size());
        // Answering Yes empties the row list.
        assertEquals(0, Run.script(relation(full + ", {'confirm': 'clear', 'result': 'Yes'}")).getJSONObject("model").getJSONArray("entryentity").size());
    }

    @Test
    void checkFormExportsTheSavedSerialNumbersToAnXlsx() throws IOException {
        // Relation 60 holds two numbers, only the first with a note; the template's field names
        // supply the column headings.
        JSONObject result = Run.script("{'data': {'ocpos_billsnrelation': [{'id': 60, 'entryentity': [{'snnumber': 'SN001', 'note': 'box 1'}, {'snnumber': 'SN002'}]}]},"
            + "'entries': {'ocpos_billsnrelation': {'entryentity': ['snnumber', 'note']}, 'ocpos_checksn': {'entryentity': ['snnumber', 'snmainfile', 'note']}},"
            + "'fields': {'ocpos_serialnumber_tpl': {'number': {'name': 'Serial'}, 'description': {'name': 'Note'}}},"
            + "'form': 'ocpos_checksn', 'plugins': ['" + PKG + "CheckSerialNumberFormPlugin'], 'params': {'billsnrelationid': 60, 'qty': 2},"
            + "'steps': [{'op': 'export'}]}");
        assertEquals("导出成功。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        String file = result.getJSONArray("downloads").getString(0);
        // The file name ends in a four-digit part before .xlsx.
        assertTrue(file.matches(".*引出数据_序列号_\\d{4}\\.xlsx"));
        try (InputStream in = Files.newInputStream(Paths.get(file)); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheet("sheet1");
            // Row 2 holds the heading taken from the template field name.
            assertEquals("Serial", sheet.getRow(2).getCell(0).getStringCellValue());
            // Data starts at row 4.
            assertEquals("SN001", sheet.getRow(4).getCell(0).getStringCellValue());
            assertEquals("box 1", sheet.getRow(4).getCell(1).getStringCellValue());
            assertEquals("SN002", sheet.getRow(5).getCell(0).getStringCellValue());
            // A last row index of 5 means exactly the two data rows follow the four rows before
            // them.
            assertEquals(5, sheet.getLastRowNum());
        }
    }

    private static String importForm(String steps) {
        // With billsnrelationid 0 the confirm saves a relation record for bill 50's entry 501;
        // contextPath is the base of the template download link.
        return "{'data': {'bos_importtemplate': [{'id': 1169687069476423680, 'name': 'SN'}]},"
            + "'entries': {'ocpos_importsn': {'entryentity': ['snnumber', 'note']}, 'ocpos_billsnrelation': {'entryentity': ['snnumber', 'note', 'seq']}},"
            + "'controls': {'btn_import': 'Button'}, 'context': {'contextPath': 'http://localhost/ierp'}, 'form': 'ocpos_importsn', 'plugins': ['" + PKG + "ImportSerialNumberFormPlugin'],"
            + "'params': {'billsnrelationid': 0, 'billid': 50, 'entryid': 501, 'entrykey': 'entryentity', 'qty': 3}, 'steps': [" + steps + "]}";
    }

    @Test
    void importReadsTheXlsxSkipsRepeatsAndSavesTheRelation() throws IOException {
        Path file = dir.resolve("sn.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFSheet sheet = workbook.createSheet("sheet1");
            // Four heading rows, then A1 with a note, A2 without one, a second A1, and a B1 row
            // with three cells.
            String[][] rows = {{"h"}, {"h"}, {"h"}, {"h"}, {"A1", "n1"}, {"A2"}, {"A1", "again"}, {"B1", "x", "three cells"}};
            for (int i = 0; i < rows.length; i++) {
                sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    // Each row gets only as many cells as it has values.
                    sheet.getRow(i).createCell(j).setCellValue(rows[i][j]);
                }
            }
            workbook.write(out);
        }
        // The path's backslashes become slashes so a Windows path puts no escapes into the
        // single-quoted script string.
        JSONObject result = Run.script(importForm("{'op': 'downloadtpl'}, {'upload': 'btn_import', 'files': ['" + file.toString().replace("\\", "/") + "']}, {'op': 'confirm'}"));
        // The repeated A1 sits at row index 6, reported as row 7 counting from 1.
        assertEquals("序列号第7行[A1]有重复。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        // The template link joins the context path, export.do, the import template id and the
        // template form.
        assertTrue(result.getJSONArray("downloads").getString(0).startsWith("http://localhost/ierp/form/export.do?templateid=1169687069476423680&formid=ocpos_serialnumber_tpl"));
        JSONObject saved = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals(501, saved.getIntValue("entryid"));
        // Only A1 with note n1 and A2 are saved, as seq 1 and 2; the repeated A1 and the B1 row
        // are not. Ids are dropped and each row copied into a TreeMap so the string has a fixed
        // key order.
        assertEquals("[{note=n1, seq=1, snnumber=A1}, {note=null, seq=2, snnumber=A2}]", saved.getJSONArray("entryentity").stream()
            .peek(r -> ((JSONObject) r).remove("id")).map(r -> new java.util.TreeMap<>((JSONObject) r)).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals("导入成功。", result.getString("returned"));
        JSONObject empty = Run.script(importForm("{'op': 'confirm'}"));
        // Confirming with nothing imported returns the empty-detail message and leaves the form
        // open.
        assertEquals("导入明细内容为空，请重新导入或取消。", empty.getString("returned"));
        assertFalse(empty.getBooleanValue("closed"));
    }

    @Test
    void selectedFormListsTheOrgsSerialNumbersOfTheStatusAndRangeAndReturnsTheChosen() {
        // Serial files 1 to 6 differ in org, status, billid and number; material 301's masterid is
        // 401, the material the files carry.
        JSONObject result = Run.script("{'data': {'bd_snmainfile': [{'id': 1, 'number': 'SN001', 'invorg': 10, 'material': 401, 'snstatus': 'A', 'billid': 0},"
            + "  {'id': 2, 'number': 'SN002', 'invorg': 10, 'material': 401, 'snstatus': 'A', 'billid': 77}, {'id': 3, 'number': 'SN003', 'invorg': 10, 'material': 401, 'snstatus': 'D'},"
            + "  {'id': 4, 'number': 'SN004', 'invorg': 10, 'material': 401, 'snstatus': 'B'}, {'id': 5, 'number': 'SN005', 'invorg': 11, 'material': 401, 'snstatus': 'A'},"
            + "  {'id': 6, 'number': 'SN009', 'invorg': 10, 'material': 401, 'snstatus': 'A'}],"
            + "'bd_materialinventoryinfo': [{'id': 301, 'masterid': 401}], 'bd_material': [{'id': 401}], 'bos_org': [{'id': 10}, {'id': 11}],"
            + "'bd_snstatus': [{'id': 1, 'number': 'PENDINGIN'}, {'id': 2, 'number': 'ININV'}, {'id': 4, 'number': 'OUTINV'}]},"
            + "'refs': {'ocpos_selectedsn.billlistap': 'bd_snmainfile', 'ocpos_selectedsn.org': 'bos_org', 'ocpos_selectedsn.snstatushead': 'bd_snstatus',"
            + "  'bd_materialinventoryinfo.masterid': 'bd_material'}, 'controls': {'snstatushead': 'AssistantEdit', 'snto': 'TextEdit'},"
            + "'form': 'ocpos_selectedsn', 'plugins': ['" + PKG + "SelectedSerialNumberFormPlugin'], 'params': {'invorg': 10, 'invflu': '1', 'direction': '0', 'material': 301},"
            + "'steps': [{'f7': 'snstatushead'}, {'set': 'snfrom', 'value': ' SN001   SN009'}, {'set': 'snfrom', 'value': 'SN001'},"
            + "  {'set': 'snto', 'value': 'SN004 SN005'}, {'set': 'snto', 'value': 'SN004'}, {'click': 'btn_query'}, {'select': 'billlistap', 'rows': [1, 0]}, {'click': 'btn_confirm'}]}");
        // The status picker offers statuses 1 and 4, not 2.
        assertEquals("[1,4]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        // Only the spaced value in snto draws a tip; the spaced snfrom value before it draws none.
        assertEquals("序列号至不能填入多个以空格分开的值。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        // After the tip, snto holds the single value SN004 set next.
        assertEquals("SN004", result.getJSONObject("model").getString("snto"));
        // The query lists files 1 and 3; file 5 belongs to org 11, and file 6's SN009 lies past
        // snto.
        assertEquals("[1,3]", result.getJSONObject("controls").getJSONObject("billlistap").getString("rows"));
        // Grid rows 1 then 0 were selected, so the ids come back in selection order, 3 then 1.
        assertEquals("[3,1]", result.getString("returned"));
        assertTrue(result.getBooleanValue("closed"));
    }

    /**
     * params is spliced after 'material': 301, so it starts with a comma when not empty.
     */
    private static String query(int rows, String params, String steps) {
        StringBuilder files = new StringBuilder();
        StringBuilder rels = new StringBuilder();
        StringBuilder tracks = new StringBuilder();
        StringBuilder records = new StringBuilder();
        // Raw file i points through ffinalaudittrailid 100 + i to a link row whose ftrackid 200 +
        // i names a track with org 10, warehouse 7 and lot L plus i % 2. For i = 3 that gives
        // trail 103, track 203 and lot L1. File 3 has status D, file 4 prefix XN and file 5
        // material 302; the rest are status B, prefix SN and material 301.
        for (int i = 1; i <= rows; i++) {
            records.append("{'id': ").append(i).append("},");
            files.append(String.format("{'fid': %d, 'fnumber': '%s%03d', 'fsnstatus': '%s', 'fmaterialid': %d, 'ffinalaudittrailid': %d},",
                i, i == 4 ? "XN" : "SN", i, i == 3 ? "D" : "B", i == 5 ? 302 : 301, 100 + i));
            rels.append(String.format("{'fid': %d, 'ftrackid': %d},", 100 + i, 200 + i));
            tracks.append(String.format("{'fid': %d, 'fkeeporgid': 10, 'fwarehouseid': 7, 'finlotnum': 'L%d'},", 200 + i, i % 2));
        }
        // bd_snmainfile holds one bare record per id alongside the raw t_ tables.
        return "{'data': {'t_bd_snmainfile': [" + files + "], 't_bd_snmovetrack_rel': [" + rels + "], 't_bd_snmovetrack': [" + tracks + "], 'bd_snmainfile': [" + records + "]},"
            + "'refs': {'ocpos_snquery.snmainfile': 'bd_snmainfile'}, 'entries': {'ocpos_snquery': {'entryentity': ['snmainfile', 'sn', 'stockorg', 'stock', 'lotnum', 'snstatus']}},"
            + "'controls': {'search': 'Search', 'pageindex': 'IntegerEdit'}, 'form': 'ocpos_snquery', 'plugins': ['" + PKG + "SerialNumberQueryFormPlugin'],"
            + "'params': {'stockorg': 10, 'stock': 7, 'material': 301" + params + "}, 'steps': [" + steps + "]}";
    }

    @Test
    void serialQueryFindsTheInStockSerialNumbersOfTheStockAndReturnsTheChosen() {
        // File 3 is passed as the current file and file 2 as locked; the search text is SN.
        JSONObject result = Run.script(query(5, ", 'snmainfile': '3', 'locksnmainfiles': '2', 'ismul': true",
            "{'search': 'search', 'text': 'SN'}, {'select': 'entryentity', 'rows': [1]}, {'click': 'btn_confirm'}"));
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        // Two rows remain, SN001 and SN003. Of the others, SN002 is the locked file, XN004 lacks
        // the text SN and SN005 is of material 302.
        assertEquals(2, rows.size());
        assertEquals("SN001", rows.getJSONObject(0).getString("sn"));
        JSONObject chosen = result.getJSONArray("returned").getJSONObject(0);
        // Row 1 is SN003, returned with warehouse 7 as erpstockid and lot L1 from 3 % 2.
        assertEquals(3, chosen.getIntValue("snmainfile"));
        assertEquals("SN003", chosen.getString("deliveryserialnumber"));
        assertEquals(7, chosen.getIntValue("erpstockid"));
        assertEquals("L1", chosen.getString("deliverylotnum"));
        // The two rows fit on one page.
        assertEquals("共1页", Run.text(result, "totalpage"));
    }

    @Test
    void serialQueryPagesInSqlAndRefusesPagesOutOfRange() {
        // Steps: change the page size, go to the next page, try page 3, then double-click the
        // first row.
        JSONObject result = Run.script(query(13, ", 'ismul': false", "{'set': 'pagesize', 'value': 'A'}, {'click': 'next'},"
            + "{'set': 'pageindex', 'value': 3}, {'rowClick': 'entryentity', 'row': 0, 'double': true}"));
        JSONObject model = result.getJSONObject("model");
        // After next, the model is on page 2 and totalcount reads 2.
        assertEquals(2, model.getIntValue("totalcount"));
        assertEquals(2, model.getIntValue("pageindex"));
        assertEquals("SN013", model.getJSONArray("entryentity").getJSONObject(model.getJSONArray("entryentity").size() - 1).getString("sn"));
        // The last page holds only SN013.
        assertEquals(1, model.getJSONArray("entryentity").size());
        // Setting pageindex 3 is refused, leaving page 2, and next is disabled on the last page.
        assertFalse(result.getJSONObject("controls").getJSONObject("next").getBooleanValue("enable"));
        // With ismul false the double-click returns SN013 as a single object rather than an array.
        assertEquals("SN013", result.getJSONObject("returned").getString("deliveryserialnumber"));
        JSONObject none = Run.script(query(0, "", "{'click': 'btn_confirm'}"));
        // With no rows and nothing chosen, confirm raises a tip instead of returning.
        assertEquals("请选择要处理的数据。", none.getJSONArray("notifications").getJSONObject(0).getString("text"));
    }
}
