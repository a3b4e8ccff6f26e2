/*
 * Form plugin for evaluation records that limits the service-type combo on new records and keeps
 * the star-rating sub-entries consistent. On a new record it offers the clean-service type only
 * when no stored ocpos_evaluate record already uses it, found by querying distinct servicetype
 * values. When an entry row has exactly five sub-entry rows, they get fixed star labels before
 * binding, and the last entry row is labelled again after a newentry operation. Changing isdefault
 * in a sub-entry clears the flag on the other rows, so only one row stays set.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocpos.common.enums.EvaluateEnum;

public class PosEvaluateEdit extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		ComboEdit comboEdit = this.getControl("servicetype");
		// The combo gets the clean-service item only when getServiceType finds no existing record
		// with that type, so the list holds zero items or one item.
		List<ComboItem> comboItems = this.buildComboItem(EvaluateEnum.Enums_CleanServe.getValue());
		comboEdit.setComboItems(comboItems);

		// With no item to choose, any preset servicetype value is cleared, so a new record cannot
		// carry a type that is already in use.
		if (CollectionUtils.isEmpty(comboItems)) {
			this.getView().getModel().setValue("servicetype", null);
		} 
	}

	@Override
    public void beforeBindData(EventObject e){
	    super.beforeBindData(e);
	    DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
	    // Labels are set on every entry row's sub-entries before the form is drawn, so rows loaded
	    // from storage show them too.
	    if(!ObjectUtils.isEmpty(entryentity)){
	        for(DynamicObject dyo : entryentity){
	            DynamicObjectCollection subentryentity = dyo.getDynamicObjectCollection("subentryentity");
	            fullDynamicObjectCollection(subentryentity);
            }
        }
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Changes to any other property are ignored by this plugin.
		if (key.equals("isdefault")) {
		    isDefaultChanged(changeSet);
		}
	}

	// Only one sub-entry row may stay marked as default
	private void isDefaultChanged(ChangeData[] changeSet) {
		// Only the first change in the set is read, and its row index is 0-based.
		int rowIndex = changeSet[0].getRowIndex();

		DynamicObjectCollection entryentity = this.getView().getModel().getEntryEntity("subentryentity");
		DynamicObject entry = entryentity.get(rowIndex);
		// Unchecking a row changes no other row, so a grid can end up with no default at all.
		if (entry.getBoolean("isdefault")) {
			for(DynamicObject dyo : entryentity){
			    // seq is 1-based, so seq - 1 matches the 0-based row index; for example, checking
			    // row index 2 keeps the row with seq 3 and clears all the others.
			    if((dyo.getInt("seq") - 1) != rowIndex){
			        dyo.set("isdefault", Boolean.FALSE);
                }
            }
		}

		this.getView().updateView("subentryentity");
	}

	private Set<String> getServiceType() {
		Set<String> stringSet = new HashSet<String>();

		// The id != 0 filter takes every saved record, and the groupBy on servicetype then yields
		// one row for each distinct value.
		QFilter qFilter = new QFilter("id", "!=", 0L);
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"ocpos_evaluate",
				"servicetype", 
				qFilter.toArray(), 
				null);
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] {"servicetype"});
		DataSet finish = groupbyDataSet.finish();
		DynamicObjectCollection dynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(finish);
		for (DynamicObject dyo : dynamicObjectCollection) {
			stringSet.add(dyo.getString("servicetype"));
		}

		return stringSet;
	}

	private List<ComboItem> buildComboItem(String... keys) {
		Set<String> set = getServiceType();

		List<ComboItem> result = new ArrayList<ComboItem>(0);
		for (String key : keys) {
			// Each key missing from the used set adds one item, and that item is always built from
			// the clean-service enum value and name.
			if (!set.contains(key)) {
				ComboItem comboItem = new ComboItem(new LocaleString(EvaluateEnum.Enums_CleanServe.getName()),
						EvaluateEnum.Enums_CleanServe.getValue());
				result.add(comboItem);
			}
		}

		return result;
	}

	private void fullDynamicObjectCollection(DynamicObjectCollection subentryentity){
	    if(!ObjectUtils.isEmpty(subentryentity)){
	        // Rows are labelled only when there are exactly five, in row order from one star to
	        // five; a collection of any other size is left as it is.
	        if(subentryentity.size() == 5){
                subentryentity.get(0).set("star", "一星");
                subentryentity.get(1).set("star", "二星");
                subentryentity.get(2).set("star", "三星");
                subentryentity.get(3).set("star", "四星");
                subentryentity.get(4).set("star", "五星");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
	    super.afterDoOperation(afterDoOperationEventArgs);
	    if("newentry".equals(afterDoOperationEventArgs.getOperateKey())){
	        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
	        if(!ObjectUtils.isEmpty(entryentity)){
	            // Only the last entry row's sub-entries are labelled here, and then the sub-entry
	            // grid is refreshed so the labels appear.
	            DynamicObjectCollection subentryentity = entryentity.get(entryentity.size() - 1).getDynamicObjectCollection("subentryentity");
	            fullDynamicObjectCollection(subentryentity);
	            this.getView().updateView("subentryentity");
            }
        }
    }
}
