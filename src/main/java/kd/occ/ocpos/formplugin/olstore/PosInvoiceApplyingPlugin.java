/*
 * Fills a read-only view of an order's invoice application from the sales order whose id arrives
 * as the "billId" custom parameter. The order is loaded once through SaleOrderDBHelper. The title
 * and tax number shown depend on openquotype, stored codes are turned into display names through
 * the enums, and the goods images and entry count are shown.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;
import kd.occ.ocpos.common.enums.InvoiceTypeEnum;
import kd.occ.ocpos.common.enums.OpenQuoTypeEnum;
import kd.occ.ocpos.common.util.OlstoreUtil;

public class PosInvoiceApplyingPlugin extends ExtBillViewPlugin {
	protected static Log logger = LogFactory.getLog(PosInvoiceApplyingPlugin.class);

	// 数据初始化
	@Override
	public void afterDataLoad(LoadDataEvent event) {

		DynamicObject data = super.onDataLoad(event);

		Long billId = Long.parseLong(event.getCustomParam().getString("billId"));

		DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billId);

		// setScale(2) without a rounding mode throws ArithmeticException if rounding would be
		// needed. For example, 12.5 becomes 12.50, but 12.345 throws.
		BigDecimal sumbalamount = orderInfo.getBigDecimal("sumbalamount").setScale(2);
		String openquoType = orderInfo.getString("openquotype");

		String invoiceType = orderInfo.getString("invoicetype");
		String name = orderInfo.getString("name");
		String taxNumber = orderInfo.getString("taxnumber");
		String enterPriseName = orderInfo.getString("enterprisename");

		// "A" uses the person's name as the title and hides the tax number. Any other value shows
		// the enterprise name and tax number.
		if ("A".equals(openquoType)) {
			data.set("invoicetitle", name);
			((ExtBillView) view).hide("taxnumber", true);
		} else {
			data.set("invoicetitle", enterPriseName);
			data.set("taxnumber", taxNumber);
			((ExtBillView) view).hide("taxnumber", false);
		}
		data.set("invoicetype", InvoiceTypeEnum.getName(invoiceType));
		data.set("openquotype", OpenQuoTypeEnum.getName(openquoType));
		data.set("billid", billId);
		data.set("billno", orderInfo.getString("billno"));
		data.set("createtime", orderInfo.getDate("createtime"));
		data.set("invoiceamount", sumbalamount);
		// Invoice amount and goods price both show the same scaled order balance sum.
		data.set("goodsprice", sumbalamount);
		data.set("applydatetime", orderInfo.getDate("invoiceapplytime"));

		DynamicObjectCollection itemList = orderInfo.getDynamicObjectCollection("goodsentryentity");

		// Images are gathered from all goods entries. goodsqty counts entries, not item
		// quantities.
		List<ImgObject> goodsImgs = OlstoreUtil.getGoodsImgs(itemList);
		((BillFormData) billData).updateImgGroup("thumbnail", goodsImgs);

		data.set("goodsqty", itemList.size());
	}
}
