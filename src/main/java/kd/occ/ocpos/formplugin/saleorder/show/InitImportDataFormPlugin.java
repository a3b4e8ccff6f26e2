/*
 * Runs a dialog that imports initial sale order data from an Excel file. The user downloads a
 * template, uploads a filled-in copy, and confirms to pass the file to the platform importing
 * form. upload checks the workbook's first row against the target entity and counts the non-empty
 * data rows, then either clears the dialog through reset or stores the file name and path through
 * update. beforeDoOperation blocks confirm until a path is stored, and afterDoOperation routes the
 * downloadtpl, confirm and reset keys. The basebilltype custom parameter selects the title, the
 * template form id and the template id.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.operate.Operations;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.util.CommonUtil;

public class InitImportDataFormPlugin extends AbstractFormPlugin implements UploadListener {
    private static final Log LOG = LogFactory.getLog(InitImportDataFormPlugin.class, "ocpos");
    /**
     * Label-to-key separator in a template's header cell; the check in upload writes the same
     * literal inline.
     */
    private static final String CHAR_WELL = " # ";
    /**
     * Assigned in afterCreateNewData from the basebilltype parameter. The name, form id and
     * template id getters read the same parameter through getBillTypeId.
     */
    private long billTypeId;

    /**
     * Reads the custom parameter on every call instead of using the field, so the name, form id
     * and template id always follow the parameters the dialog was opened with.
     */
    private long getBillTypeId() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return CommonUtil.formatObejctToLong(customParams.get("basebilltype"));
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The upload button is an Image control; registering this plugin sends its upload events
        // to upload(UploadEvent).
        Image label = (Image) this.getView().getControl("btn_upload");
        label.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        billTypeId = CommonUtil.formatObejctToLong(customParams.get("basebilltype"));
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears the dialog when it is bound, so it opens with confirm disabled, upload enabled,
        // the file panel hidden and name and path empty.
        this.reset(this.getView());
        String billFormName = this.getBillFormName();
        Label title = (Label) this.getView().getControl("title");
        title.setText(billFormName);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate op = (FormOperate) e.getSource();
        if (StringUtils.equals(op.getOperateKey(), "confirm")) {
            // The path field is filled only by update after a file passes validation; a blank path
            // cancels confirm, so afterDoOperation never reaches importData.
            String url = CommonUtil.formatStringToEmpty(this.getModel().getValue("path"));
            if (StringUtils.isBlank(url)) {
                this.getView().showErrorNotification("请上传数据文件后再操作。");
                e.setCancel(true);
            }
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // 自定义按钮的动作
        switch (opKey) {
            case "downloadtpl":
                this.downloadExcelTpl();
                break;
            case "confirm":
                this.importData();
                break;
            // The reset key clears the chosen file so another one can be uploaded.
            case "reset":
                this.reset(this.getView());
            default:
        }

    }

    public void upload(UploadEvent e) {
        Object[] urls = e.getUrls();
        if (urls != null && urls.length > 0) {
            // Only the first uploaded URL is used; an empty or null URL array leaves the dialog
            // unchanged.
            String url = CommonUtil.formatStringToEmpty(urls[0]);
            FileService service = FileServiceFactory.getAttachmentFileService();
            IFormView view = this.getView();

            try {
                InputStream inputStream = service.getInputStream(url);
                Throwable primaryError = null;

                try {
                    List<Integer> dataIndexes = new ArrayList();
                    ExcelReader reader = new ExcelReader();
                    reader.read(inputStream, new SheetHandler() {
                        public void handleRow(ParsedRow row) {
                            // The header in row 0 must hold "label # key" in its first cell, or in
                            // the second cell when the first is empty. For a query entity the key
                            // is compared with the main entity's name, otherwise with BillFormId,
                            // ignoring case. For example, "Sale order # ocpos_saleorder" splits
                            // into two parts, and "ocpos_saleorder" must equal the expected key.
                            if (row.getRowNum() == 0) { // 校验模板合法性（即获取到的实体编码要与表单标识一致）
                                String billFormId = (String) view.getFormShowParameter().getCustomParam("BillFormId");
                                MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
                                if (entityType instanceof QueryEntityType) {
                                    QueryEntityType queryEntityType = (QueryEntityType) entityType;
                                    String entityName = row.get(0);
                                    if (StringUtils.isEmpty(entityName)) {
                                        entityName = row.get(1);
                                    }
                                    // Fewer than two parts means the separator is missing.
                                    // Throwing KDBizException stops the read, and the outer catch
                                    // shows its message.
                                    if (entityName.split(" # ").length < 2 || !entityName.split(" # ")[1].equalsIgnoreCase(queryEntityType.getMainEntityType().getName())) {
                                        reset(view);
                                        throw new KDBizException("数据模板格式错误，请上传正确格式的数据模板。");
                                    }
                                } else {
                                    String entityName = row.get(0);
                                    if (StringUtils.isEmpty(entityName)) {
                                        entityName = row.get(1);
                                    }
                                    if (entityName.split(" # ").length < 2 || !entityName.split(" # ")[1].equalsIgnoreCase(billFormId)) {
                                        reset(view);
                                        throw new KDBizException("数据模板格式错误，请上传正确格式的数据模板。");
                                    }
                                }
                            } else if (row.getRowNum() > 1 && !row.isEmpty()) {
                                dataIndexes.add(row.getRowNum());
                            }
                        }
                    });
                    int validRowCount = dataIndexes.size();
                    // The size is checked before any indexes are dropped. Fewer than two collected
                    // rows reset the dialog, show a message, and return before update, so the file
                    // is not recorded.
                    if (validRowCount > 1) {
                        // Walks backwards and drops each index that directly follows the one
                        // before it, leaving the first index of each run of consecutive rows.
                        // Example: [2,3,4,7] gives i=3 keep 7, i=2 drop 4, i=1 drop 3, leaving
                        // [2,7].
                        for(int i = validRowCount - 1; i > 0; --i) {
                            if (dataIndexes.get(i) - dataIndexes.get(i - 1) <= 1) {
                                dataIndexes.remove(i);
                            }
                        }
                    } else {
                        this.reset(view);
                        view.showMessage("未解析到有效数据。", "请录入数据后再试。", MessageTypes.Default);
                        return;
                    }
                } catch (Throwable readError) {
                    // Keeps the read error so that a failure to close the stream is attached to it
                    // as suppressed, not replacing it.
                    primaryError = readError;
                    throw readError;
                } finally {
                    if (inputStream != null) {
                        if (primaryError != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            inputStream.close();
                        }
                    }

                }
            } catch (KDBizException kdBizException) {
                this.reset(view);
                view.showErrorNotification(kdBizException.getMessage());
                return;
            } catch (Throwable throwable) {
                LOG.error(throwable);
                this.reset(view);
                view.showMessage("数据模板格式错误，请上传正确格式的数据模板。", "详情请查日志分析。", MessageTypes.Default);
                return;
            }

            // Reached only when the header matched and at least two data rows were found.
            this.update(view, url);
        }
    }

    /**
     * 下载模板
     */
    private void downloadExcelTpl() {
        // Sends the browser to the export URL built by getUrl, which serves the empty template for
        // the selected bill type.
        String url = getUrl();
        this.getView().download(url);
        this.getView().sendFormAction(this.getView());
    }

    /**
     * 导入数据
     */
    private void importData() {
        // Builds the parameters the bos_importing form reads: the file URL, the target BillFormId,
        // the entity's save operation key as OpSave, and the import plugin class that handles each
        // bill.
        Map<String, Object> customParams = new HashMap(8);
        customParams.put("Type", "new");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        customParams.put("ServiceAppId", parameter.getServiceAppId());
        String billFormId = (String) parameter.getCustomParam("BillFormId");
        customParams.put("BillFormId", billFormId);
        String billFormName = this.getBillFormName();
        customParams.put("ListName", billFormName);
        // The save key is looked up from the operations of the entity behind BillFormId, so the
        // import runs that entity's own save.
        Operations ops = EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
        customParams.put("OpSave", ops.getSave()); // 导入操作对应的业务操作key
        String url = CommonUtil.formatStringToEmpty(this.getModel().getValue("path"));
        customParams.put("Url", url);
        customParams.put("ImportPlugin", "kd.occ.ocpos.opplugin.saleorder.InitImportOp");
        customParams.put("OperateKey", "import");
        FormShowParameter showParameter = FormShowUtils.openNewForm("", "bos_importing", ShowType.InCurrentForm, OperationStatus.ADDNEW, customParams);
        // Copying the parent page id and close callback makes the importing form report back to
        // the page that opened this dialog, because it replaces this dialog in the current form.
        showParameter.setParentPageId(parameter.getParentPageId());
        showParameter.setCloseCallBack(parameter.getCloseCallBack());
        this.getView().showForm(showParameter);
    }

    private void reset(IFormView view) {
        view.setEnable(Boolean.FALSE, new String[]{"btn_confirm"});
        view.setEnable(Boolean.TRUE, new String[]{"btn_upload"});
        view.setVisible(Boolean.FALSE, new String[]{"pnl_file"});
        view.getModel().setValue("name", null);
        view.getModel().setValue("path", null);
    }

    private void update(IFormView view, String url) {
        view.setEnable(Boolean.TRUE, new String[]{"btn_confirm"});
        view.setEnable(Boolean.FALSE, new String[]{"btn_upload"});
        view.setVisible(Boolean.TRUE, new String[]{"pnl_file"});
        // 47 is the char code of '/', so ".../files/data.xlsx" yields "data.xlsx"; a URL with no
        // slash gives -1 + 1 = 0 and keeps the whole string.
        view.getModel().setValue("name", url.substring(url.lastIndexOf(47) + 1));
        view.getModel().setValue("path", url);
    }

    /**
     * 获取导出模板的路径
     */
    private String getUrl() {
        long templateId = this.getTemplateId();
        String fileName = this.getFileName();
        String formId = this.getFormId();
        String ctxPath = RequestContext.get().getClientFullContextPath();

        try {
            // Adds a slash only when the context path lacks one. The file name is URL-encoded in
            // UTF-8 because it contains non-ASCII text, and routeappid carries this dialog's
            // service app id.
            return ctxPath + (ctxPath.endsWith("/") ? "" : "/") + "form/export.do?templateid=" + templateId + "&formid=" + formId + "&plugin=" + "&filename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()) + "&extenddata=" + null + "&routeappid=" + this.getView().getFormShowParameter().getServiceAppId() + "&a=" + "t";
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, but the checked exception is still rethrown as
            // KDBizException.
            throw new KDBizException(e.getMessage());
        }
    }
    /**
     * 获取单据名称
     * @return 单据名称
     */
    private String getBillFormName() {
        String billFormName;
        long billTypeId = this.getBillTypeId();
        // Only RETURN and RESERVE get their own names; any other bill type id gets the retail
        // order name.
        if (billTypeId == BillTypeEnum.RETURN.getId()) {
            billFormName = "初始化零售退货";
        } else if (billTypeId == BillTypeEnum.RESERVE.getId()) {
            billFormName = "初始化预订开单";
        } else {
            billFormName = "初始化零售开单";
        }
        return billFormName;
    }

    /**
     * 获取文件名称
     * @return 文件名称
     */
    private String getFileName() {
        String billFormName = getBillFormName();
        Date date = TimeServiceHelper.today();
        // MMdd adds today's month and day as four digits to the file name, which getUrl then
        // encodes.
        String dateFormat = new SimpleDateFormat("MMdd").format(date);
        return String.format("预置_%s引入模板_%s.xlsx", billFormName, dateFormat);
    }

    /**
     * 获取表单标识
     * @return 表单标识
     */
    private String getFormId() {
        long billTypeId = this.getBillTypeId();
        // RESERVE shares the retail form id; only RETURN uses the return form.
        if (billTypeId == BillTypeEnum.RETURN.getId()) {
            return "ocpos_saleorder_return";
        } else {
            return "ocpos_saleorder";
        }
    }

    /**
     * 获取模板id
     * @return 模板id
     */
    private long getTemplateId() {
        long billTypeId = this.getBillTypeId();
        // Follows the same split as getFormId, so the template id and form id always match for a
        // bill type.
        if (billTypeId == BillTypeEnum.RETURN.getId()) {
            return 1174660894622487552L;
        } else {
            return 1168092927243617280L;
        }
    }
}
