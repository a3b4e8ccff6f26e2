/*
 * Fills a mobile logistics-info page for one sale-order item. The item id, thumbnail, name and
 * delivery status arrive as custom parameters from the opener. The thumbnail, name and status are
 * copied into the form unchanged. The item id is used to look up logistics records, and the page
 * then shows either the logistics panel with the first record's details or the "no logistics"
 * placeholder.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.inventory.LogisticsInfoHelper;

public class PosLogisticsInfoPlugin extends ExtBillViewPlugin {
	private static final String logisticsentrys ="logisticslist";
	private static Log logger = LogFactory.getLog(PosLogisticsInfoPlugin.class);
	
	@Override
	public void afterBindData(LoadDataEvent event) {
		super.afterBindData(event);
		// itemid must be a numeric string, because Long.parseLong below throws if it is missing or
		// not a number.
		String itemId = event.getCustomParam().getString("itemid");
        String thumbnail = event.getCustomParam().getString("thumbnail");
        String itemname = event.getCustomParam().getString("itemname");
        String deliverystatus = event.getCustomParam().getString("deliverystatus");
        
        ((BillFormData)billData).updateValue("thumbnail", thumbnail);
        ((BillFormData)billData).updateValue("itemname", itemname);
        ((BillFormData)billData).updateValue("deliverystatus", deliverystatus);
        
		// Only the first returned record is shown, and the lookup is made against the
		// "ocpos_saleorder" entity.
		List<DynamicObject> lis = LogisticsInfoHelper.getLogisticsInfo(Long.parseLong(itemId),"ocpos_saleorder");
		if(lis != null && lis.size() > 0) {
			DynamicObject logisticsInfo = lis.get(0);
			((BillFormData)this.billData).updateValue("logisticscompany", logisticsInfo.getString("logisticcomp.name"));
			((BillFormData)this.billData).updateValue("logisticsbill", logisticsInfo.getString("logisticsbill"));
			((BillFormData)this.billData).updateValue("logisticsbillcopy", logisticsInfo.getString("logisticsbill"));
			((BillFormData)this.billData).updateValue("infodescription", logisticsInfo.getString("infodescription"));
			
			
			((ExtBillView)view).hide("logisticspanel", false);
			((ExtBillView)view).hide("nonelogistics", true);
		}else {
			((ExtBillView)view).hide("logisticspanel", true);
			((ExtBillView)view).hide("nonelogistics", false);
		}
	}
}
