/*
 * Form plugin for a serial-number dialog. On creation it copies goods, material, unit and qty from
 * the caller's custom parameters into the model, and it preloads the entry grid from the saved
 * ocpos_billsnrelation record when a relation id is passed. When the "export" operation finishes,
 * it builds a streaming workbook. The header comes from an export format fetched through the
 * metadata service, and each grid row is mapped onto an ocpos_serialnumber_tpl object. The
 * workbook bytes go to the temp file cache, and the returned URL is downloaded. The path is
 * exportExcel → export → header writing → data rows → writeFile; a null format ends it without a
 * download.
 */
package kd.occ.ocpos.formplugin.inventory.serial;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.CommonUtil;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class CheckSerialNumberFormPlugin extends AbstractFormPlugin {
    private static final String KEY_SHEET = "sheet1";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object goodsId = customParams.get("goods");
        this.getModel().setValue("goods", goodsId);

        Object materialId = customParams.get("material");
        this.getModel().setValue("material", materialId);

        Object unitId = customParams.get("unit");
        this.getModel().setValue("unit", unitId);

        Object qty = customParams.get("qty");
        this.getModel().setValue("qty", qty);

        // A zero result means no saved relation exists yet, so the grid keeps the rows it was
        // created with.
        long relationId = CommonUtil.formatObejctToLong(customParams.get("billsnrelationid"));
        if (relationId != 0) {
            DynamicObject relation = BusinessDataServiceHelper.loadSingle(relationId, "ocpos_billsnrelation");
            DynamicObjectCollection relationEntry = DynamicObjectUtils.getDynamicObjectCollection(relation, "entryentity");
            // An empty saved entry leaves the grid untouched and skips the view refresh as well.
            if (CollectionUtils.isEmpty(relationEntry))
                return;
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
            // Clearing first makes the grid mirror the saved relation exactly instead of appending
            // to rows it already holds.
            entryEntities.clear();
            for (DynamicObject item : relationEntry) {
                DynamicObject entryEntity = entryEntities.addNew();
                entryEntity.set("snnumber", DynamicObjectUtils.get(item, "snnumber"));
                entryEntity.set("snmainfile", DynamicObjectUtils.get(item, "snmainfile"));
                entryEntity.set("note", DynamicObjectUtils.get(item, "note"));
            }
            // Model changes made here reach the client only after this refresh.
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Other operation keys are ignored.
        if (StringUtils.equals(e.getOperateKey(), "export")) {
            exportExcel();
            // This runs whenever exportExcel returns without throwing, including when export
            // produced no URL.
            NotificationUtil.showDefaultSuccessNotification("导出成功。", this.getView());
        }
    }

    private void exportExcel() {
        // A fixed template id is passed with the form id so the metadata service can pick the
        // export layout.
        long templateId = 1169687069476423680L;
        try {
            String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
            String url = export(routeAppId, "ocpos_serialnumber_tpl", templateId);
            if (StringUtils.isNotEmpty(url)) {
                this.getView().download(url);
                this.getView().sendFormAction(this.getView());
            }
        } catch (IOException e) {
            // The IOException is wrapped in a KDBizException, so the failure reaches the user as a
            // business error carrying the original message.
            throw new KDBizException(e.getMessage());
        }
    }

    private String export(String routeAppId, String formId, long templateId) throws IOException {
        // SXSSF keeps a window of at most 50000 rows in memory and flushes older rows to temporary
        // files, which are compressed because of the next call.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet(KEY_SHEET);
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        ExportWriterFormat format = getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, templateId);
        if (format == null) {
            return null;
        }
        // After the header is written, the last row number points at the final header row, so data
        // starts one row below it. For example, a header on rows 0–1 gives 1, and data begins at
        // row 2.
        int currRowIndex = sheet.getLastRowNum();
        int rowIndex = currRowIndex + 1;

        // generate export data
        List<DynamicObject> pageData = this.getModel().getEntryEntity("entryentity");
        // Only snnumber and note are exported, renamed to the template fields number and
        // description.
        List<DynamicObject> exportData = new ArrayList<>(pageData.size());
        for (DynamicObject rowData : pageData) {
            DynamicObject exportRow = BusinessDataServiceHelper.newDynamicObject("ocpos_serialnumber_tpl");
            exportRow.set("number", DynamicObjectUtils.get(rowData, "snnumber"));
            exportRow.set("description", DynamicObjectUtils.get(rowData, "note"));
            exportData.add(exportRow);
        }

        // The rows are serialized to JSON and parsed back because ExportWriter.writeData takes
        // JSONObject rows, not DynamicObjects.
        String json = SerializationUtils.toJsonString(exportData);
        JSONArray billArr = JSONArray.parseArray(json);
        String fileName = exportFileName();
        for (int i = 0; i < billArr.size(); i++) {
            JSONObject bill = billArr.getJSONObject(i);
            // writeData returns the number of rows the record occupied. Offsets above 1 advance by
            // that amount, and anything else advances by one. For example, from row 5 an offset of
            // 3 gives 8, while 0 or 1 gives 6.
            int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, true);
            if (offset > 1)
                rowIndex += offset;
            else
                rowIndex++;
        }

        // write to stream
        return writeFile(wb, fileName);
    }

    /**
     * Asks MetadataService.getExportWriter for the export layout of the form and template. The
     * answer may be a JSON array, whose first element is used, or a single object.
     */
    private ExportWriterFormat getExportWriterFormatAndWriteHead(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles,
                                                                 String routeAppId, Object formId, Object template) {
        ExportWriterFormat format = null;
        String exportJson = CommonUtil.formatStringToEmpty(DispatchServiceHelper.invokeBOSServiceByAppId(
                routeAppId, "MetadataService",
                "getExportWriter", new Object[]{formId, template, "", null}));
        // An empty array leaves the format null, and export then stops before any data row.
        if (StringUtils.isNotBlank(exportJson) && exportJson.startsWith("[")) {
            List<ExportWriterFormat> formats = JSONArray.parseArray(exportJson, ExportWriterFormat.class);
            if (formats != null && formats.size() > 0) {
                format = formats.get(0);
            }
        } else {
            // A blank or non-array response is parsed as one format object.
            format = JSONObject.parseObject(exportJson, ExportWriterFormat.class);
        }
        // write header
        ExportWriter.writeHeader(wb, sheet, styles, Collections.singletonList(format));

        return format;
    }

    /**
     * The whole workbook is serialized into memory and wrapped as an input stream for the temp
     * file cache, which returns a download URL.
     */
    private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String url = "";
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // save to cache
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }

            if (inStream != null) {
                inStream.close();
            }
        }

        return url;
    }

    private String exportFileName() {
        Date date = TimeServiceHelper.today();
        // The pattern gives a two-digit month followed by a two-digit day, so the file name
        // carries no year.
        String dateFormat = new SimpleDateFormat("MMdd").format(date);
        return "引出数据_序列号" + "_" + dateFormat + ".xlsx";
    }
}
