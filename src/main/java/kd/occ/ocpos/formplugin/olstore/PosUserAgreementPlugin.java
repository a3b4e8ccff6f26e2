/*
 * Fills the useragreement field with the agreement text from the online-store configuration,
 * turning newlines into <br/> for HTML display; without a configuration the field is left as
 * loaded.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;

public class PosUserAgreementPlugin extends ExtBillViewPlugin {
	@Override
	public DynamicObject onDataLoad(LoadDataEvent event) {
	    DynamicObject data  = super.onDataLoad(event);
		//获取配置的用户协议
		DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
		if (olstoreCogInfo != null) {
			data.set("useragreement", olstoreCogInfo.getString("agreement").replace("\n", "<br/>"));
		}
		return data;
	}
}
