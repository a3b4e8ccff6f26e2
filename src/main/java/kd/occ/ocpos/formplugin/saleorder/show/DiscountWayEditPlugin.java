/*
 * Dialog for entering a whole-order or single-item discount on a manual sale order and returning
 * it to the parent form. beforeBindData copies the "basebilltype" custom parameter into the model.
 * propertyChanged relabels the "discountvalue" field to match the chosen "rdodiscount" way, and
 * for ways "3" and "4" first uses isSelectGoods to check that the parent's goods grid has a
 * selected row. Clicking "btnok" returns the way and a positive value to the parent and closes.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 手工单整单优惠界面
 */
public class DiscountWayEditPlugin extends AbstractFormPlugin {
    /**
     * 优惠方式单据标识
     */
    private static final String KEY_DISCOUNT = "rdodiscount";
    /**
     * 优惠方式属性值标识
     */
    private static final String KEY_DISCOUNTVALUE = "discountvalue";
    /**
     * 确定按钮标识
     */
    private static final String KEY_BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //确定按钮监听
        Button btnOk = (Button) this.getView().getControl(KEY_BTNOK);
        btnOk.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Set before binding so the value is present when the form first binds its controls.
        this.getModel().setValue("basebilltype", customParams.get("basebilltype"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (StringUtils.equals(KEY_DISCOUNT, key)) {
            // Only the first change-set entry is read; String.valueOf turns a null value into
            // "null", which falls to the default branch and leaves the caption unchanged.
            String discountWay = String.valueOf((Object) e.getChangeSet()[0].getNewValue());
            DecimalEdit de = (DecimalEdit) this.getControl(KEY_DISCOUNTVALUE);
            switch(discountWay){
                case "1":
                    de.setCaption(new LocaleString("整单折率(%)"));
                    break;
                case "2":
                    de.setCaption(new LocaleString("整单金额"));
                    break;
                case "3":
                    // Returns early without relabelling or refreshing, because isSelectGoods has
                    // already switched the way back to "1".
                    if (!isSelectGoods(discountWay)){
                        return;
                    }
                    de.setCaption(new LocaleString("单品实价"));
                    break;
                case "4":
                    if (!isSelectGoods(discountWay)){
                        return;
                    }
                    de.setCaption(new LocaleString("折扣率(%)"));
                    break;
                default:
                    break;
            }
            this.getView().updateView(KEY_DISCOUNTVALUE);
        }
    }

    private boolean isSelectGoods(String discountWay) {
        // Selection is read from the parent view's "goodsentryentity" grid, so this dialog must be
        // opened from a form that has that control.
        EntryGrid entryGrid = (EntryGrid)this.getView().getParentView().getControl("goodsentryentity");
        int[] selRow = entryGrid.getSelectRows();
        if (selRow.length == 0){
            // Without a selected goods row the choice falls back to way "1", the whole-order rate.
            this.getView().getModel().setValue("rdodiscount","1");
            if (StringUtils.equals("3", discountWay)){
                this.getView().showErrorNotification("没有选择商品行信息，不允许选择单品定价。");
            } else if (StringUtils.equals("4", discountWay)){
                this.getView().showErrorNotification("没有选择商品行信息，不允许选择单品折扣。");
            }
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //返回
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), KEY_BTNOK)) {
            String discountWay = String.valueOf((Object) this.getModel().getValue(KEY_DISCOUNT));
            // Only a strictly positive value is accepted: 0 or a negative number leads to the
            // per-way prompt instead of a return.
            BigDecimal discountValue = (BigDecimal) this.getModel().getValue(KEY_DISCOUNTVALUE);
            if (discountValue.compareTo(BigDecimal.ZERO) > 0) {
                // The parent receives the way as a String under "discountWay" and the value as a
                // BigDecimal under "discountValue".
                Map<String, Object> mapDiscount = new HashMap<>(2);
                mapDiscount.put("discountWay", discountWay);
                mapDiscount.put("discountValue", discountValue);
                this.getView().returnDataToParent(mapDiscount);
                this.getView().close();
            } else {
                // A way outside "1" to "4" combined with a non-positive value shows no message and
                // leaves the dialog open.
                switch(discountWay){
                    case "1":
                        this.getView().showErrorNotification("请输入整单折率(%)。");
                        break;
                    case "2":
                        this.getView().showErrorNotification("请输入整单金额。");
                        break;
                    case "3":
                        this.getView().showErrorNotification("请输入单品实价。");
                        break;
                    case "4":
                        this.getView().showErrorNotification("请输入折扣率(%)。");
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
