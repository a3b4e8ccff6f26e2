/*
 * Copies chosen POS system parameter values onto a set of selected organizations or stores and
 * shows the work on a progress page. When the page's data is created, it reads the dimension ids
 * and source parameters from the form's custom params. Inside one new transaction it then loads or
 * creates the ocpos_store_sysparam rows for each dimension and updates existing rows by SQL. It
 * finally rewrites the per-key rows in t_ocpos_sysparams by deleting and reinserting them. The
 * page cache key "startprogress" holds "1" while a sync runs and "0" after it ends; afterBindData
 * and beforeClosed read it to hide the buttons and to block closing, while the bar moves through
 * 0, 20, 40, 60, 80 and 100.
 */
package kd.occ.ocpos.formplugin.system.param;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.pos.PosEntity;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.DbUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 门店系统参数-数据同步（进度页面）
 *
 */
public class InSynchronousFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log LOG = LogFactory.getLog(InSynchronousFormPlugin.class);

    /**
     * Registers this plugin on the progress bar and on btnok, so progress events and that button's
     * clicks reach the handlers below; onProgress only satisfies the listener interface.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressbar = this.getView().getControl("progressbarap");
        progressbar.addProgressListener(this);
        this.addClickListeners(new String[]{"btnok"});
    }

    /**
     * The title is set first, then the whole sync runs at once when the page's data is created,
     * before the user can act on the page.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setTitle();
        synchronousData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String startProgress = this.getPageCache().get("startprogress");
        // visible is true when no sync has been recorded or one is running, and the buttons get
        // its negation, so they show only when the cache holds another value such as the "0"
        // written after a sync ends.
        boolean visible = StringUtils.isBlank(startProgress) || StringUtils.equals(startProgress, "1");
        this.getView().setVisible(!visible, new String[]{"btnok", "btncancel"});
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        // Reopens ocpos_synchronousdata in the current form, forwarding type, source parameter
        // list, org and branch from this page's own params. It also copies the parent page id so
        // the new form hangs under the same parent.
        if (StringUtils.equals(ctrl.getKey(), "btnok")) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("type", showParameter.getCustomParam("type"));
            customParams.put("ocpos_store_sysparam", showParameter.getCustomParam("ocpos_store_sysparam"));
            customParams.put("org", showParameter.getCustomParam("org"));
            customParams.put("branch", showParameter.getCustomParam("branch"));
            FormShowParameter parameter = FormShowUtils.openNewForm("同步数据", "ocpos_synchronousdata", ShowType.InCurrentForm, OperationStatus.ADDNEW, customParams);
            parameter.setParentPageId(showParameter.getParentPageId());
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String startProgress = this.getPageCache().get("startprogress");
        // While the cache says "1", closing is canceled and a tip is shown instead.
        if (StringUtils.isNotBlank(startProgress) && StringUtils.equals(startProgress, "1")) {
            NotificationUtil.showDefaultTipNotify("数据同步中，无法关闭。", this.getView());
            e.setCancel(true);
        }
    }

    private void setTitle() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing type defaults to bos_org; the label shows the organization text only for
        // bos_org and the store text for any other value.
        String type = CommonUtil.formatStringToEmpty(customParams.getOrDefault("type", "bos_org"));
        String text = StringUtils.equals(type, "bos_org") ? "组织" : "门店";
        Label title = this.getView().getControl("title");
        title.setText(text);
    }

    private void synchronousData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 获取选中的门店（组织）数据
        List<Object> dimensionIds = (List<Object>) parameter.getCustomParam("dimension");
        // 获取选中的门店（组织）系统参数数据
        List<PosEntity> srcParams = JSONObject.parseArray((String) parameter.getCustomParam("param"), PosEntity.class);
        // Returns before the bar starts or the flag is written, so the page can then close freely
        // and its buttons stay hidden.
        if (CollectionUtils.isEmpty(dimensionIds) || CollectionUtils.isEmpty(srcParams)) {
            return;
        }
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
        // The flag is set before any work, so beforeClosed refuses to close the page for the whole
        // duration of the transaction.
        this.getPageCache().put("startprogress", "1");
        // The saves, updates, deletes and inserts made by the methods called here all run in this
        // one new transaction, so markRollback in the catch undoes all of them together.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 类型（组织或门店）
                String type = (String) parameter.getCustomParam("type");
                // 组织
                Object srcOrgId = parameter.getCustomParam("org");

                // 开始
                beginSynchronousData(progressBar, type, srcOrgId, dimensionIds, srcParams);
                afterSynchronousData(progressBar);
            } catch (Exception ex) {
                // On failure the message is shown, the transaction rolled back, the bar set to 100
                // with failure text and the flag reset to "0" so the page may close; only
                // afterSynchronousData makes the buttons visible.
                NotificationUtil.showErrorNotification(ex.getMessage(), this.getView());
                h.markRollback();
                LOG.info("门店系统参数同步失败， 原因：" + ex.getMessage());
                progressBar.setPercent(100, "同步失败");
                progressBar.stop();
                this.getPageCache().put("startprogress", "0");
            }
        }
    }

    /**
     * 开始同步数据
     *
     * @param progressBar  进度条
     * @param type         类型
     * @param srcOrgId     源组织
     * @param dimensionIds 当前选中维度数据
     * @param srcParams    源系统数据
     */
    private void beginSynchronousData(ProgressBar progressBar, String type, Object srcOrgId, List<Object> dimensionIds, List<PosEntity> srcParams) {
        // Two source lists are used: the "param" list sets the values written into each parameter
        // row, while the "ocpos_store_sysparam" list parsed below decides which keys become
        // key-value rows and supplies their names.
        progressBar.setPercent(0);
        // 获取当前维度所拥有的系统参数（若无，则创建）
        List<JSONObject> sysParams = getSysParams(progressBar, type, srcOrgId, dimensionIds, srcParams);
        progressBar.setPercent(60, "数据同步中...");
        // 获取源系统参数
        String srcParamsData = (String) this.getView().getFormShowParameter().getCustomParam("ocpos_store_sysparam");
        List<PosEntity> entities = JSONObject.parseArray(srcParamsData, PosEntity.class);
        // 同步数据
        synchronousKeyValues(progressBar, sysParams, entities);
    }

    /**
     * 同步完成后处理数据
     *
     * @param progressBar 进度条
     */
    private void afterSynchronousData(ProgressBar progressBar) {
        // Called only when both steps finished without an exception; it makes the buttons visible
        // and resets the flag so closing is allowed again.
        this.getView().setVisible(Boolean.TRUE, new String[]{"btnok", "btncancel"});
        progressBar.setPercent(100, "同步成功");
        progressBar.stop();
        this.getPageCache().put("startprogress", "0");
    }

    /**
     * 重置参数信息
     *
     * @param keyAndDefValue 默认值
     * @param srcParams      新值
     * @param pkId           主键
     * @param orgId          组织
     * @param branchId       门店
     */
    private void replaceParamsData(JSONObject keyAndDefValue, List<PosEntity> srcParams, long pkId, Object orgId, Object branchId) {
        // Changes the passed object in place, setting id, org and branch before overlaying source
        // values; callers clone it afterwards to keep each result.
        keyAndDefValue.put("id", pkId);
        keyAndDefValue.put("org", orgId);
        keyAndDefValue.put("branch", branchId);
        replaceParamsData(keyAndDefValue, srcParams);
    }

    /**
     * 重置参数信息
     *
     * @param keyAndDefValue 默认值
     * @param srcParams      新值
     */
    private void replaceParamsData(JSONObject keyAndDefValue, List<PosEntity> srcParams) {
        // Only keys already in the target are overwritten. For example, a target {a:1,b:2} with
        // source a=5 and c=9 becomes {a:5,b:2}.
        for (PosEntity srcParam : srcParams) {
            String key = srcParam.getKey();
            if (keyAndDefValue.containsKey(key)) {
                keyAndDefValue.put(key, srcParam.getValue());
            }
        }
    }

    /**
     * 获取当前维度所拥有的系统参数（若无，则创建）
     *
     * @param progressBar  进度条
     * @param type         类型
     * @param srcOrgId     源组织
     * @param dimensionIds 当前选中维度数据
     * @param srcParams    源系统数据
     * @return 当前维度所拥有的系统参数
     */
    private List<JSONObject> getSysParams(ProgressBar progressBar, String type, Object srcOrgId, List<Object> dimensionIds, List<PosEntity> srcParams) {
        // Any type other than bos_org is handled as the store case.
        if (StringUtils.equals(type, "bos_org")) {
            return getOrgSysParams(progressBar, type, srcOrgId, dimensionIds, srcParams);
        } else {
            return getBranchSysParams(progressBar, type, srcOrgId, dimensionIds, srcParams);
        }
    }

    /**
     * 获取当前维度组织所拥有的系统参数（若无，则创建）
     *
     * @param progressBar  进度条
     * @param type         类型
     * @param srcOrgId     源组织
     * @param dimensionIds 当前选中维度数据
     * @param srcParams    源系统数据
     * @return 当前维度组织所拥有的系统参数
     */
    private List<JSONObject> getOrgSysParams(ProgressBar progressBar, String type, Object srcOrgId, List<Object> dimensionIds, List<PosEntity> srcParams) {
        // Existing org rows (branch 0) get source values applied in memory and in the database,
        // and orgs without a row get new ones built from table defaults. With dimensions [1,2,3]
        // and stored rows for orgs 1 and 3, those two are updated, org 2 is created, and the
        // result lists existing rows before new ones.
        List<JSONObject> paramsFromDb = getSysParamsFromDb(type, srcOrgId, dimensionIds);
        JSONObject keyAndDefValue = DbUtil.getKeyAndDefValue("ocpos_store_sysparam");
        progressBar.setPercent(20, "数据同步中...");
        if (CollectionUtils.isEmpty(paramsFromDb)) {
            progressBar.setPercent(40, "数据同步中...");
            return createNewParams(type, srcOrgId, dimensionIds, srcParams, keyAndDefValue);
        } else {
            int size = paramsFromDb.size();
            List<Long> intersection = new ArrayList<>(size);
            List<JSONObject> sysParams = new ArrayList<>(size);
            List<Object> pkIds = new ArrayList<>(size);

            for (JSONObject item : paramsFromDb) {
                pkIds.add(item.get("id"));
                intersection.add(item.getLongValue("org"));
                replaceParamsData(item, srcParams);
                sysParams.add(item);
            }

            updateParams(srcParams, pkIds);
            progressBar.setPercent(40, "数据同步中...");

            // Each dimension id is converted to long before the lookup so it can match the long
            // org values read from the rows.
            List<Object> notIntersection = dimensionIds.stream().filter(x -> !intersection.contains(CommonUtil.formatObejctToLong(x))).collect(Collectors.toList());
            List<JSONObject> newParams = createNewParams(type, srcOrgId, notIntersection, srcParams, keyAndDefValue);
            sysParams.addAll(newParams);
            return sysParams;
        }
    }

    /**
     * 获取当前维度门店所拥有的系统参数（若无，则创建）
     *
     * @param progressBar  进度条
     * @param type         类型
     * @param srcOrgId     源组织
     * @param dimensionIds 当前选中维度数据
     * @param srcParams    源系统数据
     * @return 当前维度门店所拥有的系统参数
     */
    private List<JSONObject> getBranchSysParams(ProgressBar progressBar, String type, Object srcOrgId, List<Object> dimensionIds, List<PosEntity> srcParams) {
        // The query also returns the source org's own row (branch 0). That row serves as the
        // template for new store rows but is neither updated nor returned.
        List<JSONObject> paramsFromDb = getSysParamsFromDb(type, srcOrgId, dimensionIds);
        if (CollectionUtils.isEmpty(paramsFromDb)) {
            progressBar.setPercent(20, "数据同步中...");
            JSONObject keyAndDefValue = DbUtil.getKeyAndDefValue("ocpos_store_sysparam");
            progressBar.setPercent(40, "数据同步中...");
            return createNewParams(type, srcOrgId, dimensionIds, srcParams, keyAndDefValue);
        } else {
            // 获取组织默认值
            JSONObject keyAndDefValue = paramsFromDb.stream().filter(x -> x.getLongValue("branch") == 0).findFirst().orElse(null);
            progressBar.setPercent(20, "数据同步中...");
            if (keyAndDefValue == null) {
                keyAndDefValue = DbUtil.getKeyAndDefValue("ocpos_store_sysparam");
            }

            int size = paramsFromDb.size();
            List<Long> intersection = new ArrayList<>(size);
            List<JSONObject> sysParams = new ArrayList<>(size);
            List<Object> pkIds = new ArrayList<>(size);

            for (JSONObject item : paramsFromDb) {
                long branchId = item.getLongValue("branch");
                // Skipping the org row keeps it out of the UPDATE and out of the key-value
                // rewrite, so only store rows change.
                if (branchId == 0) {
                    continue;
                }
                pkIds.add(item.get("id"));
                intersection.add(branchId);

                replaceParamsData(item, srcParams);
                sysParams.add(item);
            }

            updateParams(srcParams, pkIds);
            progressBar.setPercent(40, "数据同步中...");

            List<Object> notIntersection = dimensionIds.stream().filter(x -> !intersection.contains(CommonUtil.formatObejctToLong(x))).collect(Collectors.toList());
            List<JSONObject> newParams = createNewParams(type, srcOrgId, notIntersection, srcParams, keyAndDefValue);
            sysParams.addAll(newParams);
            return sysParams;
        }
    }

    /**
     * 从数据库中获取系统参数
     *
     * @param type         类型
     * @param srcOrgId     源组织
     * @param dimensionIds 当前选中维度数据
     * @return 从数据库中获取系统参数
     */
    private List<JSONObject> getSysParamsFromDb(String type, Object srcOrgId, List<Object> dimensionIds) {
        QFilter filter;
        // In org mode this selects branch-0 rows of the selected orgs. In store mode it selects
        // the source org's rows for the selected stores plus branch 0; for org 100 with stores
        // [7,8] the filter is org = 100 and branch in (7,8,0).
        if (StringUtils.equals(type, "bos_org")) {
            filter = new QFilter("org", "in", dimensionIds);
            filter.and("branch", "=", 0L);
        } else {
            filter = new QFilter("org", "=", srcOrgId);
            // A copy is built so that adding 0L does not change the caller's dimension list.
            List<Object> branchIds = new ArrayList<>(dimensionIds);
            branchIds.add(0L);
            filter.and("branch", "in", branchIds);
        }
        return DbUtil.getDataFromDb("SysParams", "ocpos_store_sysparam", filter);
    }

    /**
     * 创建新系统参数
     *
     * @param type         类型
     * @param srcOrgId     源组织
     * @param dimensionIds 当前选中维度数据
     * @param srcParams    源系统数据
     * @param keyAndDefValue    默认值
     * @return 新系统参数
     */
    private List<JSONObject> createNewParams(String type, Object srcOrgId, List<Object> dimensionIds, List<PosEntity> srcParams, JSONObject keyAndDefValue) {
        // An empty list returns at once, so no ids are reserved and nothing is saved.
        if (CollectionUtils.isEmpty(dimensionIds)) {
            return new ArrayList<>(0);
        }

        int size = dimensionIds.size();
        // One id is reserved per new row, and pkIds[i] always goes with dimensionIds.get(i).
        long[] pkIds = DB.genLongIds("t_ocpos_sysparam", size);
        List<JSONObject> params = new ArrayList<>(size);

        if (StringUtils.equals(type, "bos_org")) {
            // In org mode the dimension is the org and the branch is 0; in store mode the org is
            // the source org and the dimension is the branch.
            replaceParamsData(keyAndDefValue, srcParams, pkIds[0], dimensionIds.get(0), 0L);
        } else {
            replaceParamsData(keyAndDefValue, srcParams, pkIds[0], srcOrgId, dimensionIds.get(0));
        }
        // 每个维度保留一份独立的参数副本
        params.add(keyAndDefValue.clone());

        List<DynamicObject> sysParams = new ArrayList<>(size);
        // Only template keys that exist as properties of the new entity are set, so extra keys in
        // the template never reach set.
        DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("ocpos_store_sysparam");

        for (Map.Entry<String, Object> entry : keyAndDefValue.entrySet()) {
            String key = entry.getKey();
            if (DynamicObjectUtils.contain(sysParam, key)) {
                sysParam.set(key, entry.getValue());
            }
        }
        sysParams.add(sysParam);

        // Repeats the first element's steps for the other dimensions, rewriting the shared
        // template each pass. Because of that, each clone captures its own identity; with three
        // dimensions the clones carry ids pkIds[0], pkIds[1] and pkIds[2].
        for (int i = 1; i < size; i++) {
            if (StringUtils.equals(type, "bos_org")) {
                replaceParamsData(keyAndDefValue, srcParams, pkIds[i], dimensionIds.get(i), 0L);
            } else {
                replaceParamsData(keyAndDefValue, srcParams, pkIds[i], srcOrgId, dimensionIds.get(i));
            }

            params.add(keyAndDefValue.clone());
            sysParam = BusinessDataServiceHelper.newDynamicObject("ocpos_store_sysparam");

            for (Map.Entry<String, Object> entry : keyAndDefValue.entrySet()) {
                String key = entry.getKey();
                if (DynamicObjectUtils.contain(sysParam, key)) {
                    sysParam.set(key, entry.getValue());
                }
            }

            sysParams.add(sysParam);
        }

        if (!CollectionUtils.isEmpty(sysParams)) {
            // All new rows are saved in a single call inside the caller's transaction.
            SaveServiceHelper.save(sysParams.toArray(new DynamicObject[0]));
        }
        return params;
    }

    /**
     * 更新系统参数
     *
     * @param srcParams    源系统参数
     * @param pkIds        主键
     */
    private void updateParams(List<PosEntity> srcParams, List<Object> pkIds) {
        // Issues one UPDATE per source group: a blank group targets t_ocpos_sysparam, and any
        // other group gets a suffixed table. For example, a blank group with aliases a and b over
        // ids 11 and 12 gives "update t_ocpos_sysparam set a = ?, b = ? where fid in (11,12)".
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }

        Map<String, List<PosEntity>> data = srcParams.stream().collect(Collectors.groupingBy(PosEntity::getGroup));
        for (Map.Entry<String, List<PosEntity>> entry : data.entrySet()) {
            String group = entry.getKey();
            String tableName = "t_ocpos_sysparam";
            if (StringUtils.isNotBlank(group)) {
                tableName += "_" + group;
            }

            StringBuilder sql = new StringBuilder(String.format("update %s set ", tableName));
            List<PosEntity> entities = entry.getValue();
            int count = 1;
            int size = entities.size();
            List<Object> params = new ArrayList<>(size);
            for (PosEntity entity : entities) {
                String alias = entity.getAlias();
                // count tracks the position, so every assignment except the last is followed by a
                // comma.
                if (count < size) {
                    sql.append(String.format("%s = ?, ", alias));
                } else {
                    sql.append(String.format("%s = ? ", alias));
                }
                count += 1;
                Object value = entity.getValue();
                params.add(value);
            }
            // Values are bound as parameters in list order, while the ids are joined into the SQL
            // text itself.
            sql.append(String.format("where fid in (%s)", StringUtils.join(pkIds.toArray(), ",")));
            DBSqlUpdate(DbUtil.OCC_DB, sql.toString(), params.toArray());
        }
    }

    /**
     * 同步数据
     *
     * @param progressBar 进度条
     * @param sysParams   当前维度的系统参数
     * @param entities    源系统参数
     */
    private void synchronousKeyValues(ProgressBar progressBar, List<JSONObject> sysParams, List<PosEntity> entities) {
        // Builds one delete entry per org/branch pair and one insert row per non-identity key that
        // also appears in the source entities.
        if (CollectionUtils.isEmpty(sysParams)) {
            return;
        }
        int i = 0;
        int size = sysParams.size();
        // The id block is sized from the key count of the first object times the number of
        // objects. i advances only when an insert row is built, so skipped keys leave ids unused.
        int count = sysParams.get(0).size();
        int total = count * size;
        long[] pkIds = DB.genLongIds("t_ocpos_sysparams", total);
        List<Object[]> deleteParams = new ArrayList<>(size);
        List<Object[]> createParams = new ArrayList<>(size);
        for (JSONObject sysParam : sysParams) {
            Object orgId = sysParam.get("org");
            Object branchId = sysParam.get("branch");
            List<Object> deleteParam = new ArrayList<>(2);
            deleteParam.add(orgId);
            deleteParam.add(branchId);
            deleteParams.add(deleteParam.toArray());

            for (Map.Entry<String, Object> entry : sysParam.entrySet()) {
                String alias = entry.getKey();
                // Identity fields are not stored as key-value rows.
                if (StringUtils.equals(alias, "id") || StringUtils.equals(alias, "org") || StringUtils.equals(alias, "branch")) {
                    continue;
                }
                // Keys missing from the source entities are skipped; the entity supplies the key
                // and name, and the value comes from the merged parameter object.
                PosEntity posEntity = getPosEntity(alias, entities);
                if (posEntity == null) {
                    continue;
                }
                // Element order must match the insert column list: fid, forgid, fbranchid,
                // fcategory, fkey, fvalue, fdescription, fmodifytime.
                List<Object> createParam = new ArrayList<>(8);
                long pkId = pkIds[i];
                createParam.add(pkId);
                createParam.add(orgId);
                createParam.add(branchId);
                createParam.add("ocpos_store_sysparam");
                createParam.add(posEntity.getKey());
                createParam.add(entry.getValue());
                createParam.add(posEntity.getName());
                createParam.add(TimeServiceHelper.now());
                createParams.add(createParam.toArray());
                i += 1;
            }

        }
        progressBar.setPercent(80, "数据同步中...");
        // Deletes run before inserts so each org/branch pair's key-value set is fully replaced; in
        // the reverse order the new rows would be removed too.
        deleteOldKeyValues(deleteParams);
        createNewKeyValues(createParams);
    }

    /**
     * 删除原有键值对
     *
     * @param params 需要删除的参数
     */
    private void deleteOldKeyValues (List<Object[]> params) {
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        // Each batch entry is an org/branch pair and removes every key row of that pair.
        String sql = "delete from t_ocpos_sysparams where forgid = ? and fbranchId = ?";
        DB.executeBatch(DbUtil.OCC_DB, sql, params);
    }

    /**
     * 创建新的键值对
     *
     * @param params 需要创建的新键值对
     */
    private void createNewKeyValues (List<Object[]> params) {
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        // Each batch entry inserts one key row stamped with the current time from
        // TimeServiceHelper.
        String sql = "insert into t_ocpos_sysparams (fid, forgid, fbranchid, fcategory, fkey, fvalue, fdescription, fmodifytime) values (?, ?, ?, ?, ?, ?, ?, ?);";
        DB.executeBatch(DbUtil.OCC_DB, sql, params);
    }

    /**
     * 获取源系统参数中的属性
     *
     * @param key      属性键
     * @param entities 源系统参数
     * @return 源系统参数中的属性
     */
    private PosEntity getPosEntity (String key, List<PosEntity> entities) {
        // Returns the first entity whose key matches, or null when none does; the list is scanned
        // linearly on each call.
        return entities.stream().filter(x -> StringUtils.equals(x.getKey(), key)).findFirst().orElse(null);
    }

    /**
     * 修改数据
     *
     * @param route 数据路由
     * @param sql   执行sql语句
     * @param params sql中对应的参数
     */
    private void DBSqlUpdate(DBRoute route, String sql, Object[] params) {
        // Runs a single parameterized update on the given route inside the current transaction.
        DB.update(route, sql, params);
    }
}
