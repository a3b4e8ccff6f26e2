/*
 * Mobile search form that collects a date range and opens the purchase list view
 * ocpos_purchaseinfolistm with it. onDataLoad fills both date fields with today. The search button
 * reads them back, formats them as yyyy-MM-dd and passes them as the startdate and enddate custom
 * parameters.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.common.util.DateUtil;

/**
 * 采购信息查询表单插件
 */
public class PurchaseSearchMobPlugin extends ExtBillViewPlugin {
  private static final String searchbtn = "searchbtn";
  private static final String startdate = "startdate";
  private static final String enddate = "enddate";

  @Override
  public DynamicObject onDataLoad(LoadDataEvent event) {
      DynamicObject data = super.onDataLoad(event);
      // DateUtil.asDate turns today's LocalDate into a Date, so both fields start on the current
      // day.
      data.set(startdate, DateUtil.asDate(LocalDate.now()));
      data.set(enddate, DateUtil.asDate(LocalDate.now()));
      return data;
  }

  @Override
  protected void onClick(ClickEvent event) {
      String eventId = event.getId();
      switch (eventId) {
          case searchbtn:
              // The end date sent is the day after the enddate field, or after today when it is empty.
              Date searchStart = ((BillFormData)this.getBillData()).getDate(startdate);
              Date endField = ((BillFormData)this.getBillData()).getDate(enddate);
              Date searchEnd = DateUtil.getBeforeDay(endField != null ? endField : new Date(), -1);
              // An empty start date opens nothing, and the click still falls through to
              // super.onClick.
              if(searchStart != null && searchEnd != null)
              {
                  OpenParam openParam = new OpenParam();
                  openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                  openParam.setShowTitle(Boolean.TRUE);
                  // Plain yyyy-MM-dd text is the same format the list plugin builds with
                  // ISO_LOCAL_DATE when no dates are passed.
                  SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                  openParam.addCustomParam(startdate, simpleDateFormat.format(searchStart));
                  openParam.addCustomParam(enddate, simpleDateFormat.format(searchEnd));
                  openParam.setViewId("ocpos_purchaseinfolistm");
                  ((ExtBillView)this.getView()).showView(openParam);
              }
          break;
      }
      // super.onClick runs for every click, whether or not it was the search button.
      super.onClick(event);
  }
}
