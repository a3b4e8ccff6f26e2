/*
 * Drives the store delivery bill form. On a new bill it fills header defaults (bill type, business
 * type, inventory scheme, branches, inventory orgs, currency) and, for each entry row, the inbound
 * and outbound owner, keeper, status and type defaults. It then keeps dependent fields in step as
 * the user edits, and narrows every registered F7 picker by the current header or row values. The
 * "matchingruleout" operation runs a chain: validate the selected rows, allocate lots through
 * MatchRuleOutHelper, check stock, confirm any shortfall, split the rows per lot, then confirm
 * expiry. Produce-date and expiry-date post-backs recompute the paired date and go through the
 * same "MaterialLifeDate" confirmation, whose callback writes or clears the dates.
 */
package kd.occ.ocpos.formplugin.inventory;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormRuleUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.inventory.InventoryHelper;
import kd.occ.ocpos.business.inventory.MatchRuleOutHelper;
import kd.occ.ocpos.business.inventory.SerialNumberHelper;
import kd.occ.ocpos.business.inventory.ShelfLifeDateHelper;
import kd.occ.ocpos.common.saleorder.InventoryUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.FormViewUtil;
import kd.occ.ocpos.common.util.OwnerUtil;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this same instance to the
 * basedata controls, and beforeF7Select then receives their picker events.
 */
public class StoreDeliveryEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Operation keys passed to SerialNumberHelper twice: once in beforeDoOperation for its
     * pre-check, and again in afterDoOperation to do the work on a single selected row.
     */
    private static final String[] SERIAL_NUMBER_OPS = new String[]{"checksnnumber", "entersnnumber", "importsnnumber"};
    /**
     * Fields whose pickers are filtered in beforeF7Select. A key gets a listener only if the
     * entity has that field and its control is a BasedataEdit.
     */
    private static final String[] FIELD_KEY_F7 = new String[]{"biztype", "deliverybranch", "deliveryorg", "dept", "warehouse", "location", "bizdept", "goodsid"};
    private static final Log LOG = LogFactory.getLog(StoreDeliveryEdit.class, "ocpos");
    /**
     * Rebuilt on every goodsid change: initMaterial adds one change record for each row whose
     * material was set, and goodsIdChanged then raises the material form rules for exactly those
     * rows.
     */
    private List<RowDataEntity> dataEntities;

    /**
     * The order of steps matters. initBillType must set invschemeid before initEntryValue reads
     * it, and initBranch must set deliveryorg before initDefOwnerAndKeeper uses it to look up
     * default owners and keepers.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initBillType();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        this.initBranch(dataEntity);
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
        // Stays 0 when the bill already has entry rows, so only the first row gets defaults.
        // Otherwise it takes the index of the row created just below.
        int index = 0;
        if (CollectionUtils.isEmpty(entryEntities)) {
            index = this.getModel().createNewEntryRow("entryentity");
        }

        this.initEntryValue(index);
        this.initDefOwnerAndKeeper(index);
    }

    /**
     * billtype is locked once data is bound. The transfer must-input and enable state is then
     * applied again from the loaded transtype and transrelation values.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setEnable(Boolean.FALSE, new String[]{"billtype"});
        this.setTransferPropertyCtrl();
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Names of every field in the entity, so that keys in FIELD_KEY_F7 that this form lacks
        // are skipped instead of asking the view for a missing control.
        List<String> allFieldKeys = (List)this.getModel().getDataEntityType()
                .getAllFields().values().stream().map(IMetadata::getName).collect(Collectors.toList());
        String[] fieldKeys = FIELD_KEY_F7;
        int fieldCount = fieldKeys.length;

        for(int i = 0; i < fieldCount; ++i) {
            String fieldKey = fieldKeys[i];
            if (allFieldKeys.contains(fieldKey)) {
                Control ctrl = this.getView().getControl(fieldKey);
                if (ctrl instanceof BasedataEdit) {
                    ((BasedataEdit)ctrl).addBeforeF7SelectListener(this);
                }
            }
        }

    }

    /**
     * Only the producedate and expirydate date editors are checked. Each check may cancel the
     * post-back so that an invalid date never reaches the model.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        int rowIndex = e.getRowIndex();
        Object source = e.getSource();
        if (source instanceof DateEdit) {
            DateEdit dateEdit = (DateEdit)source;
            switch(dateEdit.getKey()) {
            case "producedate":
                this.beforeProduceDatePostBack(e, rowIndex);
                break;
            case "expirydate":
                this.beforeExpiryDatePostBack(e, rowIndex);
            }
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // An empty change set is ignored. Most handlers below read only the first change;
        // goodsIdChanged walks every changed row.
        if (changeSet != null && changeSet.length > 0) {
            String fieldKey = e.getProperty().getName();
            switch(fieldKey) {
            case "goodsid":
                this.goodsIdChanged(changeSet);
                break;
            case "operator":
                this.operatorChanged(changeSet);
                break;
            case "deliverybranch":
                this.deliveryBranchChanged(changeSet);
                break;
            case "receivebranch":
                this.receiveBranchChanged(changeSet);
                break;
            case "biztype":
                this.bizTypeChanged(changeSet);
                break;
            case "transrelation":
                this.transRelationChanged(changeSet);
                break;
            case "transtype":
                this.transTypeChanged(changeSet);
            }

        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // Assumes every registered picker opens as a list, so its filter parameter can be replaced
        // by the setters below.
        ListShowParameter showParam = (ListShowParameter)e.getFormShowParameter();
        ListFilterParameter filterParameter = showParam.getListFilterParameter();
        switch(fieldKey) {
        case "biztype":
            this.setBizTypeFilter(filterParameter);
            break;
        case "deliverybranch":
            this.setBranchFilter(filterParameter);
            break;
        case "deliveryorg":
            this.setOrgFilter(filterParameter);
            break;
        case "dept":
            this.setDeptFilter(filterParameter);
            break;
        case "bizdept":
            this.setBizDeptFilter(filterParameter);
            break;
        case "goodsid":
            this.setGoodsFilter(filterParameter);
            break;
        case "warehouse":
            this.setStockFilter(filterParameter);
            break;
        case "location":
            // location is the only row-level filter. It needs the row index because it depends on
            // the warehouse chosen on that same row.
            this.setPositionFilter(filterParameter, e.getRow());
        }

    }

        public void afterDoOperation(AfterDoOperationEventArgs e) {
            super.afterDoOperation(e);
            String opKey = e.getOperateKey();
            // Serial-number operations act only when exactly one row is selected. With no row or
            // several rows they do nothing here. "searchinventory" opens the stock list whatever
            // the selection.
            if (!Arrays.asList(SERIAL_NUMBER_OPS).contains(opKey)) {
                if (StringUtils.equals(opKey, "searchinventory")) {
                    this.showQueryInventory();
                }

            } else {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // Serial-number handling works on one row at a time, so a multi-row selection is
                // skipped here.
                boolean singleRow = selectRows != null && selectRows.length == 1;
                if (singleRow) {
                    DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
                    DynamicObject entryRow = entryEntities.get(selectRows[0]);
                    SerialNumberHelper.handleSerialNumber(this, dataEntity, entryRow, opKey);
                }

            }
        }

    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryKey = e.getEntryProp().getName();
        if (StringUtils.equals(entryKey, "entryentity")) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // Each new entry row gets the same defaults as the first row of a new bill.
            // initEntryValue must run first because it writes the owner and keeper types that
            // initDefOwnerAndKeeper reads.
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                RowDataEntity[] rows = rowDataEntities;
                int rowCount = rowDataEntities.length;

                for(int i = 0; i < rowCount; ++i) {
                    RowDataEntity rowDataEntity = rows[i];
                    int rowIndex = rowDataEntity.getRowIndex();
                    this.initEntryValue(rowIndex);
                    this.initDefOwnerAndKeeper(rowIndex);
                }
            }

        }
    }

    /**
     * Handles two confirmations. "MaterialLifeDate" carries a JSON list of per-row date params
     * built by either showExpiryDateConfirm. "bar_matchingrule" carries the full lot allocation
     * list built by matchingRuleOut.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (StringUtils.equals(callBackId, "MaterialLifeDate")) {
            DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // No rows means there is nothing to update, and the row indexes in the payload would
            // be out of range.
            if (CollectionUtils.isEmpty(entryEntities)) {
                return;
            }

            String customValue = e.getCustomVaule();
            // Each map holds "index" plus the new and old produce and expiry dates as formatted
            // strings, or null.
            List<Map<String, Object>> alertMsgList = SerializationUtils.fromJsonString(customValue, List.class);
            Iterator<Map<String, Object>> iterator = alertMsgList.iterator();

            while(iterator.hasNext()) {
                Map<String, Object> params = iterator.next();
                // The JSON round trip turns the row index into a boxed number, which is cast back
                // to Integer here.
                int rowIndex = (Integer)params.get("index");
                DynamicObject entryEntity = entryEntities.get(rowIndex);
                // Accepting writes the proposed dates. Any other result clears both dates on that
                // row, so a near-expiry date is never kept without assent.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    Date newProduceDate = DateUtil.getDateFormat((String)params.get("newProduceDate"));
                    entryEntity.set("producedate", newProduceDate);
                    Date newExpiryDate = DateUtil.getDateFormat((String)params.get("newExpiryDate"));
                    entryEntity.set("expirydate", newExpiryDate);
                } else {
                    // The cast to Object picks the set overload that stores a null value.
                    entryEntity.set("producedate", (Object)null);
                    entryEntity.set("expirydate", (Object)null);
                }

                // The values were set directly on the entity rather than through the model, so
                // each cell has to be refreshed by hand.
                this.getView().updateView("producedate", rowIndex);
                this.getView().updateView("expirydate", rowIndex);
            }
        } else if (StringUtils.equals(callBackId, "bar_matchingrule") && MessageBoxResult.Yes.equals(e.getResult())) {
            List<Map<String, Object>> entryInfoList = SerializationUtils.fromJsonString(e.getCustomVaule(), List.class);
            this.insertEntry(entryInfoList);
        }

    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if (returnData != null) {
            // Only the serial-number import dialog reports back here. Its return value is shown as
            // the success text.
            if (StringUtils.equals(e.getActionId(), "ocpos_importsn")) {
                NotificationUtil.showDefaultSuccessNotification(returnData.toString(), this.getView());
            }

        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = FormViewUtil.getOpKey(e);
        // Serial-number operations are pre-checked by the helper. "matchingruleout" runs the whole
        // lot-matching flow before the operation goes on.
        if (Arrays.asList(SERIAL_NUMBER_OPS).contains(opKey)) {
            SerialNumberHelper.beforeHandleSerialNumber(this, e);
        } else if ("matchingruleout".equals(opKey)) {
            this.matchingRuleOut(e);
        }

    }

    /**
     * Validates each selected row in grid order and builds one lot allocation per row. The first
     * invalid row shows a tip and stops the whole run, so no allocation is used. entryInfoList and
     * ruleList stay in the same order as the selected rows; dealWithEntry and insertEntry rely on
     * that to match each allocation back to a selected row.
     */
    private void matchingRuleOut(BeforeDoOperationEventArgs args) {
            EntryGrid control = (EntryGrid)this.getControl("entryentity");
            int[] selectRows = control.getSelectRows();
            // With nothing selected the user only gets a tip to pick entry rows.
            if (selectRows.length == 0) {
                NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("请选中分录行数据", "StoreDeliveryEdit", "occ-ocpos-formplugin"), this.getView());
            } else {
                DynamicObject org = (DynamicObject)this.getModel().getValue("deliveryorg");
                List<Map<String, Object>> entryInfoList = new ArrayList(selectRows.length);
                List<String> ruleList = new ArrayList(selectRows.length);
                int[] rows = selectRows;
                int rowCount = selectRows.length;
                for(int i = 0; i < rowCount; ++i) {
                    int index = rows[i];
                    DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", index);
                    // An empty string means the row passed every check. Any other text is the
                    // reason it cannot be matched.
                    String confirmMsg = this.matchingRuleOutValidateAlertMsg(entry, index);
                    if (!confirmMsg.isEmpty()) {
                        NotificationUtil.showDefaultTipNotify(confirmMsg, this.getView());
                        return;
                    }

                    DynamicObject material = entry.getDynamicObject("material");
                    // The outbound rule is stored on the material inventory info. It decides the
                    // lot sort order and is also shown in the shortage prompt.
                    String rule = material.getString("outboundrules");
                    ruleList.add(rule);
                    BigDecimal qty = entry.getBigDecimal("qty");
                    Map<String, Object> paramsMap = this.buildFilterParams(entry);
                    paramsMap.put("org", org.getPkValue());
                    // The rule becomes a list of ordering terms used to rank candidate lots.
                    List<String> orderByRule = MatchRuleOutHelper.getOrderByRule(rule);
                    List<QFilter> lotintrackFilter = new ArrayList(16);
                    lotintrackFilter.add(new QFilter("material", "=", material.getPkValue()));
                    lotintrackFilter.add(new QFilter("org", "=", org.getPkValue()));
                    // Lot tracking records are limited to this material in the delivery inventory
                    // org. The other row dimensions travel in paramsMap.
                    DataSet lotintracksSet = MatchRuleOutHelper.getLotinTracksDataSet(lotintrackFilter);
                    // Returns one map per row. Downstream code reads "qty" (requested), "count"
                    // (available), "materialName", "precision" and "entryInfo" (the list of
                    // per-lot values) from it.
                    Map<String, Object> singleEntryMap = MatchRuleOutHelper.getInsertEntryInfo(lotintracksSet, qty, paramsMap, orderByRule);
                    entryInfoList.add(singleEntryMap);
                }

        // Runs only when every selected row was valid and has an allocation.
        this.dealWithEntry(entryInfoList, ruleList);
    }
    }
    /**
     * Walks the allocations alongside the selected rows. If any row has zero available stock, an
     * error naming that row is shown and nothing is inserted. Rows asking for more than is
     * available are collected with their shortfall, rounded half-up to the material precision.
     * Example: qty 10, count 7.5, precision 2 gives remainQty 2.50. With no shortfall the rows are
     * filled at once; otherwise the user is asked first.
     */
    public void dealWithEntry(List<Map<String, Object>> insertEntryInfo, List<String> ruleList) {
        Boolean isEnough = true;
        EntryGrid control = (EntryGrid)this.getControl("entryentity");
        int[] selectRows = control.getSelectRows();
        int selectRowIndex = 0;
        List<Map<String, Object>> paramList = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < insertEntryInfo.size(); i++) {
            int index = selectRows[selectRowIndex];
            Map<String, Object> insertEntry = insertEntryInfo.get(i);
            BigDecimal qty = (BigDecimal)insertEntry.get("qty");
            BigDecimal invAccCounts = (BigDecimal)insertEntry.get("count");
            String materialName = (String)insertEntry.get("materialName");
            Integer precision = (Integer)insertEntry.get("precision");
            // compareTo treats 0 and 0.00 as equal, so a zero count at any scale stops the run.
            if (BigDecimal.ZERO.compareTo(invAccCounts) == 0) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行的物料,物料库存不足，请检查当前分录数据和即时库存", "StoreDeliveryEdit", "occ-ocpos-formplugin"), index + 1));
                return;
            } else {
                // A shortfall does not stop the loop, so every short row is listed in one prompt.
                if (qty.compareTo(invAccCounts) > 0) {
                    isEnough = false;
                    BigDecimal remainQty = qty.subtract(invAccCounts);
                    // Without a precision the shortfall keeps the scale of the subtraction.
                    if (precision != null) {
                        remainQty = remainQty.setScale(precision, BigDecimal.ROUND_HALF_UP);
                    }

                    Map<String, Object> paramMap = new HashMap(16);
                    paramMap.put("index", index);
                    paramMap.put("remainQty", remainQty);
                    paramMap.put("materialName", materialName);
                    paramList.add(paramMap);
                }

                ++selectRowIndex;
            }
        }
        // isEnough is false as soon as a single row is short.
        if (!isEnough) {
            this.showConfirm(insertEntryInfo, paramList, ruleList);
        } else {
            this.insertEntry(insertEntryInfo);
        }
    }
    /**
     * Writes each allocation into the grid. The first lot fills the original selected row, and
     * each further lot goes into a new row inserted directly after it. addRow counts the inserted
     * rows so that later selected rows, which have shifted down, are still found. Example:
     * selected rows 1 and 3, with row 1 split into 2 lots. A row is inserted at 2, addRow becomes
     * 1, and the second allocation then writes to 3 + 1 = 4.
     */
    public void insertEntry(List<Map<String, Object>> insertEntryInfo) {
        List<Map<Object, Object>> confirmList = new ArrayList(16);
        int entryIndex = 0;
        IDataModel model = this.getModel();
        EntryGrid control = (EntryGrid)this.getControl("entryentity");
        int[] selectRows = control.getSelectRows();
        int selectRowIndex = 0;
        int addRow = 0;
        for (int i = 0; i < insertEntryInfo.size(); i++) {
            Map<String, Object> insertEntry = insertEntryInfo.get(i);
            int index = selectRows[selectRowIndex];
            List<Map<String, Object>> entryInfoList = (List)insertEntry.get("entryInfo");
            int size = entryInfoList.size();
            // Moves the original selected index down by the number of rows already inserted for
            // earlier allocations.
            entryIndex = index + addRow;

            for (int j = 0; j < size; j++) {
                // Lot 0 reuses the existing row; every later lot needs a fresh row at the current
                // position.
                if (j != 0) {
                    this.getModel().insertEntryRow("entryentity", entryIndex);
                    ++addRow;
                }

                Map<String, Object> map = entryInfoList.get(j);
                this.insertSingleEntry(map, entryIndex, model);
                Date produceDate = this.parseDate((String)map.get("producedate"));
                Date expiryDate = this.parseDate((String)map.get("expirydate"));
                // Read back after the write so the expiry check uses the material on the row as it
                // now stands.
                DynamicObject materialInvInfo = (DynamicObject)model.getValue("material", entryIndex);
                Map<Object, Object> confirmMap = new HashMap(16);
                confirmMap.put("entryIndex", entryIndex);
                confirmMap.put("materialInvInfo", materialInvInfo);
                confirmMap.put("expiryDate", expiryDate);
                confirmMap.put("produceDate", produceDate);
                confirmList.add(confirmMap);
                ++entryIndex;
            }

            ++selectRowIndex;
        }


        // Expiry is checked only after all inserts, so the row indexes in the prompt and its
        // callback payload are final.
        this.showExpiryDateConfirm(confirmList);
    }

    private Date parseDate(String dateStr) {
        // An empty or null string gives null, which then clears the date on the row.
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        } else {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = sd.parse(dateStr);
                return date;
            } catch (ParseException e) {
                LOG.error("日期转换错误", e);
                throw new KDBizException(ResManager.loadKDString("日期转换错误，请联系管理员处理！", "StoreDeliveryEdit", "occ-ocpos-formplugin"));
            }
        }
    }

    private void insertSingleEntry(Map<String, Object> map, int index, IDataModel model) {
        // Only lot number, dates and warehouse come from the allocation. None of these keys is
        // handled in propertyChanged, so writing them triggers none of this plugin's own handlers.
        model.setValue("lotnumber", map.get("lotnumber"), index);
        model.setValue("producedate", this.parseDate((String)map.get("producedate")), index);
        model.setValue("expirydate", this.parseDate((String)map.get("expirydate")), index);
        model.setValue("warehouse", map.get("warehouse"), index);
    }

    /**
     * Runs one overdue check for all rows just filled by insertEntry. Each row's overdue date is
     * taken from its expiry date and the material's lead-time settings, and rows already past it
     * today are gathered into one confirmation. A row without an expiry date ends the check at
     * once: later rows are not looked at and no prompt is shown, even for rows already gathered.
     */
    private void showExpiryDateConfirm(List<Map<Object, Object>> confirmList) {
        List<Map<String, Object>> alertMsgList = new ArrayList(16);
        StringBuilder alertMsg = new StringBuilder();
        Date nowDate = new Date();

        for(int i = 0; i < confirmList.size(); ++i) {
            Map<Object, Object> confirmMap = (Map)confirmList.get(i);
            int rowIndex = (Integer)confirmMap.get("entryIndex");
            DynamicObject materialInvInfo = (DynamicObject)confirmMap.get("materialInvInfo");
            Date newExpiryDate = (Date)confirmMap.get("expiryDate");
            Date newProduceDate = (Date)confirmMap.get("produceDate");
            if (newExpiryDate == null) {
                return;
            }

            String leadTimeUnit = materialInvInfo.getString("leadtimeunit");
            int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout");
            // Combines the lead-time unit and the number of days before expiry at which outbound
            // becomes overdue, yielding the cut-off date the current time is compared with.
            Date overdueDate = MatchRuleOutHelper.getDateOfOverdue(leadTimeUnit, dateOfOverdueForOut, newExpiryDate);
            // new Date() includes the time of day, so the comparison is against the current
            // moment, not the start of the day.
            boolean dateOver = nowDate.after(overdueDate);
            if (dateOver) {
                Map<String, Object> params = new HashMap(16);
                String newExpiryDateStr = this.getDateStr(newExpiryDate);
                String newProduceDateStr = this.getDateStr(newProduceDate);
                String msg = String.format(ResManager.loadKDString("第%s行的物料[%s]到期日期为[%s],", "StoreDeliveryEdit", "occ-ocpos-formplugin"), rowIndex + 1,  materialInvInfo.get("masterid.name"), newExpiryDateStr);
                alertMsg.append(msg);
                params.put("newProduceDate", newProduceDateStr);
                params.put("oldProduceDate", null);
                params.put("newExpiryDate", newExpiryDateStr);
                params.put("oldExpiryDate", null);
                params.put("index", rowIndex);
                params.put("deleteEntry", Boolean.TRUE);
                alertMsgList.add(params);
            }
        }

        // One prompt covers every overdue row. Its payload is what confirmCallBack reads to set or
        // clear the dates of each listed row.
        if (alertMsg.length() > 0) {
            ConfirmCallBackListener cb = new ConfirmCallBackListener("MaterialLifeDate", this);
            alertMsg.append(ResManager.loadKDString("即将过期或者已经过期，是否允许录入？", "StoreDeliveryEdit", "occ-ocpos-formplugin"));
            this.getView().showConfirm(ResManager.loadKDString("存在即将过期或者已经过期物料", "StoreDeliveryEdit", "occ-ocpos-formplugin"), alertMsg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, (String)null, SerializationUtils.toJsonString(alertMsgList));
        }

    }

    /**
     * Null-safe yyyy-MM-dd formatting, matching the pattern parseDate reads back.
     */
    private String getDateStr(Date date) {
        if (date == null) {
            return null;
        } else {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            String dateStr = sd.format(date);
            return dateStr;
        }
    }

    private void showConfirm(List<Map<String, Object>> entryInfoList, List<Map<String, Object>> paramList, List<String> ruleList) {
        // Builds one line per short row with its shortfall and outbound rule text. The full
        // allocation list, not just the short rows, goes into the callback payload, so a Yes fills
        // every selected row from available stock.
        if (null != entryInfoList) {
            StringBuilder detailMsg = new StringBuilder();

            for(int i = 0; i < paramList.size(); ++i) {
                Map<String, Object> map = (Map)paramList.get(i);
                int index = (Integer)map.get("index");
                BigDecimal remainQty = (BigDecimal)map.get("remainQty");
                String materialName = (String)map.get("materialName");
                // Pairs the short-row entry and the rule by their common loop position i.
                String outRule = MatchRuleOutHelper.getOutRule(ruleList.get(i));
                String msg = String.format(ResManager.loadKDString("第%s行的物料:%s %s, 不足数量为：%s;", "StoreDeliveryEdit", "occ-ocpos-formplugin"), index + 1, materialName, outRule, remainQty);
                detailMsg.append(msg);
            }

            // The answer comes back through confirmCallBack under this id.
            ConfirmCallBackListener cb = new ConfirmCallBackListener("bar_matchingrule", this);
            this.getView().showConfirm(ResManager.loadKDString("以下物料库存不足，是否按现有库存匹配？", "StoreDeliveryEdit", "occ-ocpos-formplugin"), detailMsg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, (String)null, SerializationUtils.toJsonString(entryInfoList));
        }

    }

    private Map<String, Object> buildFilterParams(DynamicObject entry) {
        Map<String, Object> paramsMap = new HashMap(16);
        DynamicObject auxpty = entry.getDynamicObject("auxpty");
        DynamicObject materialInvInfo = entry.getDynamicObject("material");
        // The material filter uses the master material behind the row's inventory-info reference,
        // not the inventory-info id itself.
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        DynamicObject baseunit = entry.getDynamicObject("baseunit");
        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        DynamicObject locaition = entry.getDynamicObject("location");
        DynamicObject outinvtype = entry.getDynamicObject("outinvtype");
        DynamicObject outinvstatus = entry.getDynamicObject("outinvstatus");
        Object ownertype = entry.get("outownertype");
        DynamicObject owner = entry.getDynamicObject("outowner");
        Object keepertype = entry.get("outkeepertype");
        DynamicObject keeper = entry.getDynamicObject("outkeeper");
        DynamicObject unit = entry.getDynamicObject("unit");
        // Auxiliary property, warehouse and location go into the map only when set on the row.
        // Every other key is always put, even when its reference is empty.
        if (null != auxpty) {
            paramsMap.put("auxpty", auxpty.getPkValue());
        }

        if (null != warehouse) {
            paramsMap.put("warehouse", warehouse.getPkValue());
        }

        if (null != locaition) {
            paramsMap.put("location", locaition.getPkValue());
        }

        paramsMap.put("material", DynamicObjectUtils.getPkValue(material));
        paramsMap.put("invstatus", DynamicObjectUtils.getPkValue(outinvstatus));
        paramsMap.put("baseunit", DynamicObjectUtils.getPkValue(baseunit));
        paramsMap.put("unit", DynamicObjectUtils.getPkValue(unit));
        paramsMap.put("invtype", DynamicObjectUtils.getPkValue(outinvtype));
        paramsMap.put("ownertype", ownertype);
        paramsMap.put("owner", DynamicObjectUtils.getPkValue(owner));
        paramsMap.put("keepertype", keepertype);
        paramsMap.put("keeper", DynamicObjectUtils.getPkValue(keeper));
        return paramsMap;
    }

    private String matchingRuleOutValidateAlertMsg(DynamicObject entry, int index) {
        DynamicObject material = entry.getDynamicObject("material");
        DynamicObject unit = entry.getDynamicObject("unit");
        BigDecimal qty = entry.getBigDecimal("qty");
        DynamicObject outInvType = entry.getDynamicObject("outinvtype");
        DynamicObject outInvStatus = entry.getDynamicObject("outinvstatus");
        Object outOwnerType = entry.get("outownertype");
        DynamicObject outOwner = entry.getDynamicObject("outowner");
        Object outKeeperType = entry.get("outkeepertype");
        DynamicObject outKeeper = entry.getDynamicObject("outkeeper");
        StringBuilder alertMsg = new StringBuilder();
        // All of these are required before matching, and qty must not be zero. If any is missing,
        // the else branch lists every missing field rather than only the first.
        if (null != material && null != unit && null != outKeeper && null != outInvType && null != outInvStatus && null != outOwnerType && null != outOwner && null != outKeeperType && BigDecimal.ZERO.compareTo(qty) != 0) {
            // Matching is refused only when both lot management and shelf-life management are off;
            // either one is enough.
            if (material != null && !material.getBoolean("enablelot") && !material.getBoolean("enableshelflifemgr")) {
                String msg = String.format(ResManager.loadKDString("第%s行物料未启用批号管理或未启用保质期管理，无法匹配规则出库", "StoreDeliveryEdit", "occ-ocpos-formplugin"), index + 1);
                return msg;
            } else if (material != null && StringUtils.isEmpty(material.getString("outboundrules"))) {
                String msg = String.format(ResManager.loadKDString("第%s行物料未设置出库规则", "StoreDeliveryEdit", "occ-ocpos-formplugin"), index + 1);
                return msg;
            } else {
                return alertMsg.toString();
            }
        } else {
            // Missing field names are joined with the enumeration mark. Example: unit and qty
            // missing on row 3 gives "第3行计量单位、数量不能为空 ".
            if (null == material) {
                alertMsg.append(ResManager.loadKDString("物料编码", "StoreDeliveryEdit", "occ-ocpos-formplugin"));
            }

            if (null == unit) {
                this.appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("计量单位", "StoreDeliveryEdit", "occ-ocpos-formplugin"));
            }

            if (BigDecimal.ZERO.compareTo(qty) == 0) {
                this.appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("数量", "StoreDeliveryEdit", "occ-ocpos-formplugin"));
            }

            if (null == outInvType) {
                this.appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("出库库存类型", "StoreDeliveryEdit", "occ-ocpos-formplugin"));
            }

            if (null == outInvStatus) {
                this.appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("出库库存状态", "StoreDeliveryEdit", "occ-ocpos-formplugin"));
            }

            if (null == outOwnerType) {
                this.appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("出库货主类型", "StoreDeliveryEdit", "occ-ocpos-formplugin"));
            }

            if (null == outOwner) {
                this.appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("出库货主", "StoreDeliveryEdit", "occ-ocpos-formplugin"));
            }

            if (null == outKeeperType) {
                this.appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("出库保管者类型", "StoreDeliveryEdit", "occ-ocpos-formplugin"));
            }

            if (null == outKeeper) {
                this.appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("出库保管者", "StoreDeliveryEdit", "occ-ocpos-formplugin"));
            }

            alertMsg.append(ResManager.loadKDString("不能为空 ", "StoreDeliveryEdit", "occ-ocpos-formplugin"));
            String msg = String.format(ResManager.loadKDString("第%s行", "StoreDeliveryEdit", "occ-ocpos-formplugin"), index + 1);
            // The row prefix is inserted at the front once all missing field names are known.
            alertMsg.insert(0, msg);
            return alertMsg.toString();
        }
    }

    private void appendSpaceMark(StringBuilder alertMsg) {
        // Adds the separator only between names, never before the first one.
        if (alertMsg.length() > 0) {
            alertMsg.append('、');
        }

    }

    /**
     * For each changed row, sets goodsclass from the item classification standard and records the
     * pair (row index, material id). If CommonUtil.checkChanged reports true for any change, the
     * handler returns before materials are mapped or the grid is refreshed. initMaterial then maps
     * each material to its inventory-info record, writing it in init mode, so the material form
     * rules are raised afterwards for just those rows.
     */
    private void goodsIdChanged(ChangeData[] changeSet) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
        if (!CollectionUtils.isEmpty(entryEntities)) {
            DynamicObject classStdApply = PosItemUtil.getClassStandardApply();
            DataSetBuilder goodsDataBuilder = this.getGoodsDataBuilder();
            Set<Long> materialIds = new HashSet(changeSet.length);
            ChangeData[] changes = changeSet;
            int changeCount = changeSet.length;
            for(int i = 0; i < changeCount; ++i) {
                ChangeData changeData = changes[i];
                if (CommonUtil.checkChanged(changeData)) {
                    return;
                }

                int index = changeData.getRowIndex();
                DynamicObject entryEntity = entryEntities.get(index);
                DynamicObject goods = (DynamicObject)changeData.getNewValue();
                DynamicObject goodsClass = null;
                if (goods != null) {
                    goodsClass = PosItemUtil.queryItemClass(classStdApply, goods);
                }

                // An empty goods reference clears goodsclass on the row.
                entryEntity.set("goodsclass", goodsClass);
                long materialId = DynamicObjectUtils.getPkValue(goods, "material");
                materialIds.add(materialId);
                // Rows are buffered in memory so one query and join can resolve every changed row
                // together.
                goodsDataBuilder.append(new Object[]{index, materialId});
            }

            // Mapping and form rules run only when at least one material id was collected.
            if (!CollectionUtils.isEmpty(materialIds)) {
                DataSet goodsData = goodsDataBuilder.build();
                this.dataEntities = new ArrayList();
                this.initMaterial(entryEntities, goodsData, materialIds);
                if (!CollectionUtils.isEmpty(this.dataEntities)) {
                    // Form rules are raised for the material property because initMaterial wrote
                    // it in init mode, where they would not fire.
                    IDataEntityProperty property = entryEntities.getDynamicObjectType().getProperty("material");
                    FormRuleUtils.raiseFormRules(this.getView(), this.dataEntities, property);
                }
            }

            // Refreshes the whole grid, since goodsclass and material were changed on the entities
            // of several rows.
            this.getView().updateView("entryentity");
        }
    }

    private void operatorChanged(ChangeData[] changeSet) {
        long deptId = 0L;
        long operatorGroupId = 0L;
        DynamicObject operator = (DynamicObject)changeSet[0].getNewValue();
        if (operator != null) {
            // Reloads the operator from cache to read its operator group and to resolve its
            // department.
            operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
            operatorGroupId = DynamicObjectUtils.getLong(operator, "operatorgrpid");
            deptId = this.getDeptId(operator);
        }

        // Clearing the operator leaves both ids at 0, which empties dept and operatorgroup.
        this.getModel().setItemValueByID("dept", deptId);
        this.getModel().setItemValueByID("operatorgroup", operatorGroupId);
    }

    private void deliveryBranchChanged(ChangeData[] changeSet) {
        DynamicObject branch = (DynamicObject)changeSet[0].getNewValue();
        // The delivery branch decides the delivery inventory org and the bill currency, so a
        // branch change resets both.
        this.initInvOrg(branch);
        this.initCurrency(branch);
    }

    private void receiveBranchChanged(ChangeData[] changeSet) {
        DynamicObject branch = (DynamicObject)changeSet[0].getNewValue();
        this.initRecOrg(branch);
    }

    private void bizTypeChanged(ChangeData[] changeSet) {
        DynamicObject bizType = (DynamicObject)changeSet[0].getNewValue();
        long bizTypeId = DynamicObjectUtils.getPkValue(bizType);
        // Only the header scheme is derived again. Rows that already exist keep the defaults made
        // from the previous scheme.
        this.initInvScheme(bizTypeId);
    }

    private void transRelationChanged(ChangeData[] changeSet) {
        String transRelation = (String)changeSet[0].getNewValue();
        this.setTransferPropertyCtrl();
        // Relation "A" forces transtype "A"; every other value forces "B". Setting transtype fires
        // transTypeChanged, which copies the delivery fields when the type is "A".
        if (StringUtils.equals(transRelation, "A")) {
            this.getModel().setValue("transtype", "A");
        } else {
            this.getModel().setValue("transtype", "B");
        }

    }

    private void transTypeChanged(ChangeData[] changeSet) {
        String transType = (String)changeSet[0].getNewValue();
        this.setTransferPropertyCtrl();
        if (StringUtils.equals(transType, "A")) {
            // receivebranch is set first. Its change handler sets receiveorg from the branch, and
            // the explicit copy of deliveryorg on the next line then overrides that.
            this.getModel().setValue("receivebranch", this.getModel().getValue("deliverybranch"));
            this.getModel().setValue("receiveorg", this.getModel().getValue("deliveryorg"));
            this.getModel().setValue("receivedate", this.getModel().getValue("deliverydate"));
        }

    }

    private void initBillType() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // The bill type comes from the form's custom parameter "billtype", with
        // 1173164380335041536 as the fallback id. Business type, inventory scheme and transfer
        // defaults are all derived from it.
        long billTypeId = CommonUtil.formatObejctToLong(customParams.getOrDefault("billtype", 1173164380335041536L));
        this.getModel().setItemValueByID("billtype", billTypeId);
        this.initBizTypeAndInvScheme(billTypeId);
        this.initTransferProperty(billTypeId);
    }

    private void initBizTypeAndInvScheme(long billTypeId) {
        // Each of the two known bill type ids maps to a fixed business type and inventory scheme.
        // Any other id clears both to 0.
        if (billTypeId == 1173164380335041536L) {
            this.getModel().setItemValueByID("biztype", 739548857603766272L);
            this.getModel().setValue("invschemeid", 739551937573353472L);
        } else if (billTypeId == 1173164848679414784L) {
            this.getModel().setItemValueByID("biztype", 422889961931423744L);
            this.getModel().setValue("invschemeid", 694636568769627136L);
        } else {
            this.getModel().setItemValueByID("biztype", 0L);
            this.getModel().setValue("invschemeid", 0L);
        }

    }

    private void initInvScheme(long bizTypeId) {
        DynamicObject billType = (DynamicObject)this.getModel().getValue("billtype");
        long billTypeId = DynamicObjectUtils.getPkValue(billType);
        String billFormId;
        // the transfer bill type maps to the transfer-out bill, all others to the other-out bill
        if (billTypeId == 1173164848679414784L) {
            billFormId = "im_transoutbill";
        } else {
            billFormId = "im_otheroutbill";
        }

        // Finds the scheme registered for that bill form and business type.
        long invSchemeId = InventoryHelper.getInvSchemeByEntityAndBizType(billFormId, bizTypeId);
        this.getModel().setValue("invschemeid", invSchemeId);
    }

    private void initTransferProperty(long bizTypeId) {
        // The value passed in is the bill type id from initBillType. Only id 1173164848679414784
        // gets transfer defaults (transtype "B", transrelation "C", transit "A"); every other id
        // leaves them untouched.
        if (bizTypeId != 1173164848679414784L) {
        }
        else {
            this.getModel().setValue("transtype", "B");
            this.getModel().setValue("transrelation", "C");
            this.getModel().setValue("transit", "A");

        }
    }

    private void initBranch(DynamicObject dataEntity) {
        long defaultOwnerId = OwnerUtil.getDefaultOwnerId();
        // Both branches start as the default owner returned by OwnerUtil.
        this.getModel().setItemValueByID("deliverybranch", defaultOwnerId);
        this.getModel().setItemValueByID("receivebranch", defaultOwnerId);
        // Reads back the reference just set by id, so org and currency come from the branch's own
        // data.
        DynamicObject branch = DynamicObjectUtils.getDynamicObject(dataEntity, "deliverybranch");
        this.initInvOrg(branch);
        this.initCurrency(branch);
    }

    private void initCurrency(DynamicObject branch) {
        // An empty branch or currency gives id 0, which clears the currency.
        long currencyId = DynamicObjectUtils.getPkValue(branch, "currency");
        this.getModel().setItemValueByID("currency", currencyId);
    }

    /**
     * The delivery org is the default inventory org of the branch's sale org; see getInvOrgId.
     */
    private void initInvOrg(DynamicObject branch) {
        long invOrgId = this.getInvOrgId(branch);
        this.getModel().setItemValueByID("deliveryorg", invOrgId);
    }

    private void initRecOrg(DynamicObject branch) {
        long invOrgId = this.getInvOrgId(branch);
        this.getModel().setItemValueByID("receiveorg", invOrgId);
    }

    private void initEntryValue(int... rows) {
        boolean initialized = this.getModel().isInitialized();
        // Does nothing when no rows are given, or when the header inventory scheme cannot be
        // loaded.
        if (rows != null && rows.length != 0) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            long invSchemeId = DynamicObjectUtils.getLong(dataEntity, "invschemeid");
            DynamicObject invScheme = BusinessDataServiceHelper.loadSingle(invSchemeId, "im_invscheme");
            // Without a scheme no defaults can be derived, and the rows keep their current values.
            if (invScheme == null) {
            }
            else {
                boolean isInUpdate = DynamicObjectUtils.getBoolean(invScheme, "isinupdate");
                boolean isOutUpdate = DynamicObjectUtils.getBoolean(invScheme, "isoutupdate");
                String ownerType = "bos_org";
                String keeperType = "bos_org";
                Object invStatusId = null;
                Object invTypeId = null;
                // Inbound types, status and type come from the scheme only when it updates inbound
                // stock. Otherwise the types stay "bos_org" and status and type stay null. The
                // outbound block below follows the same rule.
                if (isInUpdate) {
                    ownerType = DynamicObjectUtils.getString(invScheme, "ownertype");
                    keeperType = DynamicObjectUtils.getString(invScheme, "keepertype");
                    DynamicObject invStatus = InventoryHelper.getDefaultInvStatus(invScheme);
                    DynamicObject invType = InventoryHelper.getDefaultInvType(invScheme);
                    invStatusId = invStatus == null ? null : invStatus.getPkValue();
                    invTypeId = invType == null ? null : invType.getPkValue();
                }

                String outOwnerType = "bos_org";
                String outKeeperType = "bos_org";
                Object outInvStatusId = null;
                Object outInvTypeId = null;
                if (isOutUpdate) {
                    outOwnerType = DynamicObjectUtils.getString(invScheme, "outownertype");
                    outKeeperType = DynamicObjectUtils.getString(invScheme, "outkeepertype");
                    DynamicObject outInvStatus = InventoryHelper.getDefaultOutInvStatus(invScheme);
                    DynamicObject outInvType = InventoryHelper.getDefaultOutInvType(invScheme);
                    outInvStatusId = outInvStatus == null ? null : outInvStatus.getPkValue();
                    outInvTypeId = outInvType == null ? null : outInvType.getPkValue();
                }

                int[] rowIndexes = rows;
                int rowCount = rows.length;

                for(int i = 0; i < rowCount; ++i) {
                    int row = rowIndexes[i];
                    // Outside initialization each row is written in init mode so these writes fire
                    // no change handlers, and the view is refreshed by hand afterwards. During
                    // initialization the model handles both.
                    if (!initialized) {
                        this.getModel().beginInit();
                    }

                    // Owners and keepers are reset to null here; initDefOwnerAndKeeper fills them
                    // afterwards from the new types.
                    this.getModel().setValue("inowner", (Object)null, row);
                    this.getModel().setValue("inkeeper", (Object)null, row);
                    this.getModel().setValue("inownertype", ownerType, row);
                    this.getModel().setValue("inkeepertype", keeperType, row);
                    this.getModel().setValue("outowner", (Object)null, row);
                    this.getModel().setValue("outkeeper", (Object)null, row);
                    this.getModel().setValue("outownertype", outOwnerType, row);
                    this.getModel().setValue("outkeepertype", outKeeperType, row);
                    this.getModel().setValue("ininvstatus", invStatusId, row);
                    this.getModel().setValue("ininvtype", invTypeId, row);
                    this.getModel().setValue("outinvstatus", outInvStatusId, row);
                    this.getModel().setValue("outinvtype", outInvTypeId, row);
                    if (!initialized) {
                        this.getModel().endInit();
                        this.getView().updateView("inowner", row);
                        this.getView().updateView("inkeeper", row);
                        this.getView().updateView("inownertype", row);
                        this.getView().updateView("inkeepertype", row);
                        this.getView().updateView("ininvstatus", row);
                        this.getView().updateView("ininvtype", row);
                        this.getView().updateView("outowner", row);
                        this.getView().updateView("outkeeper", row);
                        this.getView().updateView("outownertype", row);
                        this.getView().updateView("outkeepertype", row);
                        this.getView().updateView("outinvstatus", row);
                        this.getView().updateView("outinvtype", row);
                    }
                }

            }
        }
    }

    private void initMaterial(DynamicObjectCollection entryEntities, DataSet goodsData, Set<Long> materialIds) {
        // The base inventory-info filter is narrowed to records whose master material is one of
        // the changed goods' materials.
        QFilter filter = F7Util.getMaterialInvFilter();
        filter.and("masterid.id", "in", materialIds);
        DataSet materialInvData = QueryServiceHelper.queryDataSet("materialmasterid", "bd_materialinventoryinfo", "id, masterid.id as masterid", filter.toArray(), (String)null);
        // Joins buffered rows (index, material) to inventory records (id, masterid) on material =
        // masterid. A row with no inventory record comes out with a null id. Because the query
        // covers only the collected ids, each inventory record meets some buffered row.
        DataSet data = goodsData.fullJoin(materialInvData).on("material", "masterid").select(new String[]{"index", "id"}).finish();
        if (data != null) {
            // The case expression turns the missing id into 0 so rows without an inventory record
            // can be skipped below.
            DataSet dataSet = data.select(this.getGoodsMaterialInvInfoFields());
            // Writes in init mode, so the material change rules are suppressed here and raised
            // later by goodsIdChanged from dataEntities.
            this.getModel().beginInit();

            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                int index = row.getInteger("index");
                long materialInvId = row.getLong("id");
                // A 0 id leaves the row's material unchanged and keeps the row out of the
                // form-rule list. If several inventory records share a master, each is written in
                // turn and the last one read stays.
                if (materialInvId != 0L) {
                    this.getModel().setValue("material", materialInvId, index);
                    // The change is recorded with 0 as the old value and the new inventory-info id
                    // as the new value, for FormRuleUtils.raiseFormRules.
                    this.dataEntities.add(new ChangeData(index, entryEntities.get(index), 0L, materialInvId));
                }
            }
            dataSet.close();

            this.getModel().endInit();
        }

    }

    private void initDefOwnerAndKeeper(int row) {
        boolean initialized = this.getModel().isInitialized();
        // Uses the same init-mode and refresh pattern as initEntryValue, for the same reason.
        if (!initialized) {
            this.getModel().beginInit();
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "deliveryorg");
        long customerId = DynamicObjectUtils.getPkValue(dataEntity, "customer");
        DynamicObject entryEntity = this.getModel().getEntryRowEntity("entryentity", row);
        String outKeeperType = DynamicObjectUtils.getString(entryEntity, "outkeepertype");
        Object defaultOutKeeperId = null;
        // Each default is looked up only when its type is set on the row, from that type plus the
        // delivery org and customer ids. An empty type clears the owner or keeper.
        if (!StringUtils.isEmpty(outKeeperType)) {
            defaultOutKeeperId = InventoryHelper.getDefaultOutKeeper(outKeeperType, orgId, customerId);
        }

        this.getModel().setValue("outkeeper", defaultOutKeeperId, row);
        String outOwnerType = DynamicObjectUtils.getString(entryEntity, "outownertype");
        Object defaultOutOwnerId = null;
        if (!StringUtils.isEmpty(outOwnerType)) {
            defaultOutOwnerId = InventoryHelper.getDefaultOutOwner(outOwnerType, orgId, customerId);
        }

        this.getModel().setValue("outowner", defaultOutOwnerId, row);
        String keeperType = DynamicObjectUtils.getString(entryEntity, "inkeepertype");
        Object defaultKeeperId = null;
        if (!StringUtils.isEmpty(keeperType)) {
            defaultKeeperId = InventoryHelper.getDefaultKeeper(keeperType, orgId, customerId);
        }

        this.getModel().setValue("inkeeper", defaultKeeperId, row);
        String ownerType = DynamicObjectUtils.getString(entryEntity, "inownertype");
        Object defaultOwnerId = null;
        if (!StringUtils.isEmpty(ownerType)) {
            defaultOwnerId = InventoryHelper.getDefaultOwner(ownerType, orgId, customerId);
        }

        this.getModel().setValue("inowner", defaultOwnerId, row);
        if (!initialized) {
            this.getModel().endInit();
            this.getView().updateView("outkeeper", row);
            this.getView().updateView("outowner", row);
            this.getView().updateView("inkeeper", row);
            this.getView().updateView("inowner", row);
        }

    }

    /**
     * Only for bill type 1173164848679414784: deliverybranch is required unless transrelation is
     * "C", and the receive branch, org and date are locked when transtype is "A", since
     * transTypeChanged copies them from the delivery side. Other bill types keep their controls as
     * they are.
     */
    private void setTransferPropertyCtrl() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "billtype");
        if (billTypeId != 1173164848679414784L) {
        } else {
            String transRelation = DynamicObjectUtils.getString(dataEntity, "transrelation");
            boolean isDeliveryBranchMustInput = !StringUtils.equals(transRelation, "C");
            FormViewUtil.setMustInput(this.getView(), isDeliveryBranchMustInput, new String[]{"deliverybranch"});
            String transType = DynamicObjectUtils.getString(dataEntity, "transtype");
            boolean isStoreIn = StringUtils.equals(transType, "A");
            this.getView().setEnable(!isStoreIn, new String[]{"receivebranch", "receiveorg", "receivedate"});
        }
    }

    private void setBizTypeFilter(ListFilterParameter filterParameter) {
        DynamicObject billType = (DynamicObject)this.getModel().getValue("billtype");
        long billTypeId = DynamicObjectUtils.getPkValue(billType);
        QFilter filter;
        // The business type picker offers only types bound to the bill form matching the bill
        // type.
        if (billTypeId == 1173164848679414784L) {
            filter = new QFilter("billentity.billform", "=", "im_transoutbill");
        } else {
            filter = new QFilter("billentity.billform", "=", "im_otheroutbill");
            // For the other-out form, number "380" is left out of the list.
            filter.and("number", "<>", "380");
        }

        // Only audited, enabled business types can be chosen.
        filter.and("status", "=", StatusEnum.AUDIT.getValue());
        filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        filterParameter.setQFilters(Collections.singletonList(filter));
    }

    private void setBranchFilter(ListFilterParameter filterParameter) {
        QFilter filter = F7Util.getBranchIdFilter();
        filterParameter.setFilter(filter);
    }

    private void setOrgFilter(ListFilterParameter filterParameter) {
        DynamicObject branch = (DynamicObject)this.getModel().getValue("deliverybranch");
        QFilter filter;
        // With no delivery branch the picker shows nothing and a tip asks for the branch first.
        if (branch == null) {
            filter = F7Utils.getEveFalseFilter();
            NotificationUtil.showDefaultTipNotify("请先录入发货门店。", this.getView());
        } else {
            // The candidate inventory orgs are those linked to the branch's sale org.
            List<Long> invOrgIds = this.getInvOrgIds(branch);
            filter = new QFilter("id", "in", invOrgIds);
        }

        filterParameter.setFilter(filter);
    }

    private void setDeptFilter(ListFilterParameter filterParameter) {
        DynamicObject operator = (DynamicObject)this.getModel().getValue("operator");
        // With no operator the department picker is left unfiltered.
        if (operator != null) {
            List<Long> deptIds = this.getDeptIds(operator);
            QFilter filter = new QFilter("id", "in", deptIds);
            filterParameter.setFilter(filter);
        }
    }

    private void setStockFilter(ListFilterParameter filterParameter) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("deliveryorg");
        QFilter filter;
        if (org == null) {
            filter = F7Utils.getEveFalseFilter();
            NotificationUtil.showDefaultTipNotify("请先录入发货组织。", this.getView());
        } else {
            long orgId = DynamicObjectUtils.getPkValue(org);
            List<Long> invOrgIds = Collections.singletonList(orgId);
            // Calls the remote inventory warehouse service for every warehouse set up in the
            // delivery org, and logs the ids returned.
            List<Long> lstStockId = (List)DispatchServiceHelper.invokeBizService("scmc", "im", "IWareHouseService", "getAllSetupWarehouseIDs", new Object[]{invOrgIds});
            LOG.info("仓库id集合：" + JSONObject.toJSONString(lstStockId));
            filter = new QFilter("id", "in", lstStockId);
        }

        filterParameter.setFilter(filter);
    }

    private void setPositionFilter(ListFilterParameter filterParameter, int index) {
        DynamicObject stock = (DynamicObject)this.getModel().getValue("warehouse", index);
        QFilter filter;
        // An empty warehouse on the row blocks the location picker and asks for the warehouse
        // first.
        if (stock == null) {
            filter = F7Utils.getEveFalseFilter();
            NotificationUtil.showDefaultTipNotify("请先录入仓库。", this.getView());
        } else {
            long stockId = DynamicObjectUtils.getPkValue(stock);
            filter = F7Util.getErpStockPositionidFilter(stockId);
        }

        filterParameter.setFilter(filter);
    }

    private void setBizDeptFilter(ListFilterParameter filterParameter) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("deliveryorg");
        if (org == null) {
            NotificationUtil.showDefaultTipNotify("请先填写发货组织。", this.getView());
            QFilter filter = F7Utils.getEveFalseFilter();
            filterParameter.setFilter(filter);
        } else {
            long orgId = DynamicObjectUtils.getPkValue(org);
            // Departments are the administrative orgs related to the delivery org. An empty result
            // leaves the picker unfiltered.
            List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
            if (!CollectionUtils.isEmpty(deptIds)) {
                QFilter filter = new QFilter("id", "in", deptIds);
                filterParameter.setFilter(filter);
            }

        }
    }

    private void setGoodsFilter(ListFilterParameter filterParameter) {
        QFilter filter = F7Util.getMaterialFilter("material");
        // A null material filter means inventory info could not be read. An error is shown and
        // nothing can be picked.
        if (filter == null) {
            this.getView().showErrorNotification("物料库存信息异常，请检查。");
            filter = F7Utils.getEveFalseFilter();
        }

        filterParameter.setFilter(filter);
    }

    private void beforeProduceDatePostBack(BeforeFieldPostBackEvent e, int rowIndex) {
        // A blank or unparseable value gives null, and the post-back goes on unchecked. So does a
        // material without shelf-life management.
        Date date = DateUtil.getDateFormat(CommonUtil.formatStringToEmpty(e.getValue()));
        if (date == null) {
        } else {
            DynamicObject entryEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            DynamicObject materialInvInfo = DynamicObjectUtils.getDynamicObject(entryEntity, "material");
            boolean enableShelfLifeMgr = DynamicObjectUtils.getBoolean(materialInvInfo, "enableshelflifemgr");
            if (!enableShelfLifeMgr) {
            } else {
                Date oldProduceDate = DynamicObjectUtils.getDate(entryEntity, "producedate");
                Date oldExpiryDate = DynamicObjectUtils.getDate(entryEntity, "expirydate");
                DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryEntity, "goodsid");
                String goodsName = DynamicObjectUtils.getString(goods, "name");
                String shelfLifeUnit = DynamicObjectUtils.getString(materialInvInfo, "shelflifeunit");
                int shelfLife = DynamicObjectUtils.getInt(materialInvInfo, "shelflife");
                String calculationForEndDate = DynamicObjectUtils.getString(materialInvInfo, "calculationforenddate");
                // The expiry date is computed forward from the new produce date, using the
                // material's shelf-life unit, length and end-date calculation method.
                Date expiryDate = ShelfLifeDateHelper.shelfLifeDateCal(shelfLifeUnit, shelfLife, date, calculationForEndDate);
                // A computed expiry before the produce date means the material's shelf-life
                // settings are inconsistent. The entry is refused: the error is shown, the cell is
                // refreshed back to its model value, and the post-back is cancelled.
                if (expiryDate.before(date)) {
                    String newExpiryDateStr = DateUtil.getDateFormat(expiryDate);
                    String newProduceDateStr = DateUtil.getDateFormat(date);
                    String msg = String.format("第%s行的物料[%s]根据生产日期计算出的到期日期[%s]小于生产日期[%s]，不允许录入,请确认物料库存信息保质期到期日计算方式和保质期设置", rowIndex + 1, goodsName, newExpiryDateStr, newProduceDateStr);
                    this.getView().showErrorNotification(msg);
                    this.getView().updateView("producedate", rowIndex);
                    e.setCancel(true);
                } else {
                    // Passes the old and new date pairs on for the overdue check, which either
                    // writes both dates or asks the user.
                    this.showExpiryDateConfirm(rowIndex, materialInvInfo, oldExpiryDate, expiryDate, oldProduceDate, date, goodsName);
                }

            }
        }
    }

    private void beforeExpiryDatePostBack(BeforeFieldPostBackEvent e, int rowIndex) {
        Date date = DateUtil.getDateFormat(CommonUtil.formatStringToEmpty(e.getValue()));
        if (date == null) {
        } else {
            DynamicObject entryEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            DynamicObject materialInvInfo = DynamicObjectUtils.getDynamicObject(entryEntity, "material");
            boolean enableShelfLifeMgr = DynamicObjectUtils.getBoolean(materialInvInfo, "enableshelflifemgr");
            if (!enableShelfLifeMgr) {
            } else {
                Date oldProduceDate = DynamicObjectUtils.getDate(entryEntity, "producedate");
                Date oldExpiryDate = DynamicObjectUtils.getDate(entryEntity, "expirydate");
                DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryEntity, "goodsid");
                String goodsName = DynamicObjectUtils.getString(goods, "name");
                String shelfLifeUnit = DynamicObjectUtils.getString(materialInvInfo, "shelflifeunit");
                int shelfLife = DynamicObjectUtils.getInt(materialInvInfo, "shelflife");
                String calculationForEndDate = DynamicObjectUtils.getString(materialInvInfo, "calculationforenddate");
                Date produceDate = oldProduceDate;
                // For any calculation method other than "2", the produce date is worked back from
                // the entered expiry date by passing the shelf life negated. Example: shelf life
                // 30 is passed as -30. With "2", the row's existing produce date is kept.
                if (!StringUtils.equals("2", calculationForEndDate)) {
                    // The negated shelf life runs the same helper backwards.
                    produceDate = ShelfLifeDateHelper.shelfLifeDateCal(shelfLifeUnit, shelfLife * -1, date, calculationForEndDate);
                } else if (produceDate != null && date.before(produceDate)) {
                    if (oldExpiryDate != null && oldExpiryDate.before(produceDate)) {
                        oldExpiryDate = null;
                    }

                    // Reached only with method "2" when the entered expiry is before the kept
                    // produce date. The entry is refused: a tip is shown, the cell is refreshed,
                    // and the post-back is cancelled.
                    String newExpiryDateStr = DateUtil.getDateFormat(date);
                    String newProduceDateStr = DateUtil.getDateFormat(produceDate);
                    String msg = String.format("第%s行的商品[%s]到期日期[%s]小于生产日期[%s]，不允许录入,请确认物料库存信息保质期到期日计算方式和保质期设置", rowIndex + 1, goodsName, newExpiryDateStr, newProduceDateStr);
                    NotificationUtil.showDefaultTipNotify(msg, this.getView());
                    this.getView().updateView("expirydate", rowIndex);
                    e.setCancel(true);
                    return;
                }

                // Every other path goes to the overdue check with the entered expiry and the kept
                // or computed produce date.
                this.showExpiryDateConfirm(rowIndex, materialInvInfo, oldExpiryDate, date, oldProduceDate, produceDate, goodsName);
            }
        }
    }

    private void showQueryInventory() {
        Map<String, Object> customParams = new HashMap(5);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The stock list is scoped by the delivery branch as owner. Stock org and currency are
        // added only when set, since an id of 0 means none is chosen.
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "deliverybranch");
        customParams.put("owner", branchId);
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "deliveryorg");
        if (orgId > 0L) {
            customParams.put("stockOrgId", Collections.singletonList(orgId));
        }

        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currency");
        if (currencyId > 0L) {
            customParams.put("currency", currencyId);
        }

        Set<Long> itemIds;
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With rows selected, the list is narrowed to their goods ids. Rows without goods are
        // skipped, and the set removes duplicate goods.
        if (selectRows != null && selectRows.length > 0) {
            DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
            if (!CollectionUtils.isEmpty(entryEntities)) {
                itemIds = new HashSet();
                int[] rows = selectRows;
                int rowCount = selectRows.length;

                for(int i = 0; i < rowCount; ++i) {
                    int selectRow = rows[i];
                    DynamicObject entryRow = entryEntities.get(selectRow);
                    long goodsId = DynamicObjectUtils.getPkValue(entryRow, "goodsid");
                    if (goodsId > 0L) {
                        itemIds.add(goodsId);
                    }
                }

                customParams.put("itemIdSet", itemIds);
            }
        }

        customParams.put("extQTyShow", Boolean.TRUE);
        // Opens the available-inventory list as a modal, with extQTyShow set to true.
        ListShowParameter listShowParameter = FormShowUtils.openNewList("", "ocpos_valiableinv_stand", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        this.getView().showForm(listShowParameter);
    }

    private void showExpiryDateConfirm(int rowIndex, DynamicObject materialInvInfo, Date oldExpiryDate, Date newExpiryDate, Date oldProduceDate, Date newProduceDate, String goodsName) {
        String leadTimeUnit = materialInvInfo.getString("leadtimeunit");
        int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout");
        // The overdue cut-off comes from ShelfLifeDateHelper here, while the multi-row version
        // uses MatchRuleOutHelper.
        Date overdueDate = ShelfLifeDateHelper.getDateOfOverdue(leadTimeUnit, dateOfOverdueForOut, newExpiryDate);
        // Compared against today's date from the time service, not against the current time of
        // day.
        Date nowDate = TimeServiceHelper.today();
        boolean dateOver = nowDate.after(overdueDate);
        List<Map<String, Object>> alertMsgList = new ArrayList(2);
        // An overdue date raises a confirmation whose payload confirmCallBack uses to write the
        // new dates or clear both. The post-back itself is not cancelled on this path.
        if (dateOver) {
            Map<String, Object> params = new HashMap(5);
            String newProduceDateStr = newProduceDate != null ? DateUtil.getDateFormat(newProduceDate) : null;
            params.put("newProduceDate", newProduceDateStr);
            String oldProduceDateStr = oldProduceDate != null ? DateUtil.getDateFormat(oldProduceDate) : null;
            params.put("oldProduceDate", oldProduceDateStr);
            String newExpiryDateStr = newExpiryDate != null ? DateUtil.getDateFormat(newExpiryDate) : null;
            params.put("newExpiryDate", newExpiryDateStr);
            String oldExpiryDateStr = oldExpiryDate != null ? DateUtil.getDateFormat(oldExpiryDate) : null;
            params.put("oldExpiryDate", oldExpiryDateStr);
            params.put("index", rowIndex);
            alertMsgList.add(params);
            ConfirmCallBackListener cb = new ConfirmCallBackListener("MaterialLifeDate", this);
            String msg = String.format("第%s行的物料[%s]到期日期为[%s],即将过期或者已经过期，是否允许录入？", rowIndex + 1, goodsName, newExpiryDateStr);
            this.getView().showConfirm(msg, (String)null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, (String)null, SerializationUtils.toJsonString(alertMsgList));
        } else {
            // When not overdue, both dates are written in init mode so no change handlers fire,
            // and then both cells are refreshed.
            this.getModel().beginInit();
            this.getModel().setValue("producedate", newProduceDate, rowIndex);
            this.getModel().setValue("expirydate", newExpiryDate, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("producedate", rowIndex);
            this.getView().updateView("expirydate", rowIndex);
        }

    }

    private long getDeptId(DynamicObject operator) {
        long deptId = 0L;
        // Takes the first department that getDeptIds returns, or 0 when there is none.
        List<Long> deptIds = this.getDeptIds(operator);
        if (!CollectionUtils.isEmpty(deptIds)) {
            deptId = deptIds.get(0);
        }

        return deptId;
    }

    private long getInvOrgId(DynamicObject branch) {
        // An empty branch or sale org gives id 0, which is passed to the lookup as is.
        long saleOrgId = DynamicObjectUtils.getPkValue(branch, "saleorg");
        return InventoryUtils.getDefaultInvOrgId(saleOrgId);
    }

    private List<Long> getDeptIds(DynamicObject operator) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "deliveryorg");
        // All administrative orgs under the delivery org are intersected with the operator user's
        // departments. If either list is empty, the user's departments are returned unfiltered.
        List<Long> deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), Long.valueOf(orgId));
        long operatorId = DynamicObjectUtils.getPkValue(operator, "operatorid");
        List<Long> userDeptIds = UserServiceHelper.getUserDepartment(operatorId, false);
        if (!CollectionUtils.isEmpty(deptIds) && !CollectionUtils.isEmpty(userDeptIds)) {
            userDeptIds.retainAll(deptIds);
            return userDeptIds;
        } else {
            return userDeptIds;
        }
    }

    private List<Long> getInvOrgIds(DynamicObject branch) {
        long saleOrgId = DynamicObjectUtils.getPkValue(branch, "saleorg");
        return InventoryUtils.getInvOrgIds(saleOrgId);
    }

    private DataSetBuilder getGoodsDataBuilder() {
        List<Field> fields = new ArrayList(2);
        // Column names must match what initMaterial joins on ("material") and selects ("index").
        fields.add(new Field("index", DataType.IntegerType));
        fields.add(new Field("material", DataType.LongType));
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        // An in-memory builder fed by goodsIdChanged and built once all changed rows have been
        // appended.
        return Algo.create("goodsid").createDataSetBuilder(meta);
    }

    private String getGoodsMaterialInvInfoFields() {
        // The null-to-0 mapping marks joined rows that have no inventory-info record.
        String[] fields = new String[]{"index", "case when id is null then 0 else id end as id"};
        return StringUtils.join(fields, ',');
    }
}
