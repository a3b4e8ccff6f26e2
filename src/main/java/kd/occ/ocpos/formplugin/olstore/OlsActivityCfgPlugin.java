/*
 * Drives the online-store activity configuration bill: it gives a new bill a whole-day time window
 * and keeps the organization range and the channel classification exclusive of each other.
 * Whichever of the two was chosen rebuilds the branch tree entry. The item list is filled from
 * modal list pickers whose close callbacks are routed by action id. On save or submit it checks
 * the date order and, in partial-item mode, that the item list is not empty, then queries audited,
 * enabled activities in ocpos_olsactivitycfg for overlapping item coverage according to the
 * itemselected mode. Audit sets the activity status from the current time and unaudit clears it.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.business.handle.SetBranchRangeHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocpos.business.olstore.ItemHelper;
import kd.occ.ocpos.common.enums.ActivityTypeEnum;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * @Description: 活动配置表单插件
 */
public class OlsActivityCfgPlugin extends AbstractBillPlugIn {

    /**
     * Both bounds are built from the current day, so a new bill covers today only by default, for
     * example today 00:00:00 to today 23:59:59.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        Date startTime = new Date();
        // 设置开始时间为0:0:0
        startTime.setHours(0);
        startTime.setMinutes(0);
        startTime.setSeconds(0);
        this.getModel().setValue("starttime", startTime);
        Date endTime = new Date();
        // 设置结束时间为23:59:59
        endTime.setHours(23);
        endTime.setMinutes(59);
        endTime.setSeconds(59);
        this.getModel().setValue("endtime", endTime);
    }

    // 注册监听
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The btn_* buttons reach click through click listeners, while the bar_* toolbars are
        // registered for item clicks.
        this.addClickListeners("btn_item", "btn_itembrand", "btn_itemclass", "btn_itemlabel");
        this.addItemClickListeners("bar_item", "bar_itembrand", "bar_itemclass", "bar_itemlabel");
    }

    /**
     * Each button opens a picker on one source entity; the second argument becomes the
     * close-callback action id that closedCallBack switches on to learn which entity the returned
     * rows belong to. Keys outside the four cases are ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String btnKey = ctrl.getKey();
        switch (btnKey) {
            case "btn_item":
                showPage("ocdbd_iteminfo", "itemck");
                break;
            case "btn_itemclass":
                showPage("mdr_item_class", "itemclassck");
                break;
            case "btn_itembrand":
                showPage("mdr_item_brand", "itembrandck");
                break;
            case "btn_itemlabel":
                showPage("ocdbd_item_label", "itemlabelck");
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel dataModel = this.getView().getModel();
        // An empty change set means nothing changed, so the handler returns before it reads the
        // first change.
        if (e.getChangeSet().length <= 0)
            return;
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            // Organization range and channel classification are alternative sources for the same
            // branch tree: choosing one clears the other and rebuilds branchreeentryentity from
            // the new value.
            case "orgrange":
                DynamicObjectCollection customerGroup = (DynamicObjectCollection)dataModel.getValue("channelclassification");
                if (customerGroup != null && customerGroup.size() > 0) {
                    // The clearing runs between beginInit and endInit, so it is applied as
                    // initialization rather than as a user edit and does not drive the
                    // channelclassification case of this handler, which would clear orgrange in
                    // turn.
                    dataModel.beginInit();
                    dataModel.setValue("channelclassification", null);
                    this.getView().updateView("channelclassification");
                    dataModel.endInit();
                }
                DynamicObjectCollection range = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();

                // true is passed for the organization range and false for the channel
                // classification; both calls write into the same tree entry and its applyorgid and
                // branchid fields.
                SetBranchRangeHelper.setBranchRange(dataModel, range, true, "branchreeentryentity", "applyorgid", "branchid");
                expand();
                break;
            case "channelclassification":
                DynamicObjectCollection orgRange = (DynamicObjectCollection)dataModel.getValue("orgrange");
                if (orgRange != null && orgRange.size() > 0) {
                    this.getView().getModel().beginInit();
                    this.getView().getModel().setValue("orgrange", null);
                    this.getView().updateView("orgrange");
                    this.getView().getModel().endInit();

                }
                DynamicObjectCollection group = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();

                SetBranchRangeHelper.setBranchRange(dataModel, group, false, "branchreeentryentity", "applyorgid", "branchid");
                expand();
                break;
            case "controlmethod":
                String controlMethod = String.valueOf(e.getChangeSet()[0].getNewValue());
                // Only the value "A" deletes the branch rows; any other control method keeps them.
                if ("A".equals(controlMethod)) {
                    //全部门店
                    dataModel.deleteEntryData("branchreeentryentity");
                }
                break;
            // Changing the selection mode discards every item list row, because checkItemIsExist
            // judges the list by the current mode's rules and rows picked under another mode would
            // be checked under the wrong ones.
            case "itemselected":
                this.getModel().deleteEntryData("itemlistentry");
                break;
        }
    }

    /**
     * Returns early when the picker closes without rows. Otherwise the action id set in showPage
     * picks the entity type under which ItemHelper fills the itemlistentry collection of the data
     * entity, and the grid is refreshed once after the switch.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (e.getReturnData() == null)
            return;
        ListSelectedRowCollection returnDatas = (ListSelectedRowCollection)e.getReturnData();
        String callBack = e.getActionId();
        DynamicObjectCollection itemEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("itemlistentry");
        switch (callBack) {
            case "itemck":
                ItemHelper.fillItemEntity(returnDatas, itemEntry, "ocdbd_iteminfo");
                break;
            case "itemclassck":
                ItemHelper.fillItemEntity(returnDatas, itemEntry, "mdr_item_class");
                break;
            case "itembrandck":
                ItemHelper.fillItemEntity(returnDatas, itemEntry, "mdr_item_brand");
                break;
            case "itemlabelck":
                ItemHelper.fillItemEntity(returnDatas, itemEntry, "ocdbd_item_label");
                break;
        }
        this.getView().updateView("itemlistentry");
    }

    /**
     * For save and submit the checks run in a fixed order: date order and list emptiness need only
     * the model, and the conflict check, which queries the database, comes last; the first
     * KDBizException thrown stops the remaining checks.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate)e.getSource();
        String key = op.getOperateKey();
        if (key.equals("save") || key.equals("submit")) {
            //判断开始时间
            checkDate();
            //判断分录是否为空
            checkEntryIsEmpty();
            //判断活动与其他活动的冲突
            checkItemIsExist();
        }
        // The status is computed from the clock at audit time, so it reflects the moment of audit.
        if (key.equals("audit")) {
            //设置活动状态
            setActivityStatus();
        }
        // 反审核时，清空活动状态
        if (key.equals("unaudit")) {
            this.getModel().setValue("activitystatus", null);
        }
    }

    /**
     * 校验分录是否为空
     */
    public void checkEntryIsEmpty() {
        // itemselected "3" is the partial-item mode; the other modes may be saved with an empty
        // list.
        String itemselected = (String)this.getModel().getValue("itemselected");
        // 部分商品设置时，校验商品清单是否有数据
        if (itemselected.equals("3")) {
            DynamicObjectCollection itemlistentry = this.getModel().getEntryEntity("itemlistentry");
            if (itemlistentry.size() < 1)
                throw new KDBizException(ResManager.loadKDString("商品清单不能为空。", "OlsActivityCfgPlugin", "occ-ocpos-formplugin"));
        }
    }

    /**
     * 校验开始时间和结束时间
     */
    public void checkDate() {
        Date startTime = (Date)this.getModel().getValue("starttime");
        Date endTime = (Date)this.getModel().getValue("endtime");
        // A missing bound skips the check and equal bounds pass; only a start strictly later than
        // the end is rejected.
        if ((startTime != null && endTime != null) && (startTime.compareTo(endTime)) > 0)
            throw new KDBizException(ResManager.loadKDString("活动开始日期不能大于活动结束日期", "OlsActivityCfgPlugin", "occ-ocpos-formplugin"));
    }

    /**
     * 设置活动状态
     */
    public void setActivityStatus() {
        Date startTime = (Date)this.getModel().getValue("starttime");
        Date endTime = (Date)this.getModel().getValue("endtime");
        // With a window of today 00:00:00 to 23:59:59 and an audit at noon, now is after the start
        // and before the end, so the enable value is written; an audit at noon on the next day
        // writes the disable value.
        Date nowTime = new Date();
        // 当前时间，小于开始时间，活动状态为【未生效】
        if (nowTime.compareTo(startTime) < 0) {
            this.getModel().setValue("activitystatus", ActivityTypeEnum.getValue("invalid"));
        } else if (nowTime.compareTo(startTime) > 0 && nowTime.compareTo(endTime) < 0) {
            // 当前时间在开始时间和结束时间中间，状态为【生效中】
            this.getModel().setValue("activitystatus", ActivityTypeEnum.getValue("enable"));
        } else if (nowTime.compareTo(endTime) > 0) {
            // 当前时间，大于结束时间，活动状态为【活动过期】
            this.getModel().setValue("activitystatus", ActivityTypeEnum.getValue("disable"));
        }
    }

    /**
     * 活动冲突校验处理，【活动状态】为生效中，【是否有效】为是，【单据状态】已审核的活动
     */
    public void checkItemIsExist() {
        // 商品选择方式
        String itemselected = (String)this.getModel().getValue("itemselected");
        QFilter qFilter;
        DynamicObjectCollection result;
        // 选择全部商品时，查询是否有其他的活动
        if (itemselected.equals("1")) {
            // All-items mode conflicts with any audited (billstatus C), enabled activity whose
            // activitystatus is "1", whatever that activity's own mode, because covering every
            // item overlaps any other coverage.
            qFilter = new QFilter("activitystatus", "=", "1");
            qFilter.and("enable", "=", "1");
            qFilter.and("billstatus", "=", "C");
            result = QueryServiceHelper.query("ocpos_olsactivitycfg", "billno", qFilter.toArray());
            if (result.size() > 0)
                throw new KDBizException(ResManager.loadKDString("全部商品中已存在参与其他活动的商品。", "OlsActivityCfgPlugin", "occ-ocpos-formplugin"));
        } else if (itemselected.equals("2")) {
            // 商品除外，查询是否存在【全部商品】或【商品除外】的活动
            // 当前的商品清单
            DynamicObjectCollection items = this.getModel().getEntryEntity("itemlistentry");
            // Mode "2" first conflicts with any "all items" or other "except items" activity, then
            // checks the whole list against mode-"3" activities.
            qFilter = new QFilter("itemselected", "in", Arrays.asList("1", "2"));// 商品选择方式：全部商品、商品除外
            qFilter.and("activitystatus", "=", "1");
            qFilter.and("enable", "=", "1");
            qFilter.and("billstatus", "=", "C");
            result = QueryServiceHelper.query("ocpos_olsactivitycfg", "billno", qFilter.toArray());
            if (result.size() > 0)
                throw new KDBizException(ResManager.loadKDString("全部商品除外中已存在参与其他活动的商品。", "OlsActivityCfgPlugin", "occ-ocpos-formplugin"));
            // 当前单据的数据为清单，校验是否商品和商品分类是否存在冲突
            if (!CollectionUtils.isEmpty(items)) {
                // The ids of the current list are split into items and item classes; a row adds to
                // either list, both or neither, depending on which references it holds.
                List<Long> itemIds = new ArrayList<>();
                List<Long> classIds = new ArrayList<>();
                for (DynamicObject item : items) {
                    DynamicObject itemDy = DynamicObjectUtil.getDynamicObject(item, "itemid");
                    if (itemDy != null)
                        itemIds.add((long)itemDy.getPkValue());
                    DynamicObject classDy = DynamicObjectUtil.getDynamicObject(item, "itemclassid");
                    if (classDy != null)
                        classIds.add((long)classDy.getPkValue());
                }
                // This matches mode-"3" activities that have a list row whose item is none of the
                // listed items. The class filter below does the same for the item classes.
                QFilter qFilter1 = null;
                if (!itemIds.isEmpty()) {
                    // For a list holding items 10 and 11, an audited partial-item activity with a
                    // row on item 12 matches "not in" and is reported, while one that lists only
                    // item 10 does not match through this filter.
                    qFilter1 = new QFilter("itemlistentry.itemid", "not in", itemIds);
                    qFilter1.and("itemselected", "=", "3");// 商品清单属性【商品选择方式】为“部分商品”
                    qFilter1.and("activitystatus", "=", "1");
                    qFilter1.and("enable", "=", "1");
                    qFilter1.and("billstatus", "=", "C");
                }
                QFilter qFilter2 = null;
                // Rows with no item class add no class condition.
                if (!classIds.isEmpty()) {
                    qFilter2 = new QFilter("itemlistentry.itemclassid", "not in", classIds);
                    qFilter2.and("itemselected", "=", "3");
                    qFilter2.and("activitystatus", "=", "1");
                    qFilter2.and("enable", "=", "1");
                    qFilter2.and("billstatus", "=", "C");
                }
                // orFilter accepts a null on either side; when the list has neither items nor
                // classes, qFilter3 is null and no query runs.
                QFilter qFilter3 = orFilter(qFilter1, qFilter2);
                if (qFilter3 != null) {
                    result = QueryServiceHelper.query("ocpos_olsactivitycfg", "billno", qFilter3.toArray());
                    if (result.size() > 0)
                        throw new KDBizException(ResManager.loadKDString("全部商品除外中存在参与其他活动的商品。",
                            "OlsActivityCfgPlugin", "occ-ocpos-formplugin"));
                }
            }
        } else if (itemselected.equals("3")) {
            // 部分商品，需要判断商品和商品分类是否存在活动
            // 当前的商品清单
            DynamicObjectCollection items = this.getModel().getEntryEntity("itemlistentry");
            // Partial-item mode first conflicts with any all-items activity; except-items
            // activities are handled row by row below, since they conflict only when they do not
            // exclude that row's item or class.
            qFilter = new QFilter("itemselected", "=", "1"); // 商品选择方式：全部商品
            qFilter.and("activitystatus", "=", "1");
            qFilter.and("enable", "=", "1");
            qFilter.and("billstatus", "=", "C");
            result = QueryServiceHelper.query("ocpos_olsactivitycfg", "billno", qFilter.toArray());
            if (result.size() > 0) {
                throw new KDBizException(ResManager.loadKDString("选择的商品存在参与其他活动中。", "OlsActivityCfgPlugin", "occ-ocpos-formplugin"));
            }
            // 当前单据的数据为清单，校验是否商品和商品分类是否存在冲突
            if (!CollectionUtils.isEmpty(items)) {
                // i is the 1-based row number used in messages; each conflicting row adds one
                // sentence and all of them are thrown together after the loop, so conflicts on
                // rows 2 and 4 give both messages in one exception.
                int i = 1;
                StringBuilder msg = new StringBuilder();
                for (DynamicObject item : items) {
                    DynamicObject itemDy = DynamicObjectUtil.getDynamicObject(item, "itemid");
                    // type picks the message: "1" reports an item row and "2" an item class row; a
                    // conflicting row of any other type adds no text, and with no text nothing is
                    // thrown.
                    String type = item.getString("type");
                    DynamicObject classDy = DynamicObjectUtil.getDynamicObject(item, "itemclassid");
                    // Four conditions are ORed: a mode-"3" list holding this item or this class,
                    // and a mode-"2" list with no row on this item or no row on this class.
                    QFilter qFilter1 = null;
                    QFilter qFilter4 = null;
                    if (itemDy != null) {
                        long itemId = (long)itemDy.getPkValue();
                        qFilter1 = new QFilter("itemlistentry.itemid", "=", itemId);
                        qFilter1.and("itemselected", "=", "3");// 商品清单属性【商品选择方式】为“部分商品”
                        qFilter1.and("activitystatus", "=", "1");
                        qFilter1.and("enable", "=", "1");
                        qFilter1.and("billstatus", "=", "C");
                        qFilter4 = new QFilter("itemselected", "=", "2");// 商品清单属性【商品选择方式】为“商品除外”
                        // excludeListed narrows qFilter4 to except-items activities whose list
                        // does not contain this item, so an activity that already excludes the
                        // item is no conflict.
                        excludeListed(qFilter4, new QFilter("itemlistentry.itemid", "=", itemId));
                        qFilter4.and("activitystatus", "=", "1");
                        qFilter4.and("enable", "=", "1");
                        qFilter4.and("billstatus", "=", "C");
                    }
                    QFilter qFilter2 = null;
                    QFilter qFilter3 = null;
                    if (classDy != null) {
                        long classId = (long)classDy.getPkValue();
                        qFilter2 = new QFilter("itemlistentry.itemclassid", "=", classId);
                        qFilter2.and("itemselected", "=", "3");// 商品清单属性【商品选择方式】为“部分商品”
                        qFilter2.and("activitystatus", "=", "1");
                        qFilter2.and("enable", "=", "1");
                        qFilter2.and("billstatus", "=", "C");
                        qFilter3 = new QFilter("itemselected", "=", "2");
                        excludeListed(qFilter3, new QFilter("itemlistentry.itemclassid", "=", classId));// 商品除外，清单中没有此分类
                        qFilter3.and("activitystatus", "=", "1");
                        qFilter3.and("enable", "=", "1");
                        qFilter3.and("billstatus", "=", "C");
                    }
                    // Up to four filters are joined with or; a row with neither an item nor a
                    // class leaves qFilter5 null and is skipped without a query.
                    QFilter qFilter5 = orFilter(orFilter(orFilter(qFilter1, qFilter2), qFilter3), qFilter4);
                    if (qFilter5 != null && QueryServiceHelper.query("ocpos_olsactivitycfg", "billno", qFilter5.toArray()).size() > 0) {
                        if (type.equals("1")) {
                            msg.append(String.format(ResManager.loadKDString("第%1$s行，商品已存在之前的活动配置中。", "OlsActivityCfgPlugin", "occ-ocpos-formplugin"), i));
                        } else if (type.equals("2")) {
                            msg.append(String.format(ResManager.loadKDString("第%1$s行，商品分类已存在之前的活动配置中。", "OlsActivityCfgPlugin", "occ-ocpos-formplugin"), i));
                        }
                    }
                    i += 1;
                }
                String showMsg = msg.toString();
                if (!StringUtils.isEmpty(showMsg))
                    throw new KDBizException(showMsg);
            }

        }
    }

    /**
     * Joins two optional filters with or, returning the other one when one is null and null when
     * both are.
     */
    private static QFilter orFilter(QFilter first, QFilter second) {
        if (first == null)
            return second;
        return second == null ? first : first.or(second);
    }

    /**
     * Runs a separate query for the ids of except-items activities that match listed, then adds an
     * id not-in condition to filter; listed itself gains the itemselected condition. If activities
     * 7 and 9 list item 10, filter excludes ids 7 and 9; if none list it, filter gets no id
     * condition and every except-items activity meeting its other conditions stays.
     */
    private void excludeListed(QFilter filter, QFilter listed) {
        listed.and("itemselected", "=", "2");
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocpos_olsactivitycfg", "id", listed.toArray()))
            ids.add(row.get("id"));
        if (!ids.isEmpty())
            filter.and("id", "not in", ids);
    }

    /**
     * 刷新并展开分支机构树形分录
     */
    public void expand() {
        // The tree entry is refreshed before its control is fetched, so expanding and selecting
        // act on the rebuilt rows.
        this.getView().updateView("branchreeentryentity");
        TreeEntryGrid grid = this.getView().getControl("branchreeentryentity");
        grid.setCollapse(false);
        grid.selectRows(-1);
    }

    /**
     * 点击按钮打开列表选择页面
     *
     * @param datasourceFormid 数据表标识
     * @param callbacktag 回调
     */
    public void showPage(String datasourceFormid, String callbacktag) {
        // Only records passing the common status filter from F7Utils are offered; the list opens
        // modally, and the CloseCallBack bound to this plugin with callbacktag routes the
        // selection back to closedCallBack.
        QFilter filter = F7Utils.getCommonStatusFilter();
        ListShowParameter listParam = FormShowUtils.openChooseList(null, datasourceFormid, ShowType.Modal,
                Arrays.asList(filter.toArray()), true, true);
        // 弹出窗口回调
        listParam.setCloseCallBack(new CloseCallBack(this, callbacktag));
        this.getView().showForm(listParam);
    }

}
