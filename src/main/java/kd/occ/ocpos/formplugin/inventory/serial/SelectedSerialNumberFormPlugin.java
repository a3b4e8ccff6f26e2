/*
 * Drives a serial-number picker dialog. When it opens, it reads the caller's custom parameters
 * (inventory org, flow code, direction, bill type id) to preset and sometimes lock the status
 * field and org, then empties the bill list until a query is run. The header fields (org, status,
 * lot head, serial from/to) feed getFilter, which the list pulls through setFilter whenever
 * btn_query refreshes it. The F7 listeners narrow the org and status pickers using the org stashed
 * in the page cache and the flow code copied into invfluctuation. btn_confirm sends the selected
 * rows' primary keys back to the parent view and closes the dialog.
 */
package kd.occ.ocpos.formplugin.inventory.serial;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.AssistantEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.inventory.SerialNumberHelper;
import kd.occ.ocpos.common.consts.inventory.SerialNumberPage;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 获取序列号引用数据页面
 *
 */
public class SelectedSerialNumberFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, SetFilterListener {

    /**
     * Order matters: specialBillHandle may preset snstatushead, then handleBillInfo fills org, the
     * org page cache that setOrgFilter reads, and invfluctuation. Clearing the list last leaves it
     * empty until the user presses query.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String paramInvFlu = CommonUtil.formatStringToEmpty(customParams.get("invflu"));
        String direction = CommonUtil.formatStringToEmpty(customParams.get("direction"));
        long billTypeId = CommonUtil.formatObejctToLong(customParams.get("billtypeid"));
        specialBillHandle(billTypeId, paramInvFlu, direction);
        handleBillInfo();
        BillList billList = this.getView().getControl("billlistap");
        billList.clearData();
    }

    /**
     * Hooks the org and status pickers to beforeF7Select, the list to setFilter and both buttons
     * to click; without the list listener, getFilter would never reach the list query.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit orgEdit = this.getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        AssistantEdit snStatusEdit = this.getView().getControl("snstatushead");
        snStatusEdit.addBeforeF7SelectListener(this);
        // 注册billList的过滤设置的监听
        BillList billList = this.getView().getControl("billlistap");
        billList.addSetFilterListener(this);
        addClickListeners("btn_query", "btn_confirm");
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);

        final Object source = e.getSource();
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            final String key = textEdit.getKey();

            // Only the snto text field is checked here; other text fields post back unchanged.
            if (StringUtils.equals(key, "snto")) {
                // 序列号至不能填入多个以空格分开的值
                beforeSnToPostBack(e);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取变化的属性、值
        final ChangeData[] changeSet = e.getChangeSet();
        // Empty change sets are ignored, and for snfrom only the first change entry's new value is
        // used.
        if (changeSet != null && changeSet.length > 0) {
            final String key = e.getProperty().getName();

            if (StringUtils.equals(key, "snfrom")) {
                Object newValue = changeSet[0].getNewValue();
                snFromChanged(newValue);
            }
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();

        switch (ctrl.getKey()) {
            case "btn_query":
                // Refreshing makes the list call setFilter, so the query reflects the header
                // fields as they are at click time.
                BillList billList = this.getView().getControl("billlistap");
                billList.refresh();
                break;
            case "btn_confirm":
                returnSelectedResult();
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();

        switch (key) {
            case "snstatushead":
                setSnStatusFilter(e);
                break;
            case "org":
                setOrgFilter(e);
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Replaces the list's custom filters with a single filter rebuilt from the current header
        // each time.
        e.setCustomQFilters(Collections.singletonList(getFilter()));
    }

    /**
     * 设置状态过滤条件
     *
     * @param e 事件参数
     */
    private void setSnStatusFilter(BeforeF7SelectEvent e) {
        // Picker options depend on the flow code: 2 or 3 allow only SN_STATUS_IN_INV_ID, 1 allows
        // the pending-in and out ids. Any other code leaves the set empty, so no filter is added
        // and every status stays selectable.
        String invFluctuation = CommonUtil.formatStringToEmpty(this.getModel().getValue("invfluctuation"));
        Set<Long> invStatus = new HashSet<>(2);
        switch (invFluctuation) {
            case "3":
            case "2":
                // 只能取在库的序列号
                invStatus.add(SerialNumberPage.SN_STATUS_IN_INV_ID);
                break;
            case "1":
                invStatus.add(SerialNumberPage.SN_STATUS_PENDING_IN_INV_ID);
                invStatus.add(SerialNumberPage.SN_STATUS_OUT_INV_ID);
                break;
        }

        if (!CollectionUtils.isEmpty(invStatus)) {
            QFilter filter = new QFilter("id", "in", invStatus);
            F7Utils.addCustomF7Filter(e, filter);
        }
    }

    /**
     * 组织设置过滤条件
     *
     * @param e 事件参数
     */
    private void setOrgFilter(BeforeF7SelectEvent e) {
        //增加过滤条件,返回单据上的库存组织
        String orgId = this.getPageCache().get("org");
        // The cache holds the caller's invorg as a string; when blank, the org picker is left
        // unrestricted. Long.parseLong throws NumberFormatException on a non-numeric value.
        if (StringUtils.isNotBlank(orgId)) {
            QFilter filter = new QFilter("id", "in", Long.parseLong(orgId));
            F7Utils.addCustomF7Filter(e, filter);
        }
    }

    /**
     * 业务单据特殊处理
     *
     * @param billTypeId 单据类型Id
     * @param inFlu 库存变动方向
     * @param direction 单据方向
     */
    public void specialBillHandle(long billTypeId, String inFlu, String direction) {
        // For this one bill type id the status depends on the flow code alone: 1 selects
        // SN_STATUS_TRANS_OUT_INV_ID, anything else SN_STATUS_IN_INV_ID, and the field is locked
        // either way.
        if (billTypeId == 1153534418477108224L) {
            // 序列号转换
            if (StringUtils.equals("1", inFlu)) {
                this.getModel().setValue("snstatushead", SerialNumberPage.SN_STATUS_TRANS_OUT_INV_ID);
            } else {
                this.getModel().setValue("snstatushead", SerialNumberPage.SN_STATUS_IN_INV_ID);
            }
            this.getView().setEnable(Boolean.FALSE, new String[] {"snstatushead"});
        } else if (StringUtils.equals("0", inFlu)) {
            this.getModel().setValue("snstatushead", SerialNumberPage.SN_STATUS_IN_INV_ID);
            this.getView().setEnable(Boolean.FALSE, new String[] {"snstatushead"});
        } else {
            // Flow 1 or 3 combined with direction 1 forces SN_STATUS_OUT_INV_ID and locks the
            // field. For example, flow 3 with direction 0 sets nothing and leaves the field
            // editable.
            boolean isIncrease = StringUtils.equals("3", inFlu) || StringUtils.equals("1", inFlu);
            boolean isNeg = StringUtils.equals("1", direction);

            if (isIncrease && isNeg) {
                // 是正库存&负向单据
                this.getModel().setValue("snstatushead", SerialNumberPage.SN_STATUS_OUT_INV_ID);
                this.getView().setEnable(Boolean.FALSE, new String[] {"snstatushead"});
            }
        }
    }

    /**
     * 业务单据信息处理
     */
    private void handleBillInfo() {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // invorg becomes both the header org and a page-cache string, so the org F7 can later be
        // limited to this one org.
        Object orgId = customParams.get("invorg");
        this.getModel().setValue("org", orgId);
        this.getPageCache().put("org", CommonUtil.formatStringToEmpty(orgId));


        // The raw flow code is stored on the model so that both status filters can read it back.
        this.getModel().setValue("invfluctuation", customParams.get("invflu"));
    }

    /**
     * 新值没有时序列号至可用 有多个值时序列号至不可用 只有一个值时分开处理
     *
     * @param newValue 新值
     */
    private void snFromChanged(Object newValue) {
        if (ObjectUtils.isEmpty(newValue)) {
            // 序列号从没值时，序列号至可用，并清空
            this.getModel().setValue("snto", null);
            this.getView().setEnable(Boolean.TRUE, new String[] {"snto"});
        } else {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The trimmed value is split on runs of whitespace, so 'A1   A2' gives two parts.
            String updateNewValue = CommonUtil.formatStringToEmpty(newValue).trim();
            String[] snFrom = updateNewValue.split("\\s+");

            // Multiple parts are rejoined with single spaces plus a trailing space, so 'A1   A2'
            // becomes 'A1 A2 '. A single value is stored trimmed and snto is re-enabled.
            if (snFrom.length > 1) {
                // 有多个以空格分开的值时，序列号至不可用并清空
                this.getView().setEnable(Boolean.FALSE, new String[] {"snto"});
                this.getModel().setValue("snto", null);

                StringBuilder result = new StringBuilder();
                for (int i = 0; i <= snFrom.length - 1; i++) {
                    result.append(snFrom[i]);
                    result.append(' ');
                }

                // The normalized text is written to the data entity directly, and updateView then
                // refreshes the snfrom field on screen.
                dataEntity.set("snfrom", result.toString());
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"snto"});
                dataEntity.set("snfrom", updateNewValue);
            }

            this.getView().updateView("snfrom");
        }
    }

    /**
     * 序列号至回传前校验
     *
     * @param e 事件参数
     */
    private void beforeSnToPostBack(BeforeFieldPostBackEvent e) {
        String newValue = CommonUtil.formatStringToEmpty(e.getValue());

        // Blank input passes without checks.
        if (StringUtils.isBlank(newValue)) {
            return;
        }

        String[] strLotNumberToValues = newValue.trim().split("\\s+");
        // When the value splits into more than one part, a tip is shown, snto is redrawn from the
        // model to drop the typed text, and the postback is cancelled so the model keeps its
        // previous value.
        if (strLotNumberToValues.length > 1) {
            NotificationUtil.showDefaultTipNotify("序列号至不能填入多个以空格分开的值。", this.getView());
            this.getView().updateView("snto");
            e.setCancel(true);
        }
    }

    /**
     * 返回已选择的结果
     */
    private void returnSelectedResult() {
        BillList billList = this.getView().getControl("billlistap");
        List<Object> snIds = new LinkedList<>();
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // Each selected row contributes its primary key in selection order. With no rows selected,
        // an empty list is still returned and the dialog still closes.
        for (ListSelectedRow selectedRow : selectedRows) {
            snIds.add(selectedRow.getPrimaryKeyValue());
        }

        this.getView().returnDataToParent(snIds);
        this.getView().close();
    }

    /**
     * 获取过滤条件
     *
     * @return 过滤条件
     */
    private QFilter getFilter() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // Starts from an always-true condition so that each optional criterion below can simply be
        // chained with and.
        QFilter filter = QFilter.of("1 = 1");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 库存组织
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "org");
        // An org primary key of 0 means no org is chosen, so the org criterion is skipped.
        if (orgId != 0) {
            filter.and("invorg", "=", orgId);
        }

        // 物料获取特殊处理
        Object materialId = customParams.get("material");
        // The caller passes a material inventory info id; that record is loaded and its masterid
        // is matched against the serial number's material.
        if (materialId != null) {
            DynamicObject materialInv = BusinessDataServiceHelper.loadSingle(materialId, "bd_materialinventoryinfo", "masterid");
            filter.and("material", "=", DynamicObjectUtils.getPkValue(materialInv, "masterid"));
        }

        // 批号前指
        String lotNumberHead = DynamicObjectUtils.getString(dataEntity,"lotnumberhead");
        if (StringUtils.isNotBlank(lotNumberHead)) {
            filter.and("lotnumberhead", "=", lotNumberHead.trim());
        }

        // 序列号从
        String snFrom = DynamicObjectUtils.getString(dataEntity,"snfrom");
        // snfrom and snto bound number as an inclusive text range, for example 'SN100' to 'SN200'.
        // Either bound may be blank for an open-ended range.
        if (StringUtils.isNotBlank(snFrom)) {
            filter.and("number", ">=", snFrom.trim());
        }

        // 序列号至
        String snTo = DynamicObjectUtils.getString(dataEntity,"snto");
        if (StringUtils.isNotBlank(snTo)) {
            filter.and("number", "<=", snTo.trim());
        }

        // 根据不同单据处理序列号状态(状态默认取库存变动方向，如果头上序列号状态手动选择了，那就用手动选择的)
        // 序列号状态需再处理下，业务状态转换成具体代码
        DynamicObject snStatus = DynamicObjectUtils.getDynamicObject(dataEntity,"snstatushead");
        // A chosen header status wins: its number is converted by
        // SerialNumberHelper.transferSnStatus and matched exactly, and status A additionally
        // requires billid 0.
        if (snStatus != null) {
            String status = SerialNumberHelper.transferSnStatus(DynamicObjectUtils.getString(snStatus, "number"));
            filter.and("snstatus", "=", status);
            // 状态为A时只取业务单据为0的
            if (StringUtils.equals(status, "A")) {
                filter.and("billid", "=", 0L);
            }
        } else {
            // Without a header status the flow code decides: 2 or 3 match status B, and 1 matches
            // A with billid 0, or D. Any other code adds no status criterion at all.
            String invFluctuation = CommonUtil.formatStringToEmpty(this.getModel().getValue("invfluctuation"));
            switch (invFluctuation) {
                case "3":
                case "2":
                    filter.and("snstatus", "=", "B");
                    break;
                case "1":
                    QFilter statusFilterIn = new QFilter("snstatus", "=", "A");
                    statusFilterIn.and("billid", "=", 0L);
                    QFilter statusFilterOut = new QFilter("snstatus", "=", "D");
                    filter.and(statusFilterIn.or(statusFilterOut));
                    break;
            }
        }

        return filter;
    }
}
