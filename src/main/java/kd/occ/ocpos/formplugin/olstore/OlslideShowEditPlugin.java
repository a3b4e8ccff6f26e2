/*
 * Edits carousel (slide-show) entries and their store scope. Clicking a row's picture opens a
 * modal picker, and the returned url is written back to the focused row. Choosing a channel group
 * or a store range clears the other one and rebuilds the tree entry, which is then expanded. For
 * the jump-object F7, the row's jump type drives two steps: a filter before selection, and a
 * generated "view:" link after it. A newly added slide row, opened with custom params, gets a sort
 * number one above the row before it.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.business.handle.SetBranchRangeHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * The class registers itself as both an F7 listener and a click listener in registerListener; the
 * callbacks below depend on that wiring.
 */
public class OlslideShowEditPlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes clicks on the picture control reach beforeClick, which opens the picture selector.
        this.addClickListeners("picture");
        BasedataEdit f7 = this.getControl("jumpobject");
        f7.addAfterF7SelectListener(this);
        // The before-select listener narrows the jumpobject list, and the after-select listener
        // builds the jump url from the pick.
        f7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        if (StringUtils.equals("picture", source.getKey())) {
            showImageSelector();
        }
    }

    private void showImageSelector() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ocpos_selectpicture");
        // The "picture" action id ties the dialog's close back to closedCallBack, which checks
        // that id before writing a value.
        parameter.setCloseCallBack(new CloseCallBack(this, "picture"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A dialog closed without returning data leaves the row untouched.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        if (StringUtils.equals("picture", closedCallBackEvent.getActionId())) {
            AbstractGrid grid = this.getView().getControl("entryentity");
            // The url goes to whichever entryentity row has focus when the dialog closes, which is
            // the row that was clicked.
            int row = grid.getEntryState().getFocusRow();
            String url = (String)closedCallBackEvent.getReturnData();
            getModel().setValue("picture", url, row);

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas != null && changeDatas.length > 0) {
            IDataModel model = this.getView().getModel();
            String fieldName = e.getProperty().getName();
            switch (fieldName) {
                case "channelgroup":
                    // 门店范围有值时清空门店范围
                    DynamicObjectCollection orgRange = (DynamicObjectCollection)model.getValue("orgrange");
                    if (orgRange != null && orgRange.size() > 0) {
                        // beginInit and endInit wrap the clearing so it does not raise a
                        // property-changed event of its own. Otherwise clearing orgrange would run
                        // the orgrange case and clear the channel group just chosen. The value is
                        // set in init mode, so updateView is what refreshes the screen.
                        this.getView().getModel().beginInit();
                        this.getView().getModel().setValue("orgrange", null);
                        this.getView().updateView("orgrange");
                        this.getView().getModel().endInit();
                    }
                    DynamicObjectCollection group =
                        (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
                    // The tree entry is rebuilt from the chosen groups, with the flag false; the
                    // store-range case below passes true.
                    SetBranchRangeHelper.setBranchRange(
                        model, group, false, "treeentryentity", "org", "branch");
                    expand();
                    break;
                case "orgrange":
                    // 渠道分组有值时清空渠道分组
                    DynamicObjectCollection customerGroup = (DynamicObjectCollection)model.getValue("channelgroup");
                    // This is the same mutual exclusion as above: a chosen store range clears any
                    // channel group without re-entering this handler.
                    if (customerGroup != null && customerGroup.size() > 0) {
                        this.getView().getModel().beginInit();
                        this.getView().getModel().setValue("channelgroup", null);
                        this.getView().updateView("channelgroup");
                        this.getView().getModel().endInit();
                    }
                    DynamicObjectCollection range =
                        (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
                    SetBranchRangeHelper.setBranchRange(
                        model, range, true, "treeentryentity", "org", "branch");
                    expand();
                    break;
                default:  break;
            }
        }
    }

    // 展开树形分录
    private void expand() {
        // The tree entry is refreshed first so the grid has the rebuilt rows before it is
        // expanded.
        this.getView().updateView("treeentryentity");
        TreeEntryGrid grid = this.getView().getControl("treeentryentity");
        grid.setCollapse(false);
        grid.selectRows(-1);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityName = e.getEntryProp().getName();
        // Row defaults apply only when the form was opened with custom params; otherwise added
        // rows are left as they are.
        if (CollectionUtils.isEmpty(customParams)) {
            return;
        }
        // 设置排序默认为递增1
        int insertRow = e.getRowDataEntities()[0].getRowIndex();
        DynamicObjectCollection entryEntity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        switch (entityName) {
            case "entryentity":
                // The first row starts at 1, and each later row takes the previous row's sort plus
                // one. For example, a row inserted after a row with sort 3 gets 4.
                if (insertRow == 0) {
                    this.getView().getModel().setValue("sort", 1, insertRow);
                } else {
                    this.getView().getModel()
                            .setValue("sort", entryEntity.get(insertRow - 1).getInt("sort") + 1, insertRow);
                }
                break;
            default: break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        BasedataEdit source = (BasedataEdit)e.getSource();
        String key = source.getKey();
        // The row comes from entryentity's current row, so the F7 is taken to belong to the
        // focused slide row.
        int row = getModel().getEntryCurrentRowIndex("entryentity");
        switch (key) {
            case "jumpobject":
                String urlPrefix = "view:";
                StringBuilder url = new StringBuilder(urlPrefix);
                DynamicObject currentEntry = getModel().getEntryRowEntity("entryentity", row);
                long jumpObjectId = DynamicObjectUtil.getPkValue(currentEntry, "jumpobject");
                // A zero primary key means nothing was picked, so jumpurl is left as it was.
                if (jumpObjectId == 0) {
                    break;
                }
                String jumpType = currentEntry.getString("jumptype");
                String urlSuffix = "";
                switch (jumpType) {
                    case "ocdbd_market_promote":
                        // 营销活动
                        urlSuffix = "ocpos_promotion_info?promotionid=";
                        break;
                    case "ocdbd_giftset":
                        // 赠品换购
                        urlSuffix = "ocpos_gift_marketing_detail?giftId=";
                        break;
                    case "ocdbd_iteminfo":
                        // 商品详情
                        urlSuffix = "ocpos_itemdetails?itemid=";
                        break;
                    case "ocdbd_olinvitate":
                        // 邀约单
                        urlSuffix = "ocpos_latestnews_info?olinvitationid=";
                        break;
                    // An unknown jump type adds no path, so the url becomes "view:" followed by
                    // just the id.
                    default:break;
                }
                // For example, jump type ocdbd_iteminfo with object id 123 gives
                // "view:ocpos_itemdetails?itemid=123".
                url.append(urlSuffix).append(jumpObjectId);
                // Only invitation links carry the extra sourceviewid parameter, which names the
                // list view.
                if ("ocdbd_olinvitate".equals(jumpType)) {
                    url.append("&sourceviewid=ocpos_latestnews_list");
                }
                getModel().setValue("jumpurl", url, row);
                break;
            default: break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit source = (BasedataEdit)e.getSource();
        String key = source.getKey();
        int row = getModel().getEntryCurrentRowIndex("entryentity");
        switch (key) {
            case "jumpobject":
                DynamicObject currentEntry = getModel().getEntryRowEntity("entryentity", row);
                String jumpType = currentEntry.getString("jumptype");
                // 设置基础过滤
                QFilter filter = new QFilter("status","=", StatusEnum.AUDIT.getValue());
                filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
                switch (jumpType) {
                    case "ocdbd_market_promote":
                        // 营销活动 只能选当前时间在活动时间内的
                        Date nowDate = TimeServiceHelper.now();
                        filter.and("starttime", "<=", nowDate);
                        filter.and("endtime", ">=", nowDate);
                        break;
                    case "ocdbd_giftset":
                        // 赠品换购
                        filter.and("activestatus", "=", 'B');
                        break;
                    case "ocdbd_iteminfo":
                        // 商品详情
                        break;
                    case "ocdbd_olinvitate":
                        // 邀约单
                        filter.and("activitystatus", "=", '1');
                        break;
                    default:break;
                }
                // The combined filter is attached to this F7 lookup only.
                F7Utils.addF7Filter(e, filter);
                break;
            default: break;
        }
    }
}
