/*
 * The plugin runs the store system parameter form. It makes sure the form always shows a saved
 * parameter record for the current org and branch pair. When a new form opens for an org with
 * function "03", or when the branch field changes, getPkId finds or creates that record and
 * reLoadPage moves the form onto it. After a save or a sync operation, the form's fields are
 * flattened into PosEntity items and rewritten into the t_ocpos_sysparams key-value table. A sync
 * operation also opens a modal sync form that carries those items as JSON. F7 lookups for org,
 * branch and the default saler are narrowed by permission and by the current org and branch.
 */
package kd.occ.ocpos.formplugin.system.param;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.common.entity.pos.PosEntity;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.DbUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.OwnerUtil;

/**
 * 门店系统参数表单插件
 */
public class StoreSysParamEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * Logs record lookups, newly generated ids and failures of the key-value sync.
	 */
	private static final Log LOG = LogFactory.getLog(StoreSysParamEdit.class);


	/**
	 * Replaces the blank new record with a stored one, but only for orgs that have function "03".
	 * branchId falls back to 0, the org-level record, when no default store is found or when that
	 * store is not in OwnerUtil.getOwnerIds(). Example: default store 501 is missing from the
	 * owner list, so branchId becomes 0 and the org-level record is loaded.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		long orgId = DynamicObjectUtils.getPkValue(org);
		boolean isSaleOrg = OrgUnitServiceHelper.checkOrgFunction(orgId, "03");
		if (isSaleOrg) {
			long branchId = 0;
			// 获取默认门店
			JSONObject channel = getChannel(orgId);
			List<Long> ownerIds = OwnerUtil.getOwnerIds();
			// getChannel returns an empty object when no default store matches, so branchId stays
			// 0.
			if (!CollectionUtils.isEmpty(channel)) {
				branchId = channel.getLongValue("branch");
			}
			// 销售终端数据权限过滤
			if (!ownerIds.contains(branchId)) {
				branchId = 0;
			}
			// getPkId may insert a new record before the reload, so reLoadPage always finds an
			// existing id.
			long pkId = getPkId(orgId, branchId);
			reLoadPage(pkId);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Keeps the org field editable after each data bind.
		this.getView().setEnable(Boolean.TRUE, "org");
	}

	@Override
	public void registerListener(EventObject e) {
		// beforeF7Select only fires for the three controls registered here, and it dispatches on
		// the property name.
		super.registerListener(e);
		BasedataEdit orgEdit = this.getView().getControl("org");
		orgEdit.addBeforeF7SelectListener(this);
		BasedataEdit branchEdit = this.getView().getControl("branch");
		branchEdit.addBeforeF7SelectListener(this);
		BasedataEdit olStoreDefSalerEdit = this.getView().getControl("olstoredefaultsaler");
		olStoreDefSalerEdit.addBeforeF7SelectListener(this);
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change entry is examined. The method stops when CommonUtil.checkChanged
		// returns true for it.
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet == null || changeSet.length <= 0) {
			return;
		}
		if (CommonUtil.checkChanged(changeSet[0])) {
			return;
		}
		if (StringUtils.equals("branch", e.getProperty().getName())) {
			this.branchChanged(changeSet[0]);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		switch (e.getProperty().getName()) {
			case "org":
				setOrgFilter(e);
				break;
			case "branch":
				setBranchFilter(e);
				break;
			case "olstoredefaultsaler":
				setOlStoreDefSalerFilter(e);
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// The entity, ids and PosEntity list are built before the switch, so this work runs for
		// every operation, including ones the switch ignores.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		long orgId = DynamicObjectUtils.getPkValue(dataEntity, "org");
		long branchId = DynamicObjectUtils.getPkValue(dataEntity, "branch");
		List<PosEntity> entities = getSysParamEntities(dataEntity);
		OperationResult saveResult;
		switch (e.getOperateKey()) {
			// Sync operations save the form explicitly first. If that save does not succeed, the
			// result is shown and neither the key-value rows nor the sync form are touched.
			case "syndatafororg":
				saveResult = SaveServiceHelper.saveOperate("ocpos_store_sysparam",
						new DynamicObject[]{dataEntity}, OperateOption.create());
				if (saveResult == null || !saveResult.isSuccess()) {
					this.getView().showOperationResult(saveResult);
					break;
				}
				synchronousKeyValues(orgId, branchId, entities);
				// The type value tells the sync form whether to work at org scope ("bos_org") or
				// store scope ("ocdbd_channel").
				synchronousData("bos_org", orgId, branchId, entities);
				break;
			case "syndataforbranch":
				saveResult = SaveServiceHelper.saveOperate("ocpos_store_sysparam",
						new DynamicObject[]{dataEntity}, OperateOption.create());
				if (saveResult == null || !saveResult.isSuccess()) {
					this.getView().showOperationResult(saveResult);
					break;
				}
				synchronousKeyValues(orgId, branchId, entities);
				synchronousData("ocdbd_channel", orgId, branchId, entities);
				break;
			case "save":
				// For a plain save, the platform's own save result decides whether the key-value
				// table is rewritten.
				saveResult = e.getOperationResult();
				if (saveResult != null && saveResult.isSuccess()) {
					synchronousKeyValues(orgId, branchId, entities);
					break;
				}
				this.getView().showOperationResult(saveResult);
				break;
			default:
				break;
		}
	}

	/**
	 * 门店改变
	 */
	private void branchChanged(ChangeData changeData) {
		DynamicObject branch = (DynamicObject) changeData.getNewValue();
		long branchId = DynamicObjectUtils.getPkValue(branch);
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		long orgId = DynamicObjectUtils.getPkValue(org);
		long pkId = getPkId(orgId, branchId);
		reLoadPage(pkId);
	}

	/**
	 * 组织过滤
	 */
	private void setOrgFilter(BeforeF7SelectEvent e) {
		BasedataProp property = (BasedataProp) this.getModel().getDataEntityType().getProperty("org");
		QFilter filter = PermissionFilterUtil.getMainOrgFilter(property, "ocpos_store_sysparam", "ocpos");
		F7Utils.addF7Filter(e, filter);
	}

	/**
	 * 门店过滤
	 */
	private void setBranchFilter(BeforeF7SelectEvent e) {
		QFilter filter;
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org != null) {
			filter = new QFilter("saleorg", "=", org.getPkValue());
			filter.and("id", "in", OwnerUtil.getOwnerIds());
		} else {
			NotificationUtil.showDefaultTipNotify("请先选择销售组织。", this.getView());
			filter = F7Utils.getEveFalseFilter();
		}
		F7Utils.addF7Filter(e, filter);
	}

	/**
	 * 线上门店默认营业员过滤
	 */
	private void setOlStoreDefSalerFilter(BeforeF7SelectEvent e) {
		QFilter filter;
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			filter = F7Utils.getEveFalseFilter();
			NotificationUtil.showDefaultTipNotify("请先录入销售组织。", this.getView());
		} else {
			DynamicObject branch = (DynamicObject) this.getModel().getValue("branch");
			if (branch == null) {
				filter = new QFilter("owner.saleorg", "=", org.getPkValue());
				filter.and("owner.enable", "=", "1");
				filter.and("owner.status", "=", "C");
				filter.and("owner.isstore", "=", Boolean.TRUE);
			} else {
				filter = new QFilter("owner", "=", branch.getPkValue());
			}
		}
		F7Utils.addF7Filter(e, filter);
	}


	/**
	 * 表单重新加载
	 */
	private void reLoadPage(Object pkId) {
		if (!QueryServiceHelper.exists("ocpos_store_sysparam", pkId)) {
			throw new KDBizException("数据已不存在，可能被其他人删除了。");
		}
		BillModel model = (BillModel) this.getModel();
		model.setPKValue(pkId);
		model.load(pkId);
		this.getView().updateView();
	}

	/**
	 * 创建一套新门店参数
	 */
	private void createNewParam(JSONObject newParam) {
		// 创建门店系统参数
		DynamicObject newSysParam = BusinessDataServiceHelper.newDynamicObject("ocpos_store_sysparam");
		// 根据传入数据设置参数值
		for (Map.Entry<String, Object> entry : newParam.entrySet()) {
			String key = entry.getKey();
			if (DynamicObjectUtils.contain(newSysParam, key)) {
				newSysParam.set(key, entry.getValue());
			}
		}
		SaveServiceHelper.save(new DynamicObject[]{newSysParam});
	}

	/**
	 * 同步至key-value表
	 */
	private void synchronousKeyValues(long orgId, long branchId, List<PosEntity> entities) {
		if (CollectionUtils.isEmpty(entities)) {
			return;
		}
		try (TXHandle handle = TX.requiresNew()) {
			try {
				// 删除旧参数
				deleteOldKeyValues(orgId, branchId);
				// 添加新参数
				createNemKeyValues(orgId, branchId, entities);
			} catch (Exception ex) {
				handle.markRollback();
				LOG.info("门店系统参数同步keyValue表异常：" + ex.getMessage());
			}
		}
	}

	/**
	 * 打开同步数据页面
	 */
	private void synchronousData(String type, long orgId, long branchId, List<PosEntity> entities) {
		// Passes the scope type, the entities as JSON under "ocpos_store_sysparam", and the org
		// and branch ids to the modal ocpos_synchronousdata form opened in ADDNEW status.
		Map<String, Object> customParams = new HashMap<>(2);
		customParams.put("type", type);
		customParams.put("ocpos_store_sysparam", JSONObject.toJSONString(entities));
		customParams.put("org", orgId);
		customParams.put("branch", branchId);
		FormShowParameter parameter = FormShowUtils.openNewForm("同步数据", "ocpos_synchronousdata", ShowType.Modal, OperationStatus.ADDNEW, customParams);
		this.getView().showForm(parameter);
	}

	/**
	 * 删除旧参数表数据
	 */
	private void deleteOldKeyValues(long orgId, long branchId) {
		String sql = "delete from t_ocpos_sysparams where forgid = ? and fbranchId = ?";
		Object[] params = {orgId, branchId};
		DB.execute(DbUtil.OCC_DB, sql, params);
	}

	/**
	 * 添加新参数
	 */
	private void createNemKeyValues(long orgId, long branchId, List<PosEntity> entities) {
		List<Object[]> params = new ArrayList<>(entities.size());
		String sql = "insert into t_ocpos_sysparams (fid, forgid, fbranchid, fcategory, fkey, fvalue, fdescription, fmodifytime) values (?, ?, ?, ?, ?, ?, ?, ?);";
		long[] pkIds = DB.genLongIds("t_ocpos_sysparams", entities.size());
		int index = 0;
		for (PosEntity entity : entities) {
			List<Object> param = new ArrayList<>(8);
			param.add(pkIds[index++]);
			param.add(orgId);
			param.add(branchId);
			param.add("ocpos_store_sysparam");
			param.add(entity.getKey());
			param.add(entity.getValue());
			param.add(entity.getName());
			param.add(TimeServiceHelper.now());
			params.add(param.toArray());
		}
		DB.executeBatch(DbUtil.OCC_DB, sql, params);
	}

	/**
	 * 根据组织、门店获取主键id
	 */
	private long getPkId(long orgId, long branchId) {
		long pkId = 0L;
		List<JSONObject> sysParamsFormDb = getSysParamsFormDb(orgId);
		LOG.info("门店系统参数sysParamsFormDb：" + JSONObject.toJSONString(sysParamsFormDb));
		if (!CollectionUtils.isEmpty(sysParamsFormDb)) {
			if (branchId > 0) {
				pkId = sysParamsFormDb.stream().filter(p -> p.getLongValue("branch") == branchId).map(q -> q.getLongValue("id")).findFirst().orElse(0L);
				LOG.info("门店系统参数组织id：" + orgId + ",门店id：" + branchId + ",现有pkid：" + pkId);
				// 创建
				if (pkId == 0L) {
					JSONObject orgParam = sysParamsFormDb.stream().filter(x -> x.getLongValue("branch") == 0).findFirst().orElse(null);
					pkId = getBranchSysParamIdByOrg(orgParam, branchId);
				}
			} else {
				pkId = sysParamsFormDb.stream().filter(p -> p.getLongValue("branch") == 0).map(q -> q.getLongValue("id")).findFirst().orElse(0L);
				LOG.info("门店系统参数组织id：" + orgId + ",现有pkid：" + pkId);
			}
		}
		// 创建
		if (pkId == 0) {
			pkId = getDefSysParamPkId(orgId, branchId);
		}
		return pkId;
	}

	/**
	 * 创建一套缺省门店参数，返回主键id
	 */
	private long getDefSysParamPkId(long orgId, long branchId) {
		JSONObject aliasAndDefValue = DbUtil.getKeyAndDefValue("ocpos_store_sysparam");
		try {
			long pkId = DB.genLongId("t_ocpos_sysparam");
			LOG.info("门店系统参数组织id：" + orgId + ",门店id：" + branchId + ",新增pkid(缺省)：" + pkId);
			aliasAndDefValue.put("id", pkId);
			aliasAndDefValue.put("org", orgId);
			aliasAndDefValue.put("branch", branchId);
			createNewParam(aliasAndDefValue);
			return pkId;
		} catch (Exception ex) {
			throw new KDBizException(ex.getMessage());
		}
	}

	/**
	 * 根据组织参数创建门店参数，返回主键id
	 */
	private long getBranchSysParamIdByOrg(JSONObject orgParam, long branchId) {
		try {
			if (orgParam == null) {
				return 0L;
			}
			long pkId = DB.genLongId("t_ocpos_sysparam");
			LOG.info("门店系统参数门店id：" + branchId + ",新增pkid：" + pkId);
			orgParam.put("id", pkId);
			orgParam.put("branch", branchId);
			createNewParam(orgParam);
			return pkId;
		} catch (Exception ex) {
			throw new KDBizException(ex.getMessage());
		}
	}

	/**
	 * 获取默认门店
	 */
	private JSONObject getChannel(long orgId) {
		// Reads only the first matching row: an enabled store with status C that is flagged as the
		// default store of the sales org. If no row matches, the returned JSON is empty.
		Object[] params = {orgId};
		String sql = "select tc.fid as id, tc.fsaleorgid as saleorg from t_ocdbd_channel tc inner join t_ocdbd_channel_x tcx on tcx.fid = tc.fid where tc.fenable = '1' and tc.fstatus = 'C' and tc.fisstore = '1' and tcx.fisdefaultstore = '1' and tc.fsaleorgid = ?";
		return DB.query(DbUtil.OCC_DB, sql, params, (ResultSet rs) -> {
			JSONObject data = new JSONObject();
			if (rs.next()) {
				data.put("branch", rs.getLong("id"));
				data.put("org", rs.getLong("saleorg"));
			}
			return data;
		});
	}

	/**
	 * 获取组织下的门店系统参数
	 */
	private List<JSONObject> getSysParamsFormDb(long orgId) {
		// Each returned item is later read for its "id" and "branch" values.
		QFilter filter = new QFilter("org", "=", orgId);
		return DbUtil.getDataFromDb("SysParams_Org", "ocpos_store_sysparam", filter);
	}

	/**
	 * 获取门店系统参数实体--同步数据所需
	 */
	private List<PosEntity> getSysParamEntities(DynamicObject dataEntity) {
		// Skips the key fields (names containing "_id", id, org, branch) and any property with a
		// blank alias. The id and name from CommonUtils.getValue become the entity's value fields,
		// alongside the property name, alias, display name and table group.
		List<PosEntity> entities = new ArrayList<>();
		DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
		for (IDataEntityProperty property : properties) {
			String key = property.getName();
			if (key.contains("_id") || StringUtils.equals(key, "id") || StringUtils.equals(key, "org") || StringUtils.equals(key, "branch")) {
				continue;
			}
			String alias = property.getAlias().toLowerCase();
			if (StringUtils.isBlank(alias)) {
				continue;
			}
			String name = property.getDisplayName().getLocaleValue();
			String group = property.getTableGroup() == null ? "" : property.getTableGroup();
			JSONObject value = CommonUtils.getValue(dataEntity, property, key, "defcurrency");
			PosEntity entity = new PosEntity(key, alias, value.get("id"), value.get("name"), name, group);
			entities.add(entity);
		}
		return entities;
	}
}
