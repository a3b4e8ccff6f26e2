/*
 * Trade analysis card that summarises sale orders with status S of the reserve and retail bill
 * types for the selected branches and date range. dataPropertyChanged builds one filter, sums
 * sumbalamount per bill type to draw the sale/booking pie chart and the total label, then passes
 * the same filter to statisticsPaymode, which sums settlement amounts per settlement id into the
 * payment labels. It runs once on creation with range A and again after each field change with the
 * current datarange value. The branch picker is limited to owned branches, and clicking the pie
 * chart shows the clicked series, name and value.
 */
package kd.occ.ocpos.formplugin.home;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.util.OwnerUtil;

/**
 * 交易分析
 */
public class TradeInfoCardEdit extends GridCardPlugin implements BeforeF7SelectListener {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取归属门店id
		List<Long> branchIds = OwnerUtil.getOwnerIds();
		// Preselects only the first owned branch; with none, no branch condition is added to the
		// queries.
		if (!CollectionUtils.isEmpty(branchIds)) {
			Object[] basedataIds = new Object[]{branchIds.get(0)};
			this.getModel().setValue("branch", basedataIds);
		}
		// Creation always uses range A (this month) rather than reading the datarange field.
		dataPropertyChanged("A");
	}

	/**
	 * 点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Only the pie chart is registered for clicks in registerListener, which makes the cast to
		// ChartClickEvent hold here.
		if (key.equals("piechartap")) {
			ChartClickEvent e = (ChartClickEvent) evt;
			this.getView().showMessage("SeriesName:" + e.getSeriesName() + "; Name: " + e.getName() + "; Value: " + e.getValue());
		}
	}

	/**
	 * 监听字段值改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		ChangeData[] changeData = e.getChangeSet();
		// Events with no changed data are ignored so the queries are not run again.
		if (changeData == null || changeData.length <= 0) {
			return;
		}
		dataPropertyChanged(this.getModel().getValue("datarange").toString());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit bEdit = this.getView().getControl("branch");
		bEdit.addBeforeF7SelectListener(this);
		this.addClickListeners("piechartap");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		// The branch F7 list is filtered to the ids from OwnerUtil.getOwnerIds.
		QFilter qFilter = new QFilter("id", "in", OwnerUtil.getOwnerIds());
		if (fieldKey.equals("branch")) {
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	/**
	 * 饼状图
	 *
	 * @param sale    销售
	 * @param booking 预订
	 */
	private void drawChart(BigDecimal sale, BigDecimal booking) {
		PieChart piechart = (PieChart) this.getControl("piechartap");
		// Clearing first keeps a redraw after a field change from adding a second series.
		piechart.clearData();
		piechart.setShowTooltip(true);
		piechart.setShowTitle(false);
		piechart.setShowLegend(true);
		//高级设置添加标注
		Map<String, Object> legendData = new HashMap();
		String[] data = new String[]{"销售", "预订"};
		legendData.put("data", data);
		piechart.setLegendPropValue("legend", legendData);
		piechart.setLegendAlign(XAlign.center, YAlign.top);
		PieSeries series = piechart.createSeries("销售占比图");
		// Slice values are truncated to int, e.g. a sale total of 1234.56 becomes 1234; the legend
		// names match the item names so each legend entry pairs with its slice.
		ItemValue[] itemValues = new ItemValue[]{new ItemValue("销售", sale.intValue(), "#648cf9"), new ItemValue("预订", booking.intValue(), "#48a4f6")};
		series.setData(itemValues);
		series.setRadius("60px", "45px");
		this.getView().updateView("piechartap");
	}

	private void dataPropertyChanged(String datarange) {
		//门店
		DynamicObjectCollection branchs = this.getModel().getDataEntity().getDynamicObjectCollection("branch");
		List<Long> branchList = new ArrayList<>();
		for (DynamicObject branch : branchs) {
			branchList.add(Long.parseLong(branch.getDynamicObject("fbasedataid").getPkValue().toString()));
		}
		QFilter qFilter = new QFilter("salestatus", "=", "S");
		// Combined below as status S AND (reserve OR retail).
		QFilter filter = new QFilter("basebilltype", "=", BillTypeEnum.RESERVE.getId());
		filter.or(new QFilter("basebilltype", "=", BillTypeEnum.RETAIL.getId()));
		qFilter.and(filter);
		// An upper bound of now excludes later-dated orders; the range switch adds only the lower
		// bound.
		qFilter.and("bizdate", "<=", TimeServiceHelper.now());
		if (!branchList.isEmpty()) {
			qFilter.and(new QFilter("salebranchid", "in", branchList));
		}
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
			// Code E takes DateUtil.getBeforeDay of today's start as the lower bound; unknown
			// codes leave only the upper bound of now.
			case "E":
				qFilter.and("bizdate", ">=", DateUtil.getBeforeDay(DateUtil.getTodayWee()));
				break;
			default:
				break;
		}

		// Only header fields are selected, so each order counts once in its bill type's sum.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocpos_saleorder", "basebilltype,sumbalamount", qFilter.toArray(), null);
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"basebilltype"});
		groupbyDataSet = groupbyDataSet.sum("sumbalamount");
		DataSet dataSet1 = groupbyDataSet.finish();
		DynamicObjectCollection dynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(dataSet1);
		BigDecimal sale = BigDecimal.ZERO;
		BigDecimal booking = BigDecimal.ZERO;
		// Grouping yields at most one row per bill type; a type with no orders keeps its amount at
		// zero.
		for (DynamicObject dyo : dynamicObjectCollection) {
			if (dyo.get("basebilltype").equals(BillTypeEnum.RESERVE.getId())) {
				booking = new BigDecimal(dyo.get("sumbalamount").toString());
				continue;
			}
			if (dyo.get("basebilltype").equals(BillTypeEnum.RETAIL.getId())) {
				sale = new BigDecimal(dyo.get("sumbalamount").toString());
			}
		}
		drawChart(sale, booking);

		//总销售额(销售+预订)
		Label label = this.getView().getControl("totalamount");
		// The total is truncated after adding, e.g. 100.7 + 50.6 = 151.3 shows 151. The same
		// filter then feeds the payment statistics, so both panels cover the same orders.
		label.setText(String.valueOf(sale.add(booking).intValue()));
		//支付方式统计
		statisticsPaymode(qFilter);
	}

	/**
	 * 支付方式统计
	 *
	 * @param qFilter 查询过滤条件
	 */
	private void statisticsPaymode(QFilter qFilter) {
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocpos_saleorder", getSelectFild(), qFilter.toArray(), null);
		// Selecting finentity fields gives one row per settlement entry, so an order paid two ways
		// adds to two settlement ids.
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"setllementid"});
		groupbyDataSet = groupbyDataSet.sum("settleamount");
		DataSet dataSet1 = groupbyDataSet.finish();
		DynamicObjectCollection dynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(dataSet1);
		// Running sum for every settlement id without a dedicated label; it is displayed in
		// otherpay.
		BigDecimal index = BigDecimal.ZERO;
		//各支付方式金额先置0
		{
			// All labels are reset to 0 first so a method with no rows in the new range does not
			// keep the value from the previous query.
			Label label = this.getView().getControl("cashpayment");
			String text = Integer.toString(0);
			label.setText(text);
			label = this.getView().getControl("wechatpayment");
			label.setText(text);
			label = this.getView().getControl("alipay");
			label.setText(text);
			label = this.getView().getControl("installmentpay");
			label.setText(text);
			label = this.getView().getControl("bankcardpay");
			label.setText(text);
			label = this.getView().getControl("giftvoucherpay");
			label.setText(text);
			label = this.getView().getControl("otherpay");
			label.setText(text);
		}
		if (!ObjectUtils.isEmpty(dynamicObjectCollection)) {
			for (DynamicObject dyo : dynamicObjectCollection) {
				// Each amount is truncated to a whole number before display, e.g. 88.9 shows as
				// 88.
				String amount = new BigDecimal(dyo.getBigDecimal("settleamount").intValue()).toString();
				switch (dyo.get("setllementid").toString()) {
					case "1":// 微信
						Label label = this.getView().getControl("wechatpayment");
						label.setText(amount);
						break;
					case "2":// 支付宝
						label = this.getView().getControl("alipay");
						label.setText(amount);
						break;
					case "3":// 现金
						label = this.getView().getControl("cashpayment");
						label.setText(amount);
						break;
					case "4":// 礼品卡支付
						label = this.getView().getControl("giftvoucherpay");
						label.setText(amount);
						break;
					case "5":// 银行卡
						label = this.getView().getControl("bankcardpay");
						label.setText(amount);
						break;
					case "26":// 分期支付
						label = this.getView().getControl("installmentpay");
						label.setText(amount);
						break;
					// Other ids are added after truncation, e.g. 10.9 and 5.5 give 10 + 5 = 15,
					// and the label is rewritten with the running total each time.
					default:// 其他支付
						index = index.add(new BigDecimal(amount));
						label = this.getView().getControl("otherpay");
						label.setText(index.toString());
						break;
				}
			}
			this.getView().updateView();
		}
	}

	/**
	 * The aliases setllementid and settleamount are the names that groupBy and sum use in
	 * statisticsPaymode.
	 */
	private String getSelectFild() {
		StringJoiner str = new StringJoiner(",");
		str.add("finentity.setllementid as setllementid");
		str.add("finentity.settleamount as settleamount");
		return str.toString();
	}
}
