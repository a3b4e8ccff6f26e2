/*
 * Shows the after-sales success page for a return or exchange request, using only the values
 * passed in by the page that opened it. afterDataLoad shows the pickup time panel or the express
 * panels depending on the return method. It also stores display labels, the service type code and
 * the bill id in the bill data. The detail and list buttons later read the service type and bill
 * id back and pass them to the page they open.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;

/**
 * 售后服务页面
 */
public class PosPostSaleSuccessPlugin extends ExtBillViewPlugin {
    protected static Log logger = LogFactory.getLog(PosPostSaleSuccessPlugin.class);

    @Override
    public void afterDataLoad(LoadDataEvent event) {
        SimpleMap<String, Object> customParam = event.getCustomParam();
        //售后进入来源
        String sourceviewid = customParam.getString("sourceviewid");
        //售后单id
        String billId = customParam.getString("billId");
        //售后申请方式(A:上门,其他:快递)
        String returntype = customParam.getString("returntype");
        String address = customParam.getString("address");
        // Formats the pickup time to day precision only.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String linkphone = customParam.getString("linkphone");
        String linkman = customParam.getString("linkman");
        // Only "A" means door pickup; any other value, including a missing one, is treated as
        // sending by express.
        if ("A".equals(returntype)) {
            //上门取件
            Date pickuptime = customParam.getDate("pickuptime");
            // The door pickup case requires a "pickuptime" date in the parameters, because it is
            // formatted without a null check.
            billData.updateValue("pickuptime", df.format(pickuptime));
            view.hide("pickuptimepanel", false);
            view.hide("expressnopanel", true);
            view.hide("expresscomppanel", true);
        }
        else{
            //快递寄回
            String expressno = customParam.getString("expressno");
            billData.updateValue("expressno", expressno);
            String expresscomp = customParam.getString("expresscomp");
            billData.updateValue("expresscomp", expresscomp);
            view.hide("pickuptimepanel", true);
            view.hide("expressnopanel", false);
            view.hide("expresscomppanel", false);
        }

        // Any source other than the exchange application page counts as a return, both for this
        // label and for the service type code below.
        billData.updateValue("sourceview", "ocpos_exchange_apply".equals(sourceviewid)?"换货":"退货");
        // Stores "salechange" or "salereturn"; goPage passes it on as "serviceType".
        billData.updateValue("servicetype", "ocpos_exchange_apply".equals(sourceviewid)?"salechange":"salereturn");
        billData.updateValue("returntype", "A".equals(returntype)?"上门取件":"快递寄回");
        billData.updateValue("address", address);
        billData.updateValue("linkphone", linkphone);
        billData.updateValue("linkman", linkman);
        // Stored so that both navigation buttons can forward the after-sales bill id.
        billData.updateValue("billid", billId);


    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId){
            //售后详情
            case "godetail":
                // The after-sales detail page is given the same service type and bill id as the
                // list.
                goPage("ocpos_refundreturn_detail");
                break;

            //退换货列表
            case "gopostsale":
                goPage("ocpos_postsalelist");
                break;

        }

        super.onClick(event);
    }


    /**
     * 切换到指定的form
     * @param viewId
     */
    private void goPage(String viewId) {
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId(viewId);
        //服务业务类型(salechange:换货申请,salereturn退货申请)
        openParam.addCustomParam("serviceType",billData.getString("servicetype"));
        //服务单id
        openParam.addCustomParam("billId",billData.getString("billid"));
        // The target page opens in a new window with its title shown.
        getView().showView(openParam);
    }



}
