/*
 * Shows the invoice status of one order. afterDataLoad finds the order by the billId custom
 * parameter and fetches its invoice record through SaleOrderDBHelper.queryInvoiceInfo. It copies
 * the amount, title, types, dates, PDF link and goods thumbnails onto the view. Plain values go
 * into the entity returned by super.onDataLoad through data.set, and image groups go through
 * billData.updateImgGroup.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;
import kd.occ.ocpos.common.enums.InvoiceTypeEnum;
import kd.occ.ocpos.common.enums.OpenQuoTypeEnum;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.StringUtil;

/**
 * 开票状态详情
 */

public class PosInvoiceDetailPlugin extends ExtBillViewPlugin {

    protected static Log logger = LogFactory.getLog(PosInvoiceDetailPlugin.class);

    @Override
    public void afterDataLoad(LoadDataEvent event) {
        // The data object comes from super.onDataLoad and is filled directly below.
        DynamicObject data = super.onDataLoad(event);
        // billId must be present and numeric; parseLong throws NumberFormatException on null or on
        // text such as "abc".
        Long billId = Long.parseLong(event.getCustomParam().getString("billId"));
        // 根据单据ID查订单单据体
        DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billId);
        Map<String, Object> invoiceInfo = SaleOrderDBHelper.queryInvoiceInfo(orderInfo);
        BigDecimal sumbalamount = (BigDecimal) invoiceInfo.get("entryinvoiceamount");
        // setScale(2) with no rounding mode can only pad or keep two decimals: 12.5 becomes 12.50,
        // but 12.345 throws ArithmeticException.
        sumbalamount = sumbalamount.setScale(2);
        String openquoType = (String) invoiceInfo.get("entryinvoicetype");
        // The invoice type is read from the order itself, while the title type comes from the
        // invoice record.
        String invoiceType = orderInfo.getString("invoicetype");
        String taxNumber = (String) invoiceInfo.get("entrycompanytaxno");
        String invoiceTitle = (String) invoiceInfo.get("entryinvoicetitle");
        Date invoiceDateTime = (Date) invoiceInfo.get("entryinvoicedatetime");

        //当类型为个人的时候 不展示税号字段
        if ("A".equals(openquoType)) {
            view.hide("taxnumber", true);
        } else {
            // Any other value, including null, shows the tax number field and fills it.
            data.set("taxnumber", taxNumber);
            view.hide("taxnumber", false);
        }

        data.set("invoicetitle", invoiceTitle);
        data.set("invoicetype", InvoiceTypeEnum.getName(invoiceType));
        data.set("openquotype", OpenQuoTypeEnum.getName(openquoType));
        data.set("billid", billId);
        // The same two-decimal amount fills the sum, invoice amount and goods price fields.
        data.set("sumbalamount", sumbalamount);
        data.set("invoiceamount", sumbalamount);
        data.set("goodsprice", sumbalamount);
        data.set("invoicedatetime", invoiceDateTime);
        data.set("billno", orderInfo.getString("billno"));
        data.set("createtime", orderInfo.getDate("createtime"));
        data.set("applydatetime", orderInfo.getDate("invoiceapplytime"));


        List<ImgObject> imgObjects = getImgObjects(invoiceInfo);
        this.billData.updateImgGroup("invoicepdfurl", imgObjects);

        // The count is always 0 or 1, since getImgObjects returns at most one entry.
        data.set("pdfnumber", imgObjects.size());

        DynamicObjectCollection itemList = orderInfo.getDynamicObjectCollection("goodsentryentity");
        List<ImgObject> goodsImgs = OlstoreUtil.getGoodsImgs(itemList);
        this.billData.updateImgGroup("thumbnail", goodsImgs);
        // goodsqty counts entry rows, not summed quantities.
        data.set("goodsqty", itemList.size());


    }

    private List<ImgObject> getImgObjects(Map<String, Object> invoiceInfo) {
        // Returns an empty list when the record has no PDF link, so the invoicepdfurl group is set
        // to an empty list and pdfnumber becomes 0.
        List<ImgObject> imgObjects = new ArrayList<>();
        String invoicePdfUrl = (String) invoiceInfo.get("entryinvoicepdfurl");
        if (StringUtil.isNotNull(invoicePdfUrl)) {
            ImgObject img = new ImgObject();
            img.setSrc(invoicePdfUrl);
            imgObjects.add(img);
        }
        return imgObjects;
    }


}
