/*
 * Fills the "entryentity" grid from an uploaded Excel file and, on confirmation, returns the grid
 * rows to the parent view as JSON objects. An upload goes to afterUpload, which passes the first
 * file URL to loadFile. loadFile skips the first four sheet rows, drops rows with no payment type,
 * and keeps only the first row for each payment type + date + store key. It also rejects the whole
 * file if any kept row has fewer than 6 or more than 10 cells, then batch-creates the grid rows.
 * The "btnok" click runs handleConfirmEvent, which looks up each row's payment type, store and
 * currency by number. "downloadtpl" builds an export URL for the import template and downloads it.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

public class ImportReceiptEntryPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Bounds on the number of entries in a parsed row map; loadFile rejects the whole import if
     * any kept row falls outside 6..10.
     */
    private static final int ENTRYFIELDSNUM_MAX = 10;
    private static final int ENTRYFIELDSNUM_MIN = 6;

    @Override
    public void registerListener(EventObject e) {
        // Both buttons are handled in click by control key; the upload button reports to
        // afterUpload through this class's UploadListener implementation.
        this.addClickListeners("downloadtpl");//下载模板
        this.addClickListeners("btnok");//确认导入
        Button uploaddata = this.getControl("uploaddata");
        uploaddata.addUploadListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        // Keys other than the two registered buttons fall through with no action.
        switch (key) {
            case "downloadtpl":
                this.downExcelTpl();
                break;
            case "btnok":
                this.handleConfirmEvent();
                break;
            default:
                break;
        }
    }

    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first URL is loaded; any further uploaded files in the same event are ignored.
        if (urls != null && urls.length > 0) {
            //假设一次只上传一个文件
            String fileUrl = urls[0].toString();
            this.loadFile(fileUrl);
        }
    }

    /**
     * 确定导入条目逻辑
     */
    private void handleConfirmEvent() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject dynamicObjectReceipt = new DynamicObject(MetadataServiceHelper.getDataEntityType("ocpos_receipt"));
        List<JSONObject> importList = new ArrayList<>();
        int index = 0;
        try {

            // Each grid row is resolved in order; the number stored in a row's id column is looked
            // up against the "number" field of its base data type.
            for (DynamicObject importInfo : entryEntity) {
                // The counter is raised before any work, so it holds the 1-based position of the
                // row being processed; if the third row throws, the message reports row 3.
                index++;
                String payTypeNum = importInfo.getString("paytypeid");
                String storeNum = importInfo.getString("storeid");
                String currencyNum = importInfo.getString("currencyid");
                QFilter qFilter = new QFilter("number", "=", payTypeNum);
                DynamicObject payType = BusinessDataServiceHelper.loadSingle("ocdbd_paywaytype", "id", qFilter.toArray());
                long payTypeId = DynamicObjectUtil.getLong(payType,"id");
                qFilter = new QFilter("number", "=", storeNum);
                DynamicObject store = BusinessDataServiceHelper.loadSingle("ocdbd_channel", "id", qFilter.toArray());
                long storeId = DynamicObjectUtil.getLong(store,"id");
                qFilter = new QFilter("number", "=", currencyNum);
                DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "id", qFilter.toArray());
                long currencyId = DynamicObjectUtil.getLong(currency,"id");
                Date receiptDate = importInfo.getDate("receiptdate");
                BigDecimal receiptAmount = importInfo.getBigDecimal("receiptamount");
                BigDecimal serviceAmount = importInfo.getBigDecimal("serviceamount");
                String receiptComment = importInfo.getString("receiptcomment");
                // Each object carries both the loaded base data object (loaded with only its "id"
                // field) and the extracted id, plus the raw date, amounts and comment.
                JSONObject temp = new JSONObject();
                temp.put("paytype", payType);
                temp.put("store", store);
                temp.put("currency", currency);
                temp.put("paytypeid", payTypeId);
                temp.put("storeid", storeId);
                temp.put("currencyid", currencyId);
                temp.put("receiptdate", receiptDate);
                temp.put("receiptamount", receiptAmount);
                temp.put("serviceamount", serviceAmount);
                temp.put("receiptcomment", receiptComment);
                importList.add(temp);
            }
        } catch (Exception e) {
            // Any failure inside the loop, from lookup or field access, is reported as a format
            // mismatch at the current row, and nothing is returned to the parent.
            throw new KDBizException(ResManager.loadKDString("第"+index+"行导入数据格式与模版不符合，请重新确认导入数据格式。", "ImportReceiptEntryPlugin", "occ-ocpos-formplugin", new Object[0]));
        }
        //将导入数据返回给父页面
        this.getView().returnDataToParent(importList);
        this.getView().close();
    }

    /**
     * 导入Excel
     * @param fileUrl
     */
    private void loadFile(String fileUrl) {
        ExcelReader reader = new ExcelReader();
        FileService service = FileServiceFactory.getAttachmentFileService();
        List<Map<Integer, String>> realData = new ArrayList();
        Set<String> setSn = new HashSet<>();
        Map<Integer, String> repeat = new HashMap<>(0);
        try {
            reader.read(service.getInputStream(fileUrl), new SheetHandler() {
                @Override
                public void handleRow(ParsedRow parsedRow) {
                    // The reader's row numbers start at 0, so adding one gives 1-based numbers;
                    // sheet rows 1 to 4 are never read as data.
                    int rowNum = parsedRow.getRowNum() + 1;
                    if (rowNum != 1 && rowNum != 2 && rowNum != 3 && rowNum != 4) {
                        Map<Integer, String> mapData = parsedRow.getData();
                        String payType = mapData.get(0);
                        String date = mapData.get(2);
                        String storeNumber = mapData.get(3);
                        // Rows with an empty payment type are dropped silently and do not take
                        // part in the duplicate check.
                        if (payType == null || payType.isEmpty()) {
                            return;
                        }
                        // The duplicate key joins columns 0, 2 and 3 with no separator; for
                        // example "A", "D" and "S" give "ADS". A missing cell joins as "null".
                        String repeatString = payType+date+storeNumber;
                        if(setSn.contains(repeatString)) {
                            // The first row with a key is kept; later rows with the same key are
                            // recorded by row number and left out of the import.
                            repeat.put(rowNum, repeatString);
                            return;
                        } else {
                            setSn.add(repeatString);
                        }
                        realData.add(mapData);
                    }
                }
            });
        } catch (Exception e) {
            // Any read or stream failure aborts before the grid is touched, with the underlying
            // message shown.
            throw new KDBizException(e.getMessage());
        }
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // Rows are created between beginInit and endInit, and the grid is refreshed with
        // updateView afterwards.
        this.getModel().beginInit();
        // Field order here fixes the column mapping: sheet column 0 goes to paytypeid, 1 to
        // paytype, 2 to receiptdate, 3 to storeid, and so on up to column 9 for receiptcomment.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("paytypeid", new Object[0]);
        vs.addField("paytype", new Object[0]);
        vs.addField("receiptdate", new Object[0]);
        vs.addField("storeid", new Object[0]);
        vs.addField("store", new Object[0]);
        vs.addField("currencyid", new Object[0]);
        vs.addField("currency", new Object[0]);
        vs.addField("receiptamount", new Object[0]);
        vs.addField("serviceamount", new Object[0]);
        vs.addField("receiptcomment", new Object[0]);
        for(Map<Integer, String> realDataMap : realData) {
            // The check runs before any row is created, because the batch insert happens after the
            // loop; one bad row therefore leaves the grid unchanged.
            if (realDataMap.size() > ENTRYFIELDSNUM_MAX || realDataMap.size() < ENTRYFIELDSNUM_MIN) {
                throw new KDBizException(ResManager.loadKDString("导入数据格式与模版不符合，请重新确认导入数据格式。", "ImportReceiptEntryPlugin", "occ-ocpos-formplugin", new Object[0]));
            }
            // Columns absent from the map are passed as null, so a six-cell row leaves the last
            // fields empty.
            vs.addRow(new Object[]{realDataMap.get(0), realDataMap.get(1), realDataMap.get(2),
                    realDataMap.get(3), realDataMap.get(4), realDataMap.get(5), realDataMap.get(6),
                    realDataMap.get(7), realDataMap.get(8), realDataMap.get(9)});

            // Warns that rows sharing store, date and payment type were dropped; only their first
            // occurrence is imported.
            if(!repeat.isEmpty()) {
                //如果有重复的
                NotificationUtil.showDefaultTipNotify("引入有重复数据。相同门店相同日期相同收款方式类型只允许维护一条数据", this.getView());
            }
        }
        // The batch entry-row method is available only on the concrete model class, hence the
        // cast.
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel)model;
        abstractFormDataModel.batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    /*
     *下载模板
     */
    private void downExcelTpl() {
        // Builds an export URL for the import template and starts a browser download.
        String billFormId = "ocpos_modelreceipt";
        String extendData = null;
        Object templateId = "1168860800731873280";
        LocalDate now = LocalDate.now();
        String ctxPath = RequestContext.get().getClientFullContextPath();
        String url;
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");
        // The file name becomes "预置_<template name>_MMdd.xlsx"; on 5 April the suffix is
        // "_0405.xlsx". The whole name is URL-encoded as UTF-8.
        String fileName = "预置_" + templateData.get("name");
        try {
            url = ctxPath
                    + (ctxPath.endsWith("/") ? "" : "/")
                    + "form/export.do?templateid="
                    + templateId
                    + "&formid=" + billFormId + "&plugin=&filename="
                    + URLEncoder.encode(fileName + "_" + String.format("%02d",now.getMonthValue())+String.format("%02d", now.getDayOfMonth())+".xlsx", StandardCharsets.UTF_8.name()) + "&extenddata=" + extendData
                    + "&routeappid=" + this.getView().getFormShowParameter().getServiceAppId() + "&a=t";
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
        this.getView().download(url);

        this.getView().sendFormAction(this.getView());
    }
}
