/*
 * Recalculates prices and amounts when a detail line changes, then re-totals the bill from its
 * property-changed event. For every changed row, calByChange loads the row values and the header
 * settings into an AmountInfo. AmountHelper.getAmount fills in the derived values, which are
 * written back to the row. All rows are then summed into the header totals and the view is
 * refreshed.
 */
package kd.occ.ocpos.business.inventory;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.occ.ocpos.business.commonhelper.AmountHelper;
import kd.occ.ocpos.common.vo.AmountInfo;

/**
 * 单据界面的价税计算：明细（entryentity）行的数量、单价、含税单价、税率或折扣变化时，按表头是否含税（istax）、汇率与币别精度
 * 重算该行的单价/含税单价、折扣额、金额、税额、价税合计及本位币金额，并汇总表头合计
 */
public class TaxAlgorithmForForm {

    /**
     * Only edits to these fields trigger a recalculation; any other property returns at once.
     */
    private static final List<String> KEYS = Arrays.asList("qty", "price", "priceandtax", "taxrate", "taxrateid", "discounttype", "discountrate");

    private final IFormView view;

    public TaxAlgorithmForForm(IFormView view) {
        this.view = view;
    }

    public void calByChange(PropertyChangedArgs e) {
        if (!KEYS.contains(e.getProperty().getName())) {
            return;
        }
        IDataModel model = view.getModel();
        for (ChangeData change : e.getChangeSet()) {
            DynamicObject row = model.getEntryRowEntity("entryentity", change.getRowIndex());
            AmountInfo info = new AmountInfo();
            // A null or non-Boolean istax counts as tax-exclusive.
            info.setTax(Boolean.TRUE.equals(model.getValue("istax")));
            info.setQty(row.getBigDecimal("qty"));
            info.setPrice(row.getBigDecimal("price"));
            info.setPriceAndTax(row.getBigDecimal("priceandtax"));
            info.setTaxRate(row.getBigDecimal("taxrate"));
            info.setDiscountType(row.getString("discounttype"));
            info.setDiscountRate(row.getBigDecimal("discountrate"));
            info.setDiscountAmount(row.getBigDecimal("discountamount"));
            // With no exchange rate on the header, 1 is used.
            info.setExChangeRate(model.getValue("exchangerate") == null ? BigDecimal.ONE : (BigDecimal) model.getValue("exchangerate"));
            info.setSettleAmtPrecision(precision(model, "settlecurrency"));
            info.setCurrencyAmtPrecision(precision(model, "currency"));
            AmountHelper.getAmount(info);
            // Tax-inclusive bills overwrite price and other bills overwrite priceandtax, each with
            // the value AmountHelper computed.
            row.set(info.isTax() ? "price" : "priceandtax", info.isTax() ? info.getPrice() : info.getPriceAndTax());
            row.set("discountamount", info.getDiscountAmount());
            row.set("amount", info.getAmount());
            row.set("taxamount", info.getTaxAmount());
            row.set("amountandtax", info.getAmountAndTax());
            row.set("curamount", info.getCurAmount());
            row.set("curtaxamount", info.getCurTaxAmount());
            row.set("curamountandtax", info.getCurAmountAndTax());
        }
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal all = BigDecimal.ZERO;
        // The totals cover every row, not only the changed ones, so they match the entry whatever
        // order rows were edited in.
        for (DynamicObject row : model.getEntryEntity("entryentity")) {
            amount = amount.add(row.getBigDecimal("amount"));
            tax = tax.add(row.getBigDecimal("taxamount"));
            all = all.add(row.getBigDecimal("amountandtax"));
        }
        model.getDataEntity().set("totalamount", amount);
        model.getDataEntity().set("totaltaxamount", tax);
        model.getDataEntity().set("totalallamount", all);
        view.updateView("totalamount");
        view.updateView("totaltaxamount");
        view.updateView("totalallamount");
        // Rows were changed on the data objects, so the entry grid is refreshed together with the
        // three totals.
        view.updateView("entryentity");
    }

    private static int precision(IDataModel model, String currencyField) {
        DynamicObject currency = (DynamicObject) model.getValue(currencyField);
        // Without a currency, amount precision falls back to 2 decimal places.
        return currency == null ? 2 : currency.getInt("amtprecision");
    }
}
