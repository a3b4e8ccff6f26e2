/*
 * Fills the seckill goods list with fixed rows when the form loads and opens the payment-complete
 * view when the pay button is clicked. The rows are built in afterDataLoad, so they are added on
 * top of whatever the base load put in the "goodslist" entry.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;

/**
 * @desc 秒杀界面控制类
 */
public class PosSeckillPlugin extends ExtBillViewPlugin {

    /**
     * Entry key shared by row creation and row insertion below; both must name the same entry.
     */
    private static final String itementrys = "goodslist";

    @Override
    public void afterDataLoad(LoadDataEvent event) {
        // Starting at 1 and stopping before 10 adds nine rows, and the index is appended to each
        // item name.
        for (int i = 1; i < 10; i++) {
            DynamicObject dataObject = ((BillFormData) this.getBillData()).createNewEntryDynamicObject(itementrys);
            dataObject.set("thumbnail", "/static/image/onlinestore/goods.png");
            dataObject.set("itemName", "OPPO Find X 波尔多红4G+128G 大内存、6.3英寸水滴屏" + i);
            dataObject.set("seckillPrice", BigDecimal.valueOf(990));
            // The tax price is stored as display text with a currency sign, while the seckill
            // price stays numeric.
            dataObject.set("taxPrice", "¥" + BigDecimal.valueOf(2000));
            ((BillFormData) this.getBillData()).addEntryRow(itementrys, dataObject);
        }
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "pay": {
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocpos_paycomplete");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            }
        }
        // The base handler still runs for every click, including ids not handled here.
        super.onClick(event);
    }
}
