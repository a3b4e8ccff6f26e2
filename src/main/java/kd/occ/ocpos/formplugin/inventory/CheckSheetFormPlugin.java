/*
 * Lets the user pick one inventory count bill and hand its id back to the form that opened this
 * dialog. afterCreateNewData seeds the date range and org from the caller's checkdate and org
 * parameters. The btn_query button runs query(), which loads matching im_invcountbill records into
 * the entryentity grid. The btn_confirm button runs returnDataToParent(), which needs exactly one
 * selected row and then closes the view. query() must run before confirming, because the grid
 * starts empty and the returned billid comes from the rows it fills.
 */
package kd.occ.ocpos.formplugin.inventory;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

public class CheckSheetFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_query", "btn_confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Both date bounds start at the caller's checkdate, so the first query covers a single day
        // once query() moves the end bound to the next day.
        getModel().setValue("startdate", customParams.get("checkdate"));
        getModel().setValue("enddate", customParams.get("checkdate"));
        getModel().setItemValueByID("org",customParams.get("org"));
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        switch (ctrl.getKey()) {
            case "btn_query":
                query();
                break;
            case "btn_confirm":
                returnDataToParent();
                break;
        }
    }

    /**
     * 查询盘点单
     */
    private void query() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Bills in status C are left out of every query. Each condition below is added with and,
        // so an empty header matches all other bills.
        QFilter filter = new QFilter("billstatus","!=","C");
        if(!StringUtils.isEmpty(dataEntity.get("countbillno"))){
            filter.and("billno","=",dataEntity.get("countbillno"));
        }
        if(dataEntity.get("startdate")!=null){
            filter.and("biztime",">=",dataEntity.get("startdate"));
            // The end date is only used when a start date is set; an end date on its own adds no
            // bound. It becomes an exclusive bound on the following day, so bills timed later on
            // the end day still match.
            if(dataEntity.getDate("enddate")!=null){
                filter.and("biztime","<",getDayAfter(dataEntity.getDate("enddate")));
            }
        }
        if(dataEntity.get("org")!=null){
            filter.and("org", "=",dataEntity.getDynamicObject("org").getPkValue());
        }

        // The select list from getCheckSheetField must hold every property copied below. A field
        // read here but missing from that list would not be loaded.
        DynamicObject[] invcountbills = BusinessDataServiceHelper.load("im_invcountbill", getCheckSheetField(),filter.toArray());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Earlier results are cleared first, so each query replaces the grid rather than adding to
        // it.
        entryEntity.clear();
        for (DynamicObject invcountbill : invcountbills) {
            DynamicObject entry = new DynamicObject(entryEntity.getDynamicObjectType());
            entry.set("billid", invcountbill.getPkValue());
            entry.set("billno",invcountbill.get("billno"));
            entry.set("schemename",invcountbill.get("schemename"));
            entry.set("schemeid",invcountbill.get("schemeid"));
            entry.set("billstatus",invcountbill.get("billstatus"));
            entry.set("counttype",invcountbill.get("counttype"));
            entry.set("invaccdate",invcountbill.get("invaccdate"));
            entry.set("bizdate",invcountbill.get("biztime"));
            entryEntity.add(entry);
        }
        getView().updateView("entryentity");
    }

    /**
     * 返回选择数据
     */
    private void returnDataToParent(){
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Exactly one selected row is required. Zero or several rows show a tip and keep the
        // dialog open.
        if(selectRows.length == 0){
            NotificationUtil.showDefaultTipNotify("请选择要处理的数据。", this.getView());
            return;
        }else if(selectRows.length > 1){
            NotificationUtil.showDefaultTipNotify("请选择一条数据进行处理。", this.getView());
            return;
        }
        DynamicObject entry = getModel().getEntryEntity("entryentity").get(selectRows[0]);
        // Only the bill's primary key goes back to the caller, taken from the billid column that
        // query() filled.
        getView().returnDataToParent(entry.get("billid"));
        this.getView().close();
    }
    private String getCheckSheetField(){
        return "id,billno,counttype,schemename,schemeid,biztime,billstatus,invaccdate";
    }

    /**
     * Calendar is lenient by default, so setting day 31 to 32 rolls over to the first day of the
     * next month. The time of day is kept, so a midnight end date yields the next midnight.
     */
    private Date getDayAfter(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int days = calendar.get(Calendar.DATE);
        calendar.set(Calendar.DATE,days + 1);
        return calendar.getTime();
    }
}
