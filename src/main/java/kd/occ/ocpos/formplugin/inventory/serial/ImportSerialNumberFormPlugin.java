/*
 * Dialog plugin that imports serial numbers. An upload reads the first uploaded Excel file, skips
 * four header rows, takes column 0 as the serial and column 1 as the note, drops repeated serials,
 * appends the rest to the entry grid and lists the repeats in a notification. The "downloadtpl"
 * operation builds an export.do link for the import template and downloads it. "confirm" writes
 * the grid rows into an ocpos_billsnrelation record and saves it. That record is new when the
 * custom parameters carry no billsnrelationid, and the loaded one otherwise. It then returns a
 * message to the parent and closes.
 */
package kd.occ.ocpos.formplugin.inventory.serial;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 导入序列号Plugin
 */
public class ImportSerialNumberFormPlugin extends AbstractFormPlugin implements UploadListener {
    /**
     * This must match the key of the upload button on the form, or registerListener gets no
     * control to attach to.
     */
    private static final String BTN_IMPORT = "btn_import";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnImport = this.getView().getControl(BTN_IMPORT);
        // Registering here is what routes upload events to afterUpload.
        btnImport.addUploadListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // Operations other than these two pass through with no extra action.
        switch (opKey) {
            case "downloadtpl":
                // 下载模板
                downloadExcelTpl();
                break;
            case "confirm":
                // 确认
                returnData();
                break;
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls != null && urls.length > 0) {
            // Only the first uploaded file is imported; any further URLs are ignored.
            String fileUrl = urls[0].toString();
            importData(fileUrl);
        }
    }

    /**
     * 导入序列号Excel数据
     *
     * @param fileUrl
     */
    private void importData(String fileUrl) {
        ExcelReader reader = new ExcelReader();

        FileService service = FileServiceFactory.getAttachmentFileService();
        List<Map<Integer, String>> realData = new ArrayList<>();
        // Duplicates are judged only within the uploaded file, so a serial already in the grid is
        // not compared.
        Set<String> serialNumbers = new HashSet<>(10);
        // Keys are 1-based sheet row numbers. Because this is a HashMap, the notification does not
        // have to list rows in sheet order.
        Map<Integer, String> repeat = new HashMap<>(10);
        try {
            //调用reader来读取excel内容，并通过handler来进行处理
            reader.read(service.getInputStream(fileUrl), new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow parsedRow) {
                    int rowNum = parsedRow.getRowNum() + 1; // rowNum是从零开始，加1为当前行数
                    if (rowNum == 1 || rowNum == 2 || rowNum == 3 || rowNum == 4) {
                        // 前4行为表头
                        return;
                    }
                    Map<Integer, String> data = parsedRow.getData();
                    // Rows whose data map has no entries or more than two are skipped whole, so a
                    // row with an extra filled column is not imported.
                    if (data.size() != 2 && data.size() != 1)
                        return;
                    // A row holding only column 1 yields null here and is skipped.
                    String value = data.get(0);
                    if (value == null || value.isEmpty()) {
                        return;
                    }

                    // The first occurrence is kept and later ones are only reported. For example,
                    // if the same serial is on rows 5 and 9, row 9 is reported.
                    if (serialNumbers.contains(value)) {
                        repeat.put(rowNum, value);
                        return;
                    }
                    serialNumbers.add(value);
                    realData.add(data);
                }
            });
        } catch (Exception e) {
            // Any read or parse failure aborts the import before the grid is touched, since the
            // grid is filled only after reading ends.
            throw new KDBizException(e.getMessage());
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
        // New rows are appended, so rows from earlier uploads stay in the grid.
        if (entryEntities != null) {
            // 逐行读取数据
            for (Map<Integer, String> realDatum : realData) {
                DynamicObject entryEntity = entryEntities.addNew();
                entryEntity.set("snnumber", realDatum.get(0));
                // A one-column row stores a null note.
                entryEntity.set("note", realDatum.get(1));
            }
        }
        this.getView().updateView("entryentity");

        if (!CollectionUtils.isEmpty(repeat)) {
            List<String> repeatData = new ArrayList<>(4);
            for (Map.Entry<Integer, String> map : repeat.entrySet()) {
                // Each repeat becomes text such as "序列号第9行[value]", built from the row number and
                // serial.
                repeatData.add(String.format("序列号第%s行[%s]", map.getKey(), map.getValue()));
            }
            if (!CollectionUtils.isEmpty(repeatData)) {
                // Entries are joined with a full-width comma, and one tip lists every repeat.
                String tip = StringUtils.join(repeatData.toArray(), '，') + "有重复。";
                NotificationUtil.showDefaultTipNotify(tip, this.getView());
            }
        }
    }

    /**
     * 下载EXCEL模板
     */
    private void downloadExcelTpl() {
        // 打开下载链接
        String url = getUrl();
        this.getView().download(url);
        this.getView().sendFormAction(this.getView());
    }

    /**
     * 传递数据到父本页面
     */
    private void returnData() {
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            // On this path the dialog stays open and nothing is saved.
            this.getView().returnDataToParent("导入明细内容为空，请重新导入或取消。");
            return;
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        long relationId = CommonUtil.formatObejctToLong(customParams.get("billsnrelationid"));
        // Zero means the caller has no saved relation, so one is created from the bill context in
        // the custom parameters.
        if (relationId == 0) {
            // create new relation
            createRelation(customParams, entryEntities);
        } else {
            // update relation
            updateRelation(relationId, entryEntities);
        }

        // The parent receives this message only after the save call returns.
        this.getView().returnDataToParent("导入成功。");
        this.getView().close();
    }

    /**
     * Copies the bill context (bill type, bill, entry, material, unit, qty) from the custom
     * parameters into a new relation, then adds the grid rows and saves it.
     */
    private void createRelation(Map<String, Object> customParams, DynamicObjectCollection entryEntities) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("ocpos_billsnrelation");
        relation.set("billtype", customParams.get("billtype"));
        relation.set("billtypeid", customParams.get("billtypeid"));
        relation.set("unit", customParams.get("unit"));
        relation.set("material", customParams.get("material"));
        relation.set("billid", customParams.get("billid"));
        relation.set("qty", customParams.get("qty"));
        relation.set("entryid", customParams.get("entryid"));
        relation.set("entrykey", customParams.get("entrykey"));
        updateRelationEntry(entryEntities, relation);

        SaveServiceHelper.save(new DynamicObject[]{relation});
    }

    /**
     * Loads the relation by id, adds the grid rows after its existing entries and saves it.
     */
    private void updateRelation(long relationId, DynamicObjectCollection entryEntities) {
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(relationId, "ocpos_billsnrelation");
        updateRelationEntry(entryEntities, relation);

        SaveServiceHelper.save(new DynamicObject[]{relation});
    }

    /**
     * A relation without an entry collection gets no rows, but both callers still save it.
     */
    private void updateRelationEntry(DynamicObjectCollection entryEntities, DynamicObject relation) {
        DynamicObjectCollection relationEntry = DynamicObjectUtils.getDynamicObjectCollection(relation, "entryentity");
        if (relationEntry != null) {
            // seq starts at 1 and follows grid order for the rows added in this call.
            int i = 1;
            for (DynamicObject entryEntity : entryEntities) {
                DynamicObject relationRow = relationEntry.addNew();
                relationRow.set("snnumber", DynamicObjectUtils.get(entryEntity, "snnumber"));
                relationRow.set("note", DynamicObjectUtils.get(entryEntity, "note"));
                relationRow.set("seq", i);
                i++;
            }
        }
    }

    // 获取文件下载链接
    private String getUrl() {
        Date date = TimeServiceHelper.today();
        String dateFormat = new SimpleDateFormat("MMdd").format(date);
        long templateId = 1169687069476423680L;
        DynamicObject templateData = null;
        String ctxPath = RequestContext.get().getClientFullContextPath();
        // The template record is loaded only for its name, which becomes part of the download file
        // name.
        templateData = BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");
        String fileName = "预置_" + templateData.get("name");
        String tmpfilename = null;
        try {
            // 文件名做URL编码，避免中文乱码
            tmpfilename = URLEncoder.encode(fileName + "_" + dateFormat + ".xlsx", StandardCharsets.UTF_8.name());

        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
        // The export link is built on the client context path; a missing trailing slash is added
        // before "form/export.do". The extenddata parameter receives the literal text "null",
        // because StringBuilder appends a null reference that way.
        return new StringBuilder().append(ctxPath)
                .append(ctxPath.endsWith("/") ? "" : "/").append("form/export.do?templateid=").append(templateId)
                .append("&formid=").append("ocpos_serialnumber_tpl")
                .append("&plugin=").append("")
                .append("&filename=").append(tmpfilename).append("&extenddata=")
                .append((Object) null).append("&routeappid=")
                .append(getView().getFormShowParameter().getServiceAppId())
                .append("&a=t").toString();
    }
}
