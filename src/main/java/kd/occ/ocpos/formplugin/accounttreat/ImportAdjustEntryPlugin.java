/*
 * Runs the import dialog for adjustment rows. The user downloads an Excel template, uploads the
 * filled file, and afterUpload turns its data rows into text rows of entryentity. On OK, each
 * row's numbers for pay types, store and currency are looked up as base data, and the rows go back
 * to the parent form as JSONObjects; the form then closes. The grid must be filled by an upload
 * before OK, or an empty list is returned.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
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
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 功能描述：导入调整明细行
 */

public class ImportAdjustEntryPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * The two bounds are inclusive: a row holding 7 to 11 cells is accepted, while a row of 6 or
     * 12 is rejected.
     */
    private static final int ENTRYFIELDSNUM_MAX = 11;//Excel模板分录字段数最大值，包括序号
    private static final int ENTRYFIELDSNUM_MIN = 7;

    @Override
    public void registerListener(EventObject e) {
        // Both buttons go to click, which dispatches on the control key.
        this.addClickListeners("downloadtpl");
        this.addClickListeners("btnok");
        Button uploaddata = (Button) this.getControl("uploaddata");
        // The upload control reports through afterUpload on this class.
        uploaddata.addUploadListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key) {

            //下载模板
            case "downloadtpl":
                downExcelTpl();
                break;
            case "btnok":
                handleBtnokEvent();
                break;
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded file is read; other files in the same upload are ignored.
        if (urls != null && urls.length > 0) {
            String fileUrl = urls[0].toString();

            loadXLSXFile(fileUrl);
        }
    }

    private void handleBtnokEvent() {
        // The grid holds the raw text from Excel, and each row is converted below.
        DynamicObjectCollection import_entryentity = this.getModel().getEntryEntity("entryentity");
        DynamicObject adjustBill = new DynamicObject(MetadataServiceHelper.getDataEntityType("ocpos_adjustment"));

        List<JSONObject> importList = new ArrayList<>();

        //异常行错误提示
        int index = 0;

        // index counts rows from 1, so an error names the row that failed; for example, a failure
        // on the third row reports row 3.
        try {
            for (DynamicObject importInfo : import_entryentity) {
                index++;
                String outpaytypeNum = importInfo.getString("outpaytypeid");
                String inpaytypeNum = importInfo.getString("inpaytypeid");
                String storeNum = importInfo.getString("storeid");
                String currencyNum = importInfo.getString("currencyid");
                //查找调整前收款方式
                QFilter qFilter = new QFilter("number", "=", outpaytypeNum);
                // Each reference is resolved by its number, loading only the id from the matching
                // base data type.
                DynamicObject outpaytype = BusinessDataServiceHelper.loadSingle("ocdbd_paywaytype", "id", qFilter.toArray());
                Long outpaytypeId = DynamicObjectUtil.getLong(outpaytype, "id");

                qFilter = new QFilter("number", "=", inpaytypeNum);
                DynamicObject inpaytype = BusinessDataServiceHelper.loadSingle("ocdbd_paywaytype", "id", qFilter.toArray());
                Long inpaytypeId = DynamicObjectUtil.getLong(inpaytype, "id");

                qFilter = new QFilter("number", "=", storeNum);
                DynamicObject store = BusinessDataServiceHelper.loadSingle("ocdbd_channel", "id", qFilter.toArray());
                Long storeId = DynamicObjectUtil.getLong(store, "id");

                qFilter = new QFilter("number", "=", currencyNum);
                DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "id", qFilter.toArray());
                Long currencyId = DynamicObjectUtil.getLong(currency, "id");

                // Date, amount and comment are read as typed values from the grid.
                Date adjustDate = importInfo.getDate("adjustdate");
                BigDecimal outAmount = importInfo.getBigDecimal("outamount");
                String adjustComment = importInfo.getString("adjustcomment");

                // Both the loaded object and its id are put in, and the parent's closedCallBack
                // reads the object keys.
                JSONObject temp = new JSONObject();
                temp.put("outpaytype", outpaytype);
                temp.put("outpaytypeid", outpaytypeId);
                temp.put("inpaytype", inpaytype);
                temp.put("inpaytypeid", inpaytypeId);
                temp.put("store", store);
                temp.put("storeid", storeId);
                temp.put("currency", currency);
                temp.put("currencyid", currencyId);
                temp.put("adjustdate", adjustDate);
                temp.put("outamount", outAmount);
                temp.put("adjustcomment", adjustComment);
                importList.add(temp);

            }
        }catch (Exception e){
            // Any exception in the loop is reported as a format error for the current row, and
            // processing stops before anything is returned.
            throw new KDBizException(
                    ResManager.loadKDString("第"+index+"行导入数据格式与模版不符合，请重新确认导入数据格式。", "ImportReceiptEntryPlugin", "occ-ocpos-formplugin"));
        }

        // The list arrives in the parent's closedCallBack, and closing the dialog ends the import.
        this.getView().returnDataToParent(importList);
        this.getView().close();
    }

    private void loadXLSXFile(String fileUrl) {
        ExcelReader reader = new ExcelReader();
        FileService service = FileServiceFactory.getAttachmentFileService();
        List<Map<Integer, String>> realData = new ArrayList<>();

        Set<String> setSn = new HashSet<>();

        try {
            // The sheet is streamed row by row from the attachment file service; the handler keeps
            // only the data rows in realData.
            reader.read(service.getInputStream(fileUrl), new SheetHandler() {
                //是否为旧模板导入，旧模板不跳过第四行
                private boolean isOldModel = false;

                @Override
                public void handleRow(ParsedRow parsedRow) {
                    // getRowNum is zero-based, so one is added to get the sheet row number.
                    int rowNum = parsedRow.getRowNum() + 1;//行号


                    // Rows 1 to 3 always hold template headers; row 4 is also skipped while
                    // isOldModel is false, which is its starting value.
                    if (rowNum == 1 || rowNum == 2 || rowNum == 3) {
                        //skip
                        return;
                    } else if (rowNum == 4) {
                        if (!isOldModel) {
                            return;
                        }
                    }
                    Map<Integer, String> mapData = parsedRow.getData();//行数据
                    String value = mapData.get(0);
                    // A row whose column 0 is empty is dropped, so blank trailing rows add
                    // nothing.
                    if (value == null || value.isEmpty())//去掉序号为空的行
                    {
                        return;
                    }
                    setSn.add(value);

                    // Each kept row is a map of column index to cell text.
                    realData.add(mapData);
                }
            });

        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The rows are added between beginInit and endInit, so the model fills them in init mode
        // instead of handling each cell as a user edit.
        this.getModel().beginInit();
        // The field order here sets the order of the values in each addRow array.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("storeid");
        vs.addField("store");
        vs.addField("adjustdate");
        vs.addField("outpaytypeid");
        vs.addField("outpaytype");
        vs.addField("inpaytypeid");
        vs.addField("inpaytype");
        vs.addField("currencyid");
        vs.addField("currency");
        vs.addField("outamount");
        vs.addField("adjustcomment");

        for (int i = 0; i < (realData.size()); i++) {
            Map<Integer, String> realDataMap = realData.get(i);
            // The size check counts the entries in the row map, and any row out of range stops the
            // whole import.
            if (realDataMap.size() > ENTRYFIELDSNUM_MAX || realDataMap.size() < ENTRYFIELDSNUM_MIN) {
                throw new KDBizException(
                        ResManager.loadKDString("导入数据格式与模版不符合，请重新确认导入数据格式。", "ImportReceiptEntryPlugin", "occ-ocpos-formplugin"));
            }

            // Excel columns map out of order: 0 to storeid, 1 to store, 2 to adjustdate, 5 and 6
            // to outpaytypeid and outpaytype, 3 and 4 to inpaytypeid and inpaytype, 7 and 8 to
            // currency, 9 to outamount and 10 to adjustcomment.
            vs.addRow(
                    new Object[]{
                            realData.get(i).get(0),
                            realData.get(i).get(1),
                            realData.get(i).get(2),
                            realData.get(i).get(5),
                            realData.get(i).get(6),
                            realData.get(i).get(3),
                            realData.get(i).get(4),
                            realData.get(i).get(7),
                            realData.get(i).get(8),
                            realData.get(i).get(9),
                            realData.get(i).get(10)
                    });
        }

        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.getModel();
        // All parsed rows are added to entryentity in one batch.
        abstractFormDataModel.batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        // The grid is refreshed after endInit so the new rows appear.
        this.getView().updateView("entryentity");
    }


    private void downExcelTpl() {
        String billFormId = "ocpos_modeladjust";
        String extendData = null;//扩展数据
        Object templateId = "1168860564173127680";
        LocalDate now = LocalDate.now();
        String url;
        // The export URL is built on the client context path; a slash is added only when the path
        // does not already end with one.
        String ctxPath = RequestContext.get().getClientFullContextPath();
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");
        // The file name starts with the loaded template's name after the fixed prefix.
        String fileName = "预置_" + templateData.get("name");

        try {
            // A month-and-day suffix is appended and the name is URL-encoded as UTF-8; on the
            // fifth of March, for example, it ends in "_0305.xlsx".
            url = ctxPath + (ctxPath.endsWith("/") ? "" : "/") + "form/export.do?" + "templateid=" + templateId + "&formid=" + billFormId + "&plugin=" + "" + "&filename=" + URLEncoder.encode(fileName + "_" + String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth()) + ".xlsx", StandardCharsets.UTF_8.name()) + "&extenddata=" + extendData + "&routeappid=" + this.getView().getFormShowParameter().getServiceAppId() + "&a=t";
        } catch (UnsupportedEncodingException e1) {
            throw new KDBizException(e1.getMessage());
        }

        // The browser is sent to the export URL, which gives the template file.
        this.getView().download(url);
        this.getView().sendFormAction(this.getView());


    }
}
