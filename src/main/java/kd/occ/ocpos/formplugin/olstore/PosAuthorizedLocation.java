/*
 * Backs the page shown when location access is refused: after binding it puts the shop's
 * configured name into the page view, if a config exists. Clicking "recommendstore" sets the
 * "istriggeronLocation" flag in local storage to "0", then opens the home view in a new window
 * with this page as the source view.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;

/*
 * @Description 微信拒绝授权位置页面
 */
public class PosAuthorizedLocation extends ExtBillViewPlugin {
    @Override
    public void afterBindData(LoadDataEvent event) {
        DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
        if(olstoreCogInfo != null) {
            ((ExtBillView)view).getPageView().put("name", olstoreCogInfo.getString("name"));
        }
        // The name is put in before the base afterBindData runs.
        super.afterBindData(event);
    }

    @Override
    protected void onClick(ClickEvent event) {
        String key = event.getId();
        switch (key) {
            //跳转首页
            case "recommendstore":
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_index");
                // Lets the home view tell that it was opened from this location page.
                openParam.addCustomParam("sourceviewid", "ocpos_authorized_location");
                // 给应用的localStorage 设置 istriggeronLocation 是否触发了地图定位事件，1:触发，0：未触发
                ((ExtBillView)view).putLocalStorage("istriggeronLocation", "0");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            default:
                break;
        }
        super.onClick(event);
    }
}
