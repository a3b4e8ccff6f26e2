/*
 * Redirects online-store registration callbacks. It keeps the incoming "id" parameter in local
 * storage and looks up the guide parameter record with that id. It then opens the view named by
 * the record's viewId and passes the id on as "paramid".
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.common.util.OlstoreUtil;

/**
 * @desc 线上门店注册单据回调
 *
 */
public class PosTransitBillPlugin extends ExtBillViewPlugin {

	protected static Log logger = LogFactory.getLog(PosTransitBillPlugin.class);
	
	/**
	 * 根据回调参数跳转到对应页面
	 */
	@Override
	public DynamicObject onDataLoad(LoadDataEvent event) {
		
		// Stays empty when no parameter record is found; the view is still opened with this value.
		String viewId="";
		String paramId = event.getCustomParam().getString("id");
		logger.info("PosTransitBillPlugin onDataLoad 线上门店注册回调 paramId："+paramId);
		((ExtBillView)view).putLocalStorage("paramid", paramId);
		JSONObject paramInfo = OlstoreUtil.getGuideParamJSONObject(paramId);
		if(paramInfo != null) {
			logger.info("PosTransitBillPlugin onDataLoad 线上门店注册回调 paramInfo："+paramInfo.toJSONString());
			viewId = paramInfo.getString("viewId");
		}
		
		logger.info("PosTransitBillPlugin onDataLoad 线上门店注册回调 viewId："+viewId);

    	OpenParam openParam = new OpenParam();
    	openParam.setTarget(OpenParam.OpenTarget.NewWindow);
    	openParam.setViewId(viewId);
    	openParam.setShowTitle(Boolean.TRUE);
		openParam.addCustomParam("paramid", paramId);
    	((ExtBillView)this.getView()).showView(openParam);
		
		return super.onDataLoad(event);
		
	}
	
	
	
}
