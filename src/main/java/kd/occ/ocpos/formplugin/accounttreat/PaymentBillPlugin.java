/*
 * Drives a store payment (缴款) bill form: it narrows lookups, fills defaults on a new bill,
 * recalculates per-row collection amounts, and validates on save or submit. Payment rows in
 * "paymententry" each own deposit rows in "depositenery". Header changes (store, org, pay date)
 * flow into every payment row through queryPayAmountRow. That method sets the row's currency and
 * date, then queries the day's collected, unmatched and carried-over amounts. Edits to deposit
 * rows roll their sums back up into the parent payment row. Saving or submitting allows one bill
 * per store per day and then deletes other bills with the same store, org and pay date.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocdbd.business.helper.pos.QueryFundsHelper;
import kd.occ.ocpos.business.fundhelper.AutoPaymentBillHelper;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.OwnerUtil;

/**
 *
 * 缴款单表单插件
 *
 */
public class PaymentBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * List form id that replaces the default lookup form when picking the paying store.
	 */
	public static final String BOS_LIST = "bos_listf7";

	/**
	 * This plugin handles lookups for payer, pay type and bank account through beforeF7Select; the
	 * store lookup gets its own listener instead.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit payer = this.getView().getControl("payer");
		payer.addBeforeF7SelectListener(this);
		// 收款方式类型
		BasedataEdit payType = this.getView().getControl("paytype");
		payType.addBeforeF7SelectListener(this);
		BasedataEdit bankAccount = this.getView().getControl("bankaccountid");
		bankAccount.addBeforeF7SelectListener(this);

		BasedataEdit store = this.getView().getControl("paystore");
		// The store lookup shows the BOS_LIST form and only lists stores whose Id is among the ids
		// from OwnerUtil.getOwnerIds().
		store.addBeforeF7SelectListener(event -> {
			ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
			List<Long> branchIdList = OwnerUtil.getOwnerIds();
			formShowParameter.setFormId(BOS_LIST);
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("Id", "in", branchIdList));
		});
	}

	/**
	 * Defaults come from the current user's enabled, default channel-user record: store, payer
	 * (cashier only), org and the first row's bank accounts. The department comes from the user
	 * record. Row 0 is then queried, so the new bill must already hold at least one payment row.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		long userId = UserServiceHelper.getCurrentUserId();
		// 设置缴款人
		QFilter filter = new QFilter("sysuser", "=", userId);
		filter.and("enable", "=", "1");
		filter.and("isdefault", "=", true);
		QFilter[] filters = { filter };
		// loadSingle yields at most one record; with none found, store, payer and org stay empty
		// and only the department is filled.
		DynamicObject channelUser = BusinessDataServiceHelper.loadSingle("ocdbd_channeluser",
				"id, owner, iscashier, sysuser", filters);
		if (channelUser != null) {
			DynamicObject owner = channelUser.getDynamicObject("owner");
			this.getModel().setValue("paystore", owner);
			//为店员时 赋值缴款人
			boolean isCashier = channelUser.getBoolean("iscashier");
			// A non-cashier is never put in as payer, which matches the payer lookup that only
			// offers cashiers.
			if(isCashier){
				this.getModel().setValue("payer", channelUser);
			}
			// Loads the full store record by primary key to read its sales organization for the
			// header org.
			DynamicObject store = BusinessDataServiceHelper.loadSingle(owner.getPkValue(), "ocdbd_channel");
			this.getModel().setValue("org", store.getDynamicObject("saleorg"));
			DynamicObjectCollection paymentEntry = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("paymententry");
			if (!CollectionUtils.isEmpty(paymentEntry)) {
				// Fills the first payment row's deposit entries from the store's bank setup, then
				// redraws the deposit grid.
				QueryFundsHelper.showBankAccount(paymentEntry.get(0), DynamicObjectUtils.getPkValue(owner), 0L);
				this.getView().updateView("depositenery");
			}
		}
		//设置收款部门
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		// Only the first row of the user's department entries is used.
		DynamicObjectCollection part =  user.getDynamicObjectCollection("entryentity");
		if (!CollectionUtils.isEmpty(part)){
			this.getModel().setValue("paypart",part.get(0).getDynamicObject("dpt"));
		}
		queryPayAmountRow(0);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Header fields such as paystore also arrive here; their row index is read but ignored.
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		int row = changeSet[0].getRowIndex();

		switch (key) {

		// Changing store or org clears all payment rows and starts one blank row.
		// queryPayAmountAll then refreshes it, so old amounts never survive under a different
		// store.
		case "paystore":
		case "org": {
			// 删除实收明细并清空各个合计字段
			this.getModel().deleteEntryData("paymententry");
			this.getModel().createNewEntryRow("paymententry");
			queryPayAmountAll();
			break;
		}
		// A new pay type or row date re-runs the row query. That query also resets the row date to
		// the header pay date.
		case "paytype":
		case "paymentdate":
			queryPayAmountRow(row);
			break;
		// Converts the row's two same-day amounts from the old currency to the new one, only when
		// both currencies are set.
		case "paycurrency":
			// 当前币别变化
			DynamicObject oldCurrency = (DynamicObject) e.getChangeSet()[0].getOldValue();
			DynamicObject newCurrency = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (oldCurrency != null && newCurrency != null) {
				Long oldCurrencyId = (Long) oldCurrency.getPkValue();
				Long newCurrencyId = (Long) newCurrency.getPkValue();
				BigDecimal currencyRate = CommonUtils.getCurrencyRate(oldCurrencyId, newCurrencyId);
				// A zero rate is treated as 1 so amounts keep their value instead of becoming
				// zero; with a rate of 7.1, 100 becomes 710.
				if (currencyRate.compareTo(BigDecimal.ZERO) == 0) {
					currencyRate = BigDecimal.ONE;
				}
				BigDecimal samedaypayamt = (BigDecimal) this.getModel().getValue("samedaypayamt", row);
				// 当前累计收款实收发生变化
				if (samedaypayamt != null) {
					this.getModel().setValue("samedaypayamt", samedaypayamt.multiply(currencyRate), row);
				}
				// 当前未业务匹配实收发生变化
				BigDecimal samedaynopayamt = (BigDecimal) this.getModel().getValue("samedaynopayamt", row);
				if (samedaynopayamt != null) {
					this.getModel().setValue("samedaynopayamt", samedaynopayamt.multiply(currencyRate), row);
				}
			}
			break;
		// Re-sums depositamt over every deposit row of the same payment row, e.g. 30 + 20 gives
		// curbizfundamt 50. Today's balance and the difference are then recalculated from that
		// total.
		case "depositamt": {
			DynamicObject paymentEntry = (DynamicObject) changeSet[0].getDataEntity().getParent();
			DynamicObjectCollection depositEntry = paymentEntry.getDynamicObjectCollection("depositenery");
			BigDecimal depositAmt = BigDecimal.ZERO;
			for (DynamicObject depositInfo : depositEntry) {
				BigDecimal tempDeposit = depositInfo.getBigDecimal("depositamt");
				depositAmt = depositAmt.add(tempDeposit);
			}
			// Values are set straight on the entity, not through the model. They raise no further
			// change events, so each field is redrawn by hand at the parent row index.
			paymentEntry.set("curbizfundamt", depositAmt);
			paymentEntry.set("todaybalapayamt", QueryFundsHelper.queryTodayBalancePayAmount(paymentEntry));
			this.getView().updateView("curbizfundamt", changeSet[0].getParentRowIndex());
			this.getView().updateView("todaybalapayamt", changeSet[0].getParentRowIndex());
			paymentEntry.set("diffpatmentamt", QueryFundsHelper.queryDifferencePayment(paymentEntry));
			this.getView().updateView("diffpatmentamt", changeSet[0].getParentRowIndex());
			break;
		}
		// Same roll-up as depositamt, but for the unmatched amount into curbiznofundamt.
		case "depositnoamt": {
			DynamicObject paymentEntry = (DynamicObject) changeSet[0].getDataEntity().getParent();
			DynamicObjectCollection depositEntry = paymentEntry.getDynamicObjectCollection("depositenery");
			BigDecimal depositNoAmt = BigDecimal.ZERO;
			for (DynamicObject depositInfo : depositEntry) {
				BigDecimal tempDeposit = depositInfo.getBigDecimal("depositnoamt");
				depositNoAmt = depositNoAmt.add(tempDeposit);
			}
			paymentEntry.set("curbiznofundamt", depositNoAmt);
			paymentEntry.set("todaybalapayamt", QueryFundsHelper.queryTodayBalancePayAmount(paymentEntry));
			this.getView().updateView("curbiznofundamt", changeSet[0].getParentRowIndex());
			this.getView().updateView("todaybalapayamt", changeSet[0].getParentRowIndex());
			paymentEntry.set("diffpatmentamt", QueryFundsHelper.queryDifferencePayment(paymentEntry));
			this.getView().updateView("diffpatmentamt", changeSet[0].getParentRowIndex());
			break;
		}
		// Rolls up the carried-over deposits into beforebalafundamt and refreshes today's balance;
		// the difference amount is not recalculated here.
		case "beforedepositamt": {
			DynamicObject paymentEntry = (DynamicObject) changeSet[0].getDataEntity().getParent();
			DynamicObjectCollection depositEntry = paymentEntry.getDynamicObjectCollection("depositenery");
			BigDecimal beforeDepositAmt = BigDecimal.ZERO;
			for (DynamicObject depositInfo : depositEntry) {
				BigDecimal tempDeposit = depositInfo.getBigDecimal("beforedepositamt");
				beforeDepositAmt = beforeDepositAmt.add(tempDeposit);
			}
			paymentEntry.set("beforebalafundamt", beforeDepositAmt);
			paymentEntry.set("todaybalapayamt", QueryFundsHelper.queryTodayBalancePayAmount(paymentEntry));
			this.getView().updateView("beforebalafundamt", changeSet[0].getParentRowIndex());
			this.getView().updateView("todaybalapayamt", changeSet[0].getParentRowIndex());
			break;
		}
		}
	}

	/**
	 * Walks every payment row. Rows with pay type, date and store are re-queried. Whenever a store
	 * is set, every row's deposit entries are reloaded from that store's bank setup, whether or
	 * not the row was queried.
	 */
	private void queryPayAmountAll() {
		DynamicObjectCollection paymentEntry = this.getModel().getEntryEntity("paymententry");
		DynamicObject payStore = (DynamicObject) this.getModel().getValue("paystore");
		for (int i = 0; i < paymentEntry.size(); i++) {
			DynamicObject payType = (DynamicObject) this.getModel().getValue("paytype", i);
			Date paymentDate = (Date) this.getModel().getValue("paymentdate", i);
			if (payType != null && paymentDate != null && payStore != null) {
				queryPayAmountRow(i);
			}
			if (payStore != null) {
				QueryFundsHelper.showBankAccount(paymentEntry.get(i), (Long) payStore.getPkValue(), 0L);
				this.getView().updateView("depositenery");
			}
		}
	}

	/**
	 * Order matters: currency and date are written first because the later queries read them back
	 * from the row. The three queries run only when type, date and store are all present. Finally
	 * the pay type is copied to every deposit row.
	 */
	private void queryPayAmountRow(int row) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject store = dataEntity.getDynamicObject("paystore");
		DynamicObject payType = dataEntity.getDynamicObjectCollection("paymententry").get(row)
				.getDynamicObject("paytype");
		if (store != null) {
			DynamicObject currency = store.getDynamicObject("currency");
			this.getModel().setValue("paycurrency", currency, row);
		}
		// The header pay date always overwrites the row date. A manual edit of a row date is
		// therefore replaced by the header value.
		Date paymentDate = dataEntity.getDate("paydate");
		this.getModel().setValue("paymentdate", paymentDate, row);

		if (payType != null && paymentDate != null && store != null) {
			queryCurrentDayPayAmount(row);
			queryNoBusiness(row);
			queryBeforeRetainAmount(row);;
		}

		// 修改对应的收款方式
		if (payType != null) {
			DynamicObject paymentInfo = dataEntity.getDynamicObjectCollection("paymententry").get(row);
			if (paymentInfo == null) {
				return;
			}
			DynamicObjectCollection depositEntry = DynamicObjectUtil.getDynamicObjectCollection(paymentInfo,
					"depositenery");
			// Keeps each deposit row's type equal to its payment row's pay type.
			for (DynamicObject depositInfo : depositEntry) {
				depositInfo.set("deposittype", payType);
			}
			this.getView().updateView("depositenery");
		}

	}


	/**
	 * Writes the carried-over amount for the row's store, date and pay type into beforebalapayamt.
	 */
	private void queryBeforeRetainAmount(int row) {
		// 获取当前门店，日期，收款方式
		DynamicObject payStore = (DynamicObject) this.getModel().getValue("paystore");
		Date paymentDate = (Date) this.getModel().getValue("paymentdate", row);
		DynamicObject payType = (DynamicObject) this.getModel().getValue("paytype", row);
		// Reached only from queryPayAmountRow after store and pay type were checked non-null.
		long payStoreId = DynamicObjectUtils.getPkValue(payStore);
		long payTypeId = DynamicObjectUtils.getPkValue(payType);
		// 调用昨日保留金额接口
		BigDecimal beforeRetainAmt = QueryFundsHelper.queryBeforeRetainAmount(payStoreId,paymentDate,payTypeId);
		this.getModel().setValue("beforebalapayamt", beforeRetainAmt, row);

	}
	/**
	 * Writes the day's collected amount into samedaypayamt, then recalculates the difference from
	 * the updated row.
	 */
	private void queryCurrentDayPayAmount(int row) {
		// 获取当前门店，日期，收款方式
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject payStore = dataEntity.getDynamicObject("paystore");
		Date paymentDate = (Date) this.getModel().getValue("paymentdate", row);
		DynamicObject payType = (DynamicObject) this.getModel().getValue("paytype", row);
		long payStoreId = DynamicObjectUtils.getPkValue(payStore);
		long payTypeId = DynamicObjectUtils.getPkValue(payType);
		// 查询当日收款金额
		BigDecimal resultAmount = QueryFundsHelper.queryCurrentDayPayAmount(payStoreId, payTypeId, paymentDate);
		this.getModel().setValue("samedaypayamt", resultAmount, row);
		// 重新计算差异金额
		DynamicObjectCollection paymententry = this.getModel().getEntryEntity("paymententry");
		DynamicObject paymentInfo = paymententry.get(row);
		// Runs after samedaypayamt is set so the difference reflects the new amount.
		this.getModel().setValue("diffpatmentamt", QueryFundsHelper.queryDifferencePayment(paymentInfo), row);
	}
	/**
	 * Reads date, pay type and currency from the row entity. Currency must already be set by
	 * queryPayAmountRow or the query gets the id of an empty value.
	 */
	private void queryNoBusiness(int row) {
		// 获取当前门店，日期，收款方式，币别信息
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject payStore = dataEntity.getDynamicObject("paystore");
		DynamicObjectCollection paymententry = dataEntity.getDynamicObjectCollection("paymententry");
		DynamicObject entry = paymententry.get(row);
		Date paymentDate = entry.getDate("paymentdate");
		DynamicObject payType = entry.getDynamicObject("paytype");
		DynamicObject currency = entry.getDynamicObject("paycurrency");
		long payStoreId = DynamicObjectUtils.getPkValue(payStore);
		long payTypeId = DynamicObjectUtils.getPkValue(payType);
		long currencyId = DynamicObjectUtils.getPkValue(currency);
		// 调用未业务匹配金额接口
		BigDecimal noBusinessAmount = AutoPaymentBillHelper.queryNoBusinessAmount(payStoreId, paymentDate, payTypeId,
				currencyId);
		// The unmatched amount is stored before the difference is recalculated for the same reason
		// as in queryCurrentDayPayAmount.
		this.getModel().setValue("samedaynopayamt", noBusinessAmount, row);
		// 重新计算差异金额
		DynamicObjectCollection paymentEntry = this.getModel().getEntryEntity("paymententry");
		DynamicObject paymentInfo = paymentEntry.get(row);
		this.getModel().setValue("diffpatmentamt", QueryFundsHelper.queryDifferencePayment(paymentInfo), row);
	}

	/**
	 * Runs after the three entry operations, so the rows they create or delete already exist or
	 * are gone when this code adjusts them.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		String key = op.getOperateKey();
		// 收款信息新增列
		if (key.equals("addrow")) {
			int rowIndex = this.getModel().createNewEntryRow("paymententry");
			DynamicObject store = (DynamicObject) this.getModel().getValue("paystore");
			if (store != null) {
				DynamicObject currency = store.getDynamicObject("currency");
				this.getModel().setValue("paycurrency", currency, rowIndex);
				DynamicObject paymentInfo = this.getModel().getDataEntity(true)
						.getDynamicObjectCollection("paymententry").get(rowIndex);
				QueryFundsHelper.showBankAccount(paymentInfo, (Long) store.getPkValue(), 0L);
				this.getView().updateView("depositenery");
			}
		}
		// 收款明细新增行
		if (key.equals("newentrydeposit")) {
			int rowIndex = this.getModel().createNewEntryRow("depositenery");
			DynamicObjectCollection depositEntry = this.getModel().getEntryEntity("depositenery");
			DynamicObject paymentInfo = (DynamicObject) depositEntry.getParent();
			DynamicObject payType = DynamicObjectUtil.getDynamicObject(paymentInfo, "paytype");
			this.getModel().setValue("deposittype", payType, rowIndex);
		}
		// 删除一行重新计算金额
		if (key.equals("deleteentrydeposit")) {
			DynamicObjectCollection depositEntry = this.getModel().getEntryEntity("depositenery");
			DynamicObject paymentInfo = (DynamicObject) depositEntry.getParent();
			BigDecimal depositamt = BigDecimal.ZERO;
			BigDecimal depositnoamt = BigDecimal.ZERO;
			BigDecimal beforedepositamt = BigDecimal.ZERO;
			for (DynamicObject depositInfo : depositEntry) {
				depositamt = depositamt.add(DynamicObjectUtil.getBigDecimal(depositInfo, "depositamt"));
				depositnoamt = depositnoamt.add(DynamicObjectUtil.getBigDecimal(depositInfo, "depositnoamt"));
				beforedepositamt = beforedepositamt.add(DynamicObjectUtil.getBigDecimal(depositInfo, "beforedepositamt"));
			}
			paymentInfo.set("curbizfundamt", depositamt);
			paymentInfo.set("curbiznofundamt", depositnoamt);
			paymentInfo.set("beforebalafundamt", beforedepositamt);
			paymentInfo.set("todaybalapayamt", QueryFundsHelper.queryTodayBalancePayAmount(paymentInfo));
			paymentInfo.set("diffpatmentamt", QueryFundsHelper.queryDifferencePayment(paymentInfo));
			this.getView().updateView("paymententry");
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Routes each lookup to its own filter builder; other fields get no extra filter.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String name = e.getProperty().getName();
		if ("payer".equals(name)) {
			F7Utils.addF7Filter(e, getPayerFilter());
		} else if ("paytype".equals(name)) {
			F7Utils.addF7Filter(e, getPayTypeFilter(dataEntity));
		} else if ("bankaccountid".equals(name)) {
			F7Utils.addF7Filter(e, getBankAccountFilter(dataEntity));
		}
	}

	/**
	 * 缴款人过滤条件： 门店=当前门店+店员
	 */
	private QFilter getPayerFilter() {
		// When no store is chosen yet, no filter is built and null is returned.
		DynamicObject store = (DynamicObject) this.getModel().getValue("paystore");
		QFilter enableFilter = null;
		if (store != null) {
			Long storeId = (Long) store.getPkValue();
			enableFilter = new QFilter("owner", "=", storeId);
			enableFilter.and("iscashier", "=", true);
		}
		return enableFilter;
	}

	/**
	 * 删除同门店、同组织、同缴款日期的其他缴款单
	 */
	private void deleteBeforeBill() {
		// Runs only at the end of save or submit, after every check there has passed. It needs
		// store, org and pay date, and does nothing if any is missing.
		DynamicObject payStore = (DynamicObject) this.getModel().getValue("paystore");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		Date paymentDate = (Date) this.getModel().getValue("paydate");

		if (payStore == null || org == null || paymentDate == null) {
			return;
		}
		QFilter qFilter = new QFilter("paystore", "=", payStore.getPkValue());
		qFilter.and("org", "=", org.getPkValue());
		qFilter.and("paydate", "=", paymentDate);
		// Excludes the bill being saved so it does not delete itself.
		qFilter.and("id", "!=", this.getModel().getDataEntity().getPkValue());
		DeleteServiceHelper.delete("ocpos_payment", qFilter.toArray());

	}

	/**
	 * 收款方式类型过滤条件：已存在于明细中的收款方式类型不可再选
	 */
	private QFilter getPayTypeFilter(DynamicObject dataEntity) {
		// Collects the pay type id of every row, the row being edited included. With rows holding
		// types 11 and 12, the lookup shows neither.
		DynamicObjectCollection row = dataEntity.getDynamicObjectCollection("paymententry");
		List<Long> payTypeList = row.stream()
				.map(entry -> DynamicObjectUtils.getPkValue(entry.getDynamicObject("paytype")))
				.collect(Collectors.toList());
		return new QFilter("id", "not in", payTypeList);
	}

	/**
	 * 银行账号过滤条件：当前门店银行账号配置中的银行
	 */
	private QFilter getBankAccountFilter(DynamicObject dataEntity) {
		// Reads the bank account config of the chosen store and offers only the banks listed in
		// its bank entries.
		DynamicObject store = dataEntity.getDynamicObject("paystore");
		QFilter qFilter = new QFilter("store", "=", DynamicObjectUtils.getPkValue(store));
		DynamicObject bankAccount = BusinessDataServiceHelper.loadSingle("ocdbd_bankaccountcfg",
				"bankentry, bankentry.bank, bankentry.fundorg", qFilter.toArray());
		if (bankAccount != null) {
			DynamicObjectCollection bankEntry = DynamicObjectUtils.getDynamicObjectCollection(bankAccount,
					"bankentry");
			// Collected into a set, so a bank listed in several entries appears once.
			return new QFilter("id", "in",
					bankEntry.stream().map(entry -> DynamicObjectUtils.getPkValue(entry.getDynamicObject("bank")))
							.collect(Collectors.toSet()));
		}
		// With no config for the store, the lookup is narrowed to id 0 instead of left unfiltered.
		return new QFilter("id", "in", 0L);
	}

	/**
	 * Save and submit run the checks in this order: one bill per store per day, at least one
	 * payment row, and a pay type on each row. Rows with a non-zero adjustment must have
	 * adjustment details summing to that amount. Only then are older bills deleted.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		String key = op.getOperateKey();
		// 一个门店一天只有一张缴款单
		if (key.equals("save") || key.equals("submit")) {
			DynamicObject payStore = (DynamicObject) this.getModel().getValue("paystore");
			long payStoreId = DynamicObjectUtil.getLong(payStore, "id");
			Date date = (Date) this.getModel().getValue("paydate");
			QFilter qFilter = new QFilter("paystore", "=", payStoreId);
			qFilter.and("paydate", "=", date);
			DynamicObjectCollection result = QueryServiceHelper.query("ocpos_payment", "billno", qFilter.toArray());
			String billNo = (String) this.getModel().getValue("billno");
			// Only the first match is compared; a match with this bill's own number is a resave
			// and passes.
			if (result.size() > 0) {
				String billNoCopy = DynamicObjectUtil.getString(result.get(0), "billno");
				if (!billNo.equals(billNoCopy)) {
					throw new KDBizException(ResManager.loadKDString("已存在当日门店缴款单：" + billNoCopy, "ocpos_payment","occ-ocpos-formplugin"));
				}
			}

			DynamicObjectCollection paymentEntry = this.getModel().getEntryEntity("paymententry");
			if (paymentEntry.size() < 1) {
				throw new KDBizException(ResManager.loadKDString("\"收款信息\"不能为空,请重新编辑", "ocpos_payment", "occ-ocpos-formplugin"));
			}
			// i is the 1-based row number shown in messages and is advanced on every path,
			// including the continue branches.
			int i =1;
			StringBuilder msg = new StringBuilder();
			for(DynamicObject payment : paymentEntry){
				// A missing pay type stops at once. Adjustment problems are collected for all rows
				// and raised together.
				if (payment.getDynamicObject("paytype") ==null){
					throw new KDBizException(String.format(
							ResManager.loadKDString("收款信息第%s行的\"收款方式类型\"不能为空,请重新编辑",
									"PaymentBillPlugin", "occ-ocpos-formplugin"), i));
				}
				BigDecimal guestabjamt = payment.getBigDecimal("guestabjamt");
				// compareTo ignores scale, so 0.00 counts as zero and needs no details.
				if (guestabjamt.compareTo(BigDecimal.ZERO)!=0){
					DynamicObjectCollection paymentstring = payment.getDynamicObjectCollection("paymentstring");
					int rowCount = paymentstring.getRowCount();
					if (rowCount < 1){
						msg.append(String.format(
								ResManager.loadKDString("收款信息第%s行的\"调整明细\"不能为空,请重新编辑。",
										"PaymentBillPlugin", "occ-ocpos-formplugin"), i));
						i++;
						continue;
					}
					BigDecimal allStringamout = BigDecimal.ZERO;
					for(DynamicObject stringInfo : paymentstring){
						BigDecimal stringamount = stringInfo.getBigDecimal("stringamount");
						allStringamout = allStringamout.add(stringamount);
					}
					// Details of 20 and 30 against an adjustment of 50 pass; 50.00 also passes
					// because compareTo ignores scale.
					if (allStringamout.compareTo(guestabjamt)!=0){
						msg.append (String.format(
								ResManager.loadKDString("收款信息第%s行的\"调整金额\"与\"调整明细总金额\"不相等,请重新编辑。",
										"PaymentBillPlugin", "occ-ocpos-formplugin"), i));
						i++;
						continue;
					}

				}
				i++;
			}
			String  showMsg = msg.toString();
			// All collected adjustment messages are thrown in one exception, which stops the
			// operation before deleteBeforeBill runs.
			if (!StringUtils.isEmpty(showMsg)){
				throw new KDBizException(showMsg);
			}

			// 删除已经存在的单据
			this.deleteBeforeBill();
		}
	}
}
