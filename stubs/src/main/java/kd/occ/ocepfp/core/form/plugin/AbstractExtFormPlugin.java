// Mobile-page platform stand-in: AbstractExtFormPlugin, a mobile page's plug-in: its view, its data and the page events.
package kd.occ.ocepfp.core.form.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.form.event.AbstractQueryFilterEvent;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.CloseEvent;
import kd.occ.ocepfp.core.form.event.CountTimeoutEvent;
import kd.occ.ocepfp.core.form.event.CustomEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.GetEnableGroupEvent;
import kd.occ.ocepfp.core.form.event.GoHistoryEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LevelClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.LocationEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.event.PayBackEvent;
import kd.occ.ocepfp.core.form.event.ScanCodeEvent;
import kd.occ.ocepfp.core.form.event.SearchEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.view.base.AbstractFormData;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public abstract class AbstractExtFormPlugin {

    protected ExtDynamicView view;
    protected AbstractFormData billData;

    /** The host hands the plug-in its page. */
    public void setView(ExtDynamicView view) {
        this.view = view;
        this.billData = view.getData();
    }

    public ExtDynamicView getView() {
        return view;
    }

    public ExtDynamicView getDynamicView() {
        return view;
    }

    public AbstractFormData getBillData() {
        return billData;
    }

    /** The platform hands a user's event on the page to its hook. */
    public void dispatch(AbstractQueryFilterEvent event) {
        if (event instanceof ClickEvent) {
            onClick((ClickEvent) event);
        } else if (event instanceof DataChangeEvent) {
            onDataChange((DataChangeEvent) event);
        } else if (event instanceof SelectAllEvent && ((SelectAllEvent) event).isAllSelected()) {
            onRowSelectedAll((SelectAllEvent) event);
        } else if (event instanceof SelectAllEvent) {
            onRowSelected((SelectAllEvent) event);
        } else if (event instanceof CustomEvent) {
            onCustomEvent((CustomEvent) event);
        } else if (event instanceof SelectDataEvent) {
            beforeQueryF7((SelectDataEvent) event);
        }
    }

    /** The platform hands the rows picked in an F7 page to the hook before they fill the field. */
    public void dispatchF7Data(DataChangeEvent event, List<SelectedRow> rows) {
        beforeF7HanderData(event, rows);
    }

    public boolean initView(InitViewEvent event) {
        return true;
    }

    /** The page title: the view id unless a plug-in names it. */
    public String initPageTitle(InitViewEvent event) {
        return view.getViewId();
    }

    public void afterDataLoad(LoadDataEvent event) {
    }

    public void afterBindData(LoadDataEvent event) {
    }

    protected void onClick(ClickEvent event) {
    }

    protected void onDataChange(DataChangeEvent event) {
    }

    public void onMessageCallBack(MessageCallBackEvent event) {
    }

    protected void onRowSelected(SelectAllEvent event) {
    }

    protected void onRowSelectedAll(SelectAllEvent event) {
    }

    protected void beforeQueryF7(SelectDataEvent event) {
    }

    /** Before the rows picked in an F7 page fill the field that opened it. */
    protected void beforeF7HanderData(DataChangeEvent event, List<SelectedRow> rows) {
    }

    protected void onCustomEvent(CustomEvent event) {
    }

    public void onSearch(LoadDataEvent event) {
    }

    public void onSearch(SearchEvent event) {
    }

    public void onPayBack(PayBackEvent event) {
    }

    public void onScanCode(ScanCodeEvent event) {
    }

    public void onLocation(LocationEvent event) {
    }

    public void afterUpdateFlexGroup(GetEnableGroupEvent event, long basefieldId, long auxptyId) {
    }

    public void afterClose(CloseEvent event) {
    }

    public void onGoHistory(GoHistoryEvent event) {
    }

    public void onLevelClick(LevelClickEvent event) {
    }

    public void onCountTimeout(CountTimeoutEvent event) {
    }

    /** The page's required fields all hold a value; else the first missing one is named to the user. */
    protected boolean checkFormRequired() {
        for (String key : view.getRequired()) {
            Object value = billData.get(key);
            if (value == null || value.toString().trim().isEmpty()) {
                view.showMessage("请填写" + key);
                return false;
            }
        }
        return true;
    }

    /** The record that a page opened with an "id" param shows, loaded from the page's entity; else the page's data. */
    protected DynamicObject loadData(LoadDataEvent event) {
        Object id = event.getCustomParam().get("id");
        if (id != null && !id.toString().isEmpty() && !"0".equals(id.toString())) {
            DynamicObject record = host.Store.get().load(view.getViewId(), host.Store.convert(id));
            if (record != null) {
                return record;
            }
        }
        return billData.getDataObject();
    }
}
