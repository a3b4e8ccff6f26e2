/*
 * Updates extra fields on a record in the list of mini-program activity configurations before a
 * list operation runs. beforeDoOperation reads the operation key and acts only when exactly one
 * row is selected. Audit sets activitystatus by comparing the current time with the start and end
 * times, and unaudit clears it. Disablelist and enablelist switch the enable flag and set or clear
 * who disabled the record and when. Each branch loads the row by its primary key from the list's
 * bill form, saves the changed object and refreshes the list.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.enums.ActivityTypeEnum;

/**
 * 小程序活动配置
 * 
 *
 */
public class OlsActivityCfgListPlugin extends AbstractListPlugin {
	/**
	 * Bill status field; audit changes only records whose value is B.
	 */
	public static final String KEY_BILLSTATUS = "billstatus";

	/**
	 * Key of the list control whose selection drives every branch.
	 */
	public static final String BILLLLISTAP = "billlistap";

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate)e.getSource();
        //获取表标识
        String formId = ((IListView)this.getView()).getBillFormId();
        //获取按钮标识
        String key = op.getOperateKey();

        // The selection comes from the list control, so every branch below is skipped when no row
        // or more than one row is selected.
        BillList billList = (BillList)this.getControl(BILLLLISTAP);
        ListSelectedRowCollection listSelectedRowCol = billList.getSelectedRows();
        if (key.equals("audit") && listSelectedRowCol.size()==1) {
        	List<DynamicObject> saveList=new ArrayList<>();
        	 Date nowTime=new Date();
        	
      	   for (ListSelectedRow tempRowDataId : listSelectedRowCol) {
      		   DynamicObject tempRowData= BusinessDataServiceHelper.loadSingle(tempRowDataId.getPrimaryKeyValue() , formId);
      		   // A record whose billstatus is not B is skipped and never saved.
      		   if(!StringUtils.equals(tempRowData.getString(KEY_BILLSTATUS), "B")) {
					continue;
				}
      		   Date startTime=tempRowData.getDate("starttime");
      		   Date endTime=tempRowData.getDate("endtime");
			   // Example: with start 10:00 and end 18:00, now at 12:00 gives enable, 09:00 gives
			   // invalid and 19:00 gives disable.
			   if(nowTime.compareTo(startTime)<0) {
				   tempRowData.set("activitystatus", ActivityTypeEnum.getValue("invalid"));
			   }else if(nowTime.compareTo(startTime)>0 && nowTime.compareTo(endTime)<0) {
				   tempRowData.set("activitystatus", ActivityTypeEnum.getValue("enable"));
			   }else if(nowTime.compareTo(endTime)>0) {
				   tempRowData.set("activitystatus", ActivityTypeEnum.getValue("disable"));
			   }
      		 saveList.add(tempRowData);
      	   }
           // Nothing is saved or refreshed when the selected row was skipped.
           if(saveList.size()>0) {
        	   SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        	   ((IListView)this.getView()).refresh();
           }
        } if (key.equals("unaudit") && listSelectedRowCol.size()==1) {
        	List<DynamicObject> saveList=new ArrayList<>();
        	DynamicObject tempRowData=null;
      	   for (ListSelectedRow tempRowDataId : listSelectedRowCol) {
      		   tempRowData= BusinessDataServiceHelper.loadSingle(tempRowDataId.getPrimaryKeyValue() , formId);
			   // Unaudit clears activitystatus whatever the billstatus is.
			   tempRowData.set("activitystatus", null);
      		 saveList.add(tempRowData);
      	   }
           if(saveList.size()>0) {
        	   SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        	   ((IListView)this.getView()).refresh();
           }
        }
        if (key.equals("disablelist") && listSelectedRowCol.size()==1) {
        	List<DynamicObject> saveList=new ArrayList<>();
        	DynamicObject tempRowData=null;
      	   for (ListSelectedRow tempRowDataId : listSelectedRowCol) {
      		  tempRowData= BusinessDataServiceHelper.loadSingle(tempRowDataId.getPrimaryKeyValue() , formId);
      		   // The text 0 in enable marks a disabled record; such a row only gets an error
      		   // message and is not added to saveList.
      		   if(StringUtils.equals(tempRowData.getString("enable"), "0")) {
     				this.getView().showErrorNotification("数据已为禁用状态。");
     			}else {
     				tempRowData.set("enable", "0");
     				// Disabling records the current user and time, and enablelist sets both back
     				// to null.
     				tempRowData.set("disabler", RequestContext.get().getUserId());
     				tempRowData.set("disabledate", new Date());
     				saveList.add(tempRowData);
     				NotificationUtil.showDefaultSuccessNotification("禁用成功。",this.getView());
     			}
      		   // The save sits inside the loop, which runs once because exactly one row is
      		   // selected.
      		   if(saveList.size()>0) {
             	   SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
             	   ((IListView)this.getView()).refresh();
                }
      	   }
        }
        if (key.equals("enablelist") && listSelectedRowCol.size()==1) {
        	List<DynamicObject> saveList=new ArrayList<>();
        	DynamicObject tempRowData=null;
      	   for (ListSelectedRow tempRowDataId : listSelectedRowCol) {
      		  tempRowData= BusinessDataServiceHelper.loadSingle(tempRowDataId.getPrimaryKeyValue() , formId);
     			// The text 1 marks an enabled record; otherwise this branch works like
     			// disablelist, setting enable to 1 and clearing the disabler and disable date.
     			if(StringUtils.equals(tempRowData.getString("enable"), "1")) {
     				this.getView().showErrorNotification("数据已为可用状态。");
     			}else {
     				tempRowData.set("enable", "1");
     				tempRowData.set("disabler", null);
     				tempRowData.set("disabledate", null);
     				saveList.add(tempRowData);
     				NotificationUtil.showDefaultSuccessNotification("启用成功",this.getView());
     			}
      		   if(saveList.size()>0) {
             	   SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
             	   ((IListView)this.getView()).refresh();
                }
      	   }
        }
    }
}
