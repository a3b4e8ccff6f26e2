/*
 * Builds a top-ten product ranking from sale orders (ocpos_saleorder) using the datarange, orderby
 * and branch parameters passed by the opening card. It queries order lines with status S, a
 * bizdate lower bound for the chosen range and, when given, the selected branches. It then groups
 * by goodsid, summing saleqty and linereceivableamount, sorts by amount (A) or quantity (B) and
 * keeps ten rows. Each row is written into entryentity with brand, item class and rank.
 */
package kd.occ.ocpos.formplugin.home;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 销售数量和金额排行统计
 */
public class SalesRankingList extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		String datarange = param.get("datarange").toString();//时间范围
		String order = param.get("orderby").toString();//排序
		// castList converts the branch list sent by the card; when it is empty no branch condition
		// is added below.
		List<Long> branchList = CommonUtil.castList(param.get("branch"), Long.class);
		QFilter qFilter = new QFilter("salestatus", "=", "S");
		// Each range adds only a lower bound on bizdate, with no upper bound; an unknown code adds
		// no date condition at all.
		switch (datarange) {
			case "A":// 本月
				qFilter.and("bizdate", ">=", DateUtil.getFirstDayOfMonth(TimeServiceHelper.today()));
				break;
			case "B":// 近3个月
				qFilter.and("bizdate", ">=", DateUtil.getBeforeMonth(3));
				break;
			case "C":// 本年度
				qFilter.and("bizdate", ">=", DateUtil.getFirstDayOfYear(TimeServiceHelper.today()));
				break;
			case "D":// 本周
				qFilter.and("bizdate", ">=", DateUtil.getFirstDayOfWeek(TimeServiceHelper.today()));
				break;
			// Code E uses DateUtil.getBeforeDay of today's start from DateUtil.getTodayWee as the
			// lower bound.
			case "E":
				qFilter.and("bizdate", ">=", DateUtil.getBeforeDay(DateUtil.getTodayWee()));
				break;
			default:
				break;
		}
		if (!branchList.isEmpty()) {
			qFilter.and(new QFilter("salebranchid", "in", branchList));
		}
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocpos_saleorder", getSelectFild(), qFilter.toArray(), null);
		// Grouping collapses all lines of one product into a single row, e.g. lines of 2 and 3
		// units for the same goodsid give saleqty 5.
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"goodsid"});
		groupbyDataSet = groupbyDataSet.sum("saleqty");
		groupbyDataSet = groupbyDataSet.sum("linereceivableamount");   //按照产品汇总
		DataSet dataSet1 = groupbyDataSet.finish();
		DataSet top = null;
		switch (order) {
			case "A":// 销售额
				top = dataSet1.orderBy(new String[]{"linereceivableamount desc"}).top(10);//取前10条
				break;
			case "B":// 销售量
				top = dataSet1.orderBy(new String[]{"saleqty desc"}).top(10);//取前10条
				break;
			default:
				break;
		}
		DynamicObjectCollection dynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(top);
		DynamicObject brandInfo = null;
		if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
			return;
		} else {
			// Rows are created in one batch sized to the result; xArray holds their indexes, which
			// index walks through in order.
			int[] xArray = this.getModel().batchCreateNewEntryRow("entryentity", dynamicObjectCollection.size());
			int index = 0;
			for (DynamicObject dyo : dynamicObjectCollection) {
				if (dyo.get("goodsid").equals(0L)) {
					continue;
				}
				// Brand is read from the ocdbd_iteminfo record only when one exists for this
				// goodsid.
				if (QueryServiceHelper.exists("ocdbd_iteminfo", dyo.get("goodsid"))) {
					DynamicObject itemInfo = BusinessDataServiceHelper.loadSingle(dyo.get("goodsid"), "ocdbd_iteminfo");
					brandInfo = itemInfo.getDynamicObject("itembrands");
				}
				this.getModel().setValue("item", dyo.get("goodsid"), xArray[index]);
				this.getModel().setValue("itembrand", brandInfo, xArray[index]);
				// 商品类型
				Long classId = PosItemUtil.queryItemClass(dyo.get("goodsid"));
				// A class id of 0 clears itemclass; any other id is loaded from mdr_item_class.
				if (classId.equals(0L)) {
					this.getModel().setValue("itemclass", null, xArray[index]);
				} else {
					this.getModel().setValue("itemclass", BusinessDataServiceHelper.loadSingle(classId, "mdr_item_class"), xArray[index]);
				}
				// Quantity is shown as an int, so a summed saleqty of 12.5 displays as 12; the
				// amount keeps its decimals.
				this.getModel().setValue("salesvolumes", new BigDecimal(dyo.get("saleqty").toString()).intValue(), xArray[index]);
				this.getModel().setValue("salesamount", new BigDecimal(dyo.get("linereceivableamount").toString()), xArray[index]);
				// Rank is the created row index plus one, so the first sorted row gets rank 1.
				this.getModel().setValue("ranking", xArray[index] + 1, xArray[index]);
				index++;
			}
			this.getView().updateView();
		}
	}

	/**
	 * Selects the product line fields from goodsentryentity under short aliases so groupBy, sum
	 * and orderBy can refer to them.
	 */
	private String getSelectFild() {
		StringJoiner str = new StringJoiner(",");
		str.add("goodsentryentity.goodsid as goodsid");
		str.add("goodsentryentity.saleqty as saleqty");
		str.add("goodsentryentity.linereceivableamount as linereceivableamount");
		return str.toString();
	}
}
