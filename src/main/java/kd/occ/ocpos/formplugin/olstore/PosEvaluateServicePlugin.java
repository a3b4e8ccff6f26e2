/*
 * Rating form plugin that shows one star panel for each service in the evaluateMap page parameter
 * and submits the chosen ratings. afterBindData copies billno and servicetype into the form and
 * reveals starpanel0 onward, each with a service name. A click on a star control stores its value
 * in the matching storageN field and enables editimage once every storage field is non-zero.
 * Clicking editimage sends the storage values in index order to
 * CleanServerHelper.addServeEvaluate; on success, a confirm box with the close action leads
 * onMessageCallBack to refresh the parent form and close this one.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.occ.ocepfp.common.entity.CallBackArgu;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.cleanservehelper.CleanServerHelper;

public class PosEvaluateServicePlugin extends ExtBillViewPlugin {

    /**
     * Upper bound on the services that get panels; a map with more entries than this shows no
     * panel at all.
     */
    private static final int evaluateNumMax = 10;
    /**
     * Per form instance: the size of this form's evaluateMap, set in afterBindData and read again
     * from the page parameters on each click; it sets how many storage fields onClick reads.
     */
    private int evaluateNum;

    @Override
    public void afterBindData(LoadDataEvent event) {
        super.afterBindData(event);
        String billno = event.getCustomParam().getString("billno");
        String servicetype = event.getCustomParam().getString("servicetype");
        // Keys are service names, and panel order follows the map's iteration order, which a
        // HashMap does not fix.
        Map evaluateMap = (HashMap)event.getCustomParam().get("evaluateMap");

        ((BillFormData)this.getBillData()).updateValue("billno",billno);
        ((BillFormData)this.getBillData()).updateValue("servicetype",servicetype);
        // 对各个服务进行评价星级排版
        int index = 0;
        Set<Map.Entry<String, Integer>> entries = evaluateMap.entrySet();
        evaluateNum = entries.size();
        if (entries.size()<=evaluateNumMax) {
            for (Map.Entry<String,Integer> mapEntry:entries){
                String starname = "starname".concat(String.valueOf(index));
                String starpanel = "starpanel".concat(String.valueOf(index));
                ((BillFormData)this.getBillData()).updateValue(starname,mapEntry.getKey());
                ((ExtBillView)this.getView()).hide(starpanel,false);
                index++;
            }
        }
    }

    @Override
    public void onMessageCallBack(MessageCallBackEvent event) {
        String actionKey = event.getActionKey();

        switch (actionKey) {
            // Reached from the confirm box shown after a successful submit; the parent view is
            // refreshed before this view closes.
            case "close": {
                ((ExtBillView) this.view).getParentForm().getDynamicView().refresh();
                ((ExtBillView)this.view).closeView();

                break;
            }
        }
        super.onMessageCallBack(event);
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        evaluateNum = ((Map) event.getCustomParam().get("evaluateMap")).size();
        if ("editimage".equals(eventId)){
            String billidString = event.getCustomParam().getString("billid");
            // billid must be a numeric string, otherwise Long.valueOf throws.
            Long billid = Long.valueOf(billidString);

            List<Integer> resultArray = new ArrayList<>(10);
            // storageN values are read for N from 0 to evaluateNum - 1 and parsed as integers, so
            // each one must hold a number; the list order matches the panel order.
            for(int i=0;i< evaluateNum;i++){
                String starNum = ((BillFormData)this.getBillData()).getString("storage".concat(String.valueOf(i)));
                resultArray.add(Integer.valueOf(starNum));
            }

            Boolean result = CleanServerHelper.addServeEvaluate(billid,resultArray);
            // On false, a plain message is shown without a callback, so the form stays open.
            if (result){
                CallBackArgu closeCallBack = new CallBackArgu();
                closeCallBack.setActionKey("close");
                ((ExtBillView)this.view).showMessage("评价成功", MessageBoxType.Confirm,closeCallBack);
            } else {
                ((ExtBillView)this.view).showMessage("该单据已被评价");
            }
        } else {

            // Any other click id is taken as a panel index suffix; for example, id 2 reads
            // storage2 and star2.
            String storageKey = "storage".concat(eventId);
            String storageValue = ((BillFormData)this.getBillData()).getString(storageKey);
            // A null value means this id has no storage field, so only the base click handling
            // runs.
            if (storageValue!=null){
                String starNum =  event.getBillData().getString("star"+eventId);
                ((BillFormData)this.getBillData()).updateValue(storageKey,starNum);
                int count = 0;
                for(int i=0;i< evaluateNum;i++){
                    String currentValue = ((BillFormData)this.getBillData()).getString("storage".concat(String.valueOf(i)));
                    // A value of "0" counts as unrated; for example, with evaluateNum 3 and values
                    // 4, 0 and 5, the count is 2, so editimage stays disabled until the middle
                    // service is rated.
                    if (!"0".equals(currentValue)){
                        count++;
                    }
                }
                // disable with false enables the submit control, and nothing in this plugin
                // disables it again.
                if (count>=evaluateNum){
                    ((ExtBillView)this.view).disable("editimage",false);
                }
            }
        }

        super.onClick(event);
    }
}
