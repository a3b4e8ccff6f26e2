/*
 * Lets the user pick sales organizations or stores (the dimension) and system parameters, then
 * passes both choices to the ocpos_insynchronous form. On creation, the type, org and branch
 * custom params and the JSON parameter list fill two entry grids: dimension ids 100 rows per page,
 * and parameters parsed from the JSON. afterBindData takes the title, tooltip and caption from the
 * combo item matching the type. Paging writes d_index and d_total to the model, and setEnable
 * reads them to toggle the previous/next buttons. btnok checks both grid selections, then opens
 * the target form in the current view with the selected ids and parameters added to the custom
 * params.
 */
package kd.occ.ocpos.formplugin.system.param;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.business.helper.OrgHelper;
import kd.occ.ocbase.common.entity.pos.PosEntity;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.OwnerUtil;

/**
 * <p>
 * 同步数据表单插件
 * </p>
 * 
 */

public class SynchronousDataFormPlugin extends AbstractFormPlugin {

    /**
     * Form key opened by synchronousData, shown in place of this form.
     */
    private static final String POS_IN_SYNCHRONOUS = "ocpos_insynchronous";

    /**
     * 同步维度
     */
    protected static final String KEY_DIMENSION = "dimension";

    /**
     * 维度类型
     */
    private static final String KEY_DIMENSION_TYPE = "dimensiontype";

    /**
     * 维度分录
     */
    private static final String KEY_DIMENSION_ENTITY = "dimensionentity";

    /**
     * 维度当前页
     */
    private static final String KEY_D_INDEX = "d_index";

    /**
     * 维度总页数
     */
    private static final String KEY_D_TOTAL = "d_total";

    /**
     * 维度上一页
     */
    private static final String BTN_D_PREVIOUS = "d_previous";

    /**
     * 维度下一页
     */
    private static final String BTN_D_LAST = "d_last";

    /**
     * 同步参数
     */
    protected static final String KEY_PARAM = "param";

    /**
     * 参数分录
     */
    private static final String KEY_PARAM_ENTITY = "paramentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok has no constant; click matches its key literally.
        addClickListeners(BTN_D_PREVIOUS, BTN_D_LAST, "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        String type = (String) parameter.getCustomParam("type");
        Object orgId = parameter.getCustomParam("org");
        Object branchId = parameter.getCustomParam("branch");
        // The same custom params are read again in click, so every page load and sync uses the
        // values the form was opened with.
        fillData(type, orgId, branchId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // getText returns an empty string when no combo item matches the type, which leaves the
        // title, tooltip and caption without a dimension name.
        String text = getText(type);
        // 设置维度提示文本
        Label title = getView().getControl("title");
        title.setText(text);
        LocaleString content = getTipsContent(type, text);
        // The tooltip states the 100-per-sync limit, which matches the page size used by
        // fillDimensionData.
        title.addTips(new Tips("text", null, content, false, null));
        // 设置维度字段名称
        ItemClassEdit dimensionEdit = getView().getControl(KEY_DIMENSION);
        dimensionEdit.setCaption(new LocaleString(text));
        // Runs after afterCreateNewData has already written d_index and d_total, so the buttons
        // reflect the first page.
        setEnable();
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        FormShowParameter parameter = getView().getFormShowParameter();
        String type = (String) parameter.getCustomParam("type");
        Object orgId = parameter.getCustomParam("org");
        Object branchId = parameter.getCustomParam("branch");
        // 获取当前页
        int dIndex = CommonUtil.formatObjectToInt(getModel().getValue(KEY_D_INDEX));
        switch (ctrl.getKey()) {
            case BTN_D_PREVIOUS:
                if (dIndex > 1) {
                    dIndex = dIndex - 1;
                    fillDimensionData(type, orgId, branchId, dIndex);
                    setEnable();
                }
                break;
            case BTN_D_LAST:
                // No upper bound is checked here; setEnable disables this button when d_index
                // equals d_total.
                dIndex = dIndex + 1;
                fillDimensionData(type, orgId, branchId, dIndex);
                setEnable();
                break;
            case "btnok":
                // The same serialized parameter list is forwarded so the target form receives
                // identical JSON.
                String srcParamsData = (String) parameter.getCustomParam("ocpos_store_sysparam");
                Map<String, Object> customParams = getCustomParams(type, orgId, branchId, srcParamsData);
                synchronousData(parameter, type, customParams);
                break;
        }
    }

    /**
     * 填充数据
     */
    private void fillData(String type, Object orgId, Object branchId) {
        // The first load asks for rows 0 to 100 with isNew true, so the total and page 1 are set
        // in a single pass.
        this.fillDimensionData(type, orgId, branchId, 0, 100, true);
        this.fillParamData();
    }

    /**
     * 填充维度数据
     * 
     * @param type     维度类型
     * @param orgId    组织id
     * @param branchId 门店id
     * @param index    维度当前页
     */
    private void fillDimensionData(String type, Object orgId, Object branchId, int index) {
        getModel().setValue(KEY_D_INDEX, index);
        // Page numbers are 1-based; page 3 covers rows 200 to 300. The first load in fillData
        // passes 0 to 100 directly and writes page 1 and the total itself.
        int start = (index - 1) * 100;
        int end = index * 100;
        this.fillDimensionData(type, orgId, branchId, start, end, false);
    }

    /**
     * 填充维度数据
     * 
     * @param type     维度类型
     * @param orgId    组织id
     * @param branchId 门店id
     * @param isNew    是否初始化维度总数
     */
    private void fillDimensionData(String type, Object orgId, Object branchId, int start, int end, boolean isNew) {
        // The lists returned here are not limited by start and end, so this method cuts out the
        // page itself with subList.
        List<Long> dimensionData = getDimensionData(type, orgId, branchId, start, end, isNew);
        if (isNew) {
            getModel().setValue(KEY_D_INDEX, 1);
            // The page count is the ceiling of size/100, with a minimum of 1. For example, 250 ids
            // give (250+99)/100 = 3, and an empty list gives 1.
            getModel().setValue(KEY_D_TOTAL, Math.max(1, (dimensionData.size() + 99) / 100));
        }
        // 取当前页
        dimensionData = dimensionData.subList(Math.min(start, dimensionData.size()), Math.min(end, dimensionData.size()));
        if (CollectionUtils.isEmpty(dimensionData)) {
            // An empty page returns before the grid is cleared, so the earlier rows stay visible
            // while d_index already holds the new page number.
            return;
        }
        // All row writes happen between beginInit and endInit, then updateView refreshes the grid
        // once.
        getModel().beginInit();
        // 删除
        getModel().deleteEntryData(KEY_DIMENSION_ENTITY);
        // 填充子单据体
        int[] indexs = getModel().batchCreateNewEntryRow(KEY_DIMENSION_ENTITY, dimensionData.size());
        // The returned row indexes also index dimensionData. This works because deleteEntryData
        // has just emptied the grid, so the new rows start at 0.
        for (int index : indexs) {
            getModel().setValue(KEY_DIMENSION_TYPE, type, index);
            getModel().setItemValueByID(KEY_DIMENSION, dimensionData.get(index), index);
        }
        getModel().endInit();
        getView().updateView(KEY_DIMENSION_ENTITY);
    }

    /**
     * 填充参数数据
     */
    private void fillParamData() {
        String srcParamsData = (String) this.getView().getFormShowParameter().getCustomParam("ocpos_store_sysparam");
        // A null or empty parse result leaves the parameter grid untouched.
        List<PosEntity> entities = JSONObject.parseArray(srcParamsData, PosEntity.class);
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }
        getModel().beginInit();
        // 删除
        getModel().deleteEntryData(KEY_PARAM_ENTITY);
        // 填充子单据体
        int[] indexs = getModel().batchCreateNewEntryRow(KEY_PARAM_ENTITY, entities.size());
        int deleteIndex = 0;
        boolean isNeedDelete = false;
        for (int index : indexs) {
            PosEntity entity = entities.get(index);
            String key = entity.getKey();
            // 默认本位币不展示
            if (StringUtils.equals(key, "defcurrency")) {
                isNeedDelete = true;
                // Only the last defcurrency position is kept, so at most one row is removed even
                // if that key repeats.
                deleteIndex = index;
            } else {
                getModel().setValue("key", key, index);
                getModel().setValue("number", entity.getName(), index);
                getModel().setValue("name", entity.getDisplayValue(), index);
                getModel().setValue("alias", entity.getAlias(), index);
                getModel().setValue("group", entity.getGroup(), index);
            }
        }
        if (isNeedDelete) {
            // 默认本位币，需要删除一行
            getModel().deleteEntryRow(KEY_PARAM_ENTITY, deleteIndex);
        }
        getModel().endInit();
        getView().updateView(KEY_PARAM_ENTITY);
    }

    /**
     * 设置维度数据总页数
     * 
     * @param route     数据库路由
     * @param sqlFormat sql格式
     * @param params    参数
     */
    private void setDimensionTotalCount(DBRoute route, String sqlFormat, Object[] params) {
        // sqlFormat carries one %s in its select list, which is replaced by a count aliased
        // d_total, the column read below.
        String sql = String.format(sqlFormat, "count(1) as d_total");
        int totalCount = DB.query(route, sql, params, resultSet -> {
            int count = 0;
            if (resultSet.next()) {
                count = resultSet.getInt("d_total");
            }
            return count;
        });
        // The page count is the ceiling of count/100. For example, 101 rows give 2 pages, and 0
        // rows give 0, which the next step raises to 1.
        int totalPage = CommonUtil.formatObjectToInt(Math.ceil(totalCount / 100.0));
        // 显示1/1
        if (totalPage == 0) {
            totalPage = 1;
        }
        getModel().setValue(KEY_D_TOTAL, totalPage);
    }

    /**
     * 设置按钮状态
     */
    private void setEnable() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        int dIndex = DynamicObjectUtils.getInt(dataEntity, KEY_D_INDEX);
        int dTotal = DynamicObjectUtils.getInt(dataEntity, KEY_D_TOTAL);
        // Page 1 of 1 disables both buttons; page 1 of more enables only next; the last page
        // enables only previous. Any other value, including a d_index above d_total, enables both.
        if (dIndex == 1) {
            if (dTotal != 1) {
                getView().setEnable(false, BTN_D_PREVIOUS);
                getView().setEnable(true, BTN_D_LAST);
            } else {
                getView().setEnable(false, BTN_D_PREVIOUS, BTN_D_LAST);
            }
        } else if (dIndex == dTotal) {
            getView().setEnable(true, BTN_D_PREVIOUS);
            getView().setEnable(false, BTN_D_LAST);
        } else {
            getView().setEnable(true, BTN_D_PREVIOUS, BTN_D_LAST);
        }
    }

    /**
     * 同步参数
     * 
     * @param showParameter 参数
     * @param type          维度类型
     * @param customParams  自定义参数
     */
    private void synchronousData(FormShowParameter showParameter, String type, Map<String, Object> customParams) {
        EntryGrid dimensionGrid = getView().getControl(KEY_DIMENSION_ENTITY);
        // 维度选中行
        int[] dimensionSelectRows = dimensionGrid.getSelectRows();
        // The prompt names sales organizations when type is bos_org and stores otherwise.
        if (dimensionSelectRows == null || dimensionSelectRows.length <= 0) {
            String dimensionType = StringUtils.equals(type, "bos_org") ? "销售组织" : "门店";
            NotificationUtil.showDefaultTipNotify(String.format("请选择要处理的%s。",
                dimensionType), getView());
            return;
        }
        EntryGrid paramGrid = getView().getControl(KEY_PARAM_ENTITY);
        // 参数选中行
        int[] selectRows = paramGrid.getSelectRows();
        if (selectRows == null || selectRows.length <= 0) {
            NotificationUtil.showDefaultTipNotify("请选择要同步的参数。", getView());
            return;
        }
        List<Object> dimensionIds = new ArrayList<>(dimensionSelectRows.length);
        for (int row : dimensionSelectRows) {
            // Each selected dimension row is converted to its primary key as a Long.
            DynamicObject dimension = (DynamicObject) getModel().getValue(KEY_DIMENSION, row);
            dimensionIds.add(Long.valueOf(DynamicObjectUtils.getPkValue(dimension)));
        }
        String srcParamsData = (String) this.getView().getFormShowParameter().getCustomParam("ocpos_store_sysparam");
        // The grid keeps only display fields, so each selected row is mapped back to its full
        // PosEntity by key. A key with no match adds null to srcParams.
        List<PosEntity> entities = JSONObject.parseArray(srcParamsData, PosEntity.class);
        List<PosEntity> srcParams = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject paramEntity = getModel().getEntryRowEntity(KEY_PARAM_ENTITY, selectRow);
            String key = DynamicObjectUtils.getString(paramEntity, "key");
            PosEntity srcParam = getPosEntity(key, entities);
            srcParams.add(srcParam);
        }
        // The map from getCustomParams already holds type, org, branch and the source JSON. Here
        // the selected dimension ids and the chosen parameters as JSON are added.
        customParams.put(KEY_DIMENSION, dimensionIds);
        customParams.put(KEY_PARAM, JSONObject.toJSONString(srcParams));
        FormShowParameter parameter =
            FormShowUtils.openNewForm("", POS_IN_SYNCHRONOUS, ShowType.InCurrentForm,
                OperationStatus.ADDNEW, customParams);
        // The new form takes this form's parent page id, so it attaches to the same parent page.
        parameter.setParentPageId(showParameter.getParentPageId());
        getView().showForm(parameter);
    }

    /**
     * 获取维度数据
     * 
     * @param type     维度类型
     * @param orgId    组织id
     * @param branchId 门店id
     * @param isNew    是否初始化维度总数
     * @return 维度数据
     */
    private List<Long> getDimensionData(String type, Object orgId, Object branchId, int start, int end, boolean isNew) {
        // Any type other than bos_org, including null, is treated as store.
        if (StringUtils.equals(type, "bos_org")) {
            return getOrgData(orgId, start, end, isNew);
        } else {
            return getBranchData(orgId, branchId, start, end, isNew);
        }
    }

    /**
     * 获取组织数据
     * 
     * @param orgId 组织id
     * @param isNew 是否初始化维度总数
     * @return 组织数据
     */
    private List<Long> getOrgData(Object orgId, int start, int end, boolean isNew) {
        List<Long> hasPermissionOrg = OrgHelper.getHasPermissionOrg("ocpos_store_sysparam", OrgHelper.getOrgViewType());
        // Removes the fixed id 9999999999999 from the permitted organizations; removeIf requires
        // the returned list to be modifiable.
        hasPermissionOrg.removeIf(next -> 9999999999999L == next.longValue());
        return hasPermissionOrg;
    }

    /**
     * 获取门店数据
     * 
     * @param orgId    组织id
     * @param branchId 门店id
     * @return 门店数据
     */
    private List<Long> getBranchData(Object orgId, Object branchId, int start, int end, boolean isNew) {
        // The ids come from OwnerUtil.getOwnerIds with an empty array. orgId, branchId, start, end
        // and isNew do not change the result.
        return OwnerUtil.getOwnerIds(new String[] {});
    }

    /**
     * 获取标题提示
     * 
     * @param type 维度类型
     * @param text 显示文本
     * @return 提示
     */
    private LocaleString getTipsContent(String type, String text) {
        String content;
        if (StringUtils.equals(type, "bos_org")) {
            // The measure word differs by type, so content becomes 个 or 家 followed by the
            // dimension name, and that text is inserted into the limit sentence.
            content = String.format("个%s", text);
        } else {
            content = String.format("家%s", text);
        }
        return new LocaleString(String.format("一次最多仅能同步100%s。", content));
    }

    /**
     * 获取自定义参数
     * 
     * @param type       维度类型
     * @param orgId      组织id
     * @param branchId   门店id
     * @param srcParamData 源参数数据
     * @return customParams
     */
    private Map<String, Object> getCustomParams(String type, Object orgId, Object branchId, String srcParamData) {
        // The map is sized for these four entries; synchronousData later adds dimension and param
        // to it.
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("type", type);
        customParams.put("org", orgId);
        customParams.put("branch", branchId);
        customParams.put("ocpos_store_sysparam", srcParamData);
        return customParams;
    }

    /**
     * 获取显示文本
     * 
     * @param type 维度类型
     * @return 显示文本
     */
    private String getText(String type) {
        ItemClassTypeEdit typeEdit = getView().getControl(KEY_DIMENSION_TYPE);
        List<ValueMapItem> comboItems = ((ItemClassTypeProp) typeEdit.getProperty()).getComboItems();
        if (CollectionUtils.isEmpty(comboItems)) {
            return "";
        }
        // Takes the first combo item whose value equals type and returns its name in the current
        // locale.
        return comboItems.stream().filter(x -> StringUtils.equals(x.getValue(), type))
            .map(x -> x.getName().getLocaleValue()).findFirst().orElse("");
    }

    /**
     * 获取组织字段主键sql
     * 
     * @return sql
     */
    private String getOrgSqlFormat() {
        // The %s takes the select list and the single ? takes an org id to exclude. Only enabled,
        // unfrozen organizations in view schema 03 are returned.
        return "select %s from t_org_structure ts inner join t_org_org too on too.fid = ts.forgid and too.fenable = '1' inner join t_org_viewschema tv on tv.fid = ts.fviewid and tv.fnumber = '03' where ts.forgid <> ? and ts.fisfreeze = '0'";
    }

    /**
     * 获取门店字段主键sql
     * 
     * @return sql
     */
    private String getBranchSqlFormat() {
        // Two ? placeholders, in order: the sales org id, then a channel id to exclude. Only
        // enabled stores with status C are counted.
        return "select %s from t_ocdbd_channel where fenable = '1' and fstatus = 'C' and fisstore = '1' and fsaleorgid = ? and fid <> ?";
    }

    /**
     * 通过键获取对应参数
     * 
     * @param key      属性键
     * @param entities 参数
     * @return 属性实体
     */
    private PosEntity getPosEntity(String key, List<PosEntity> entities) {
        // Returns the first entity with the matching key, or null when none matches.
        return entities.stream().filter(x -> StringUtils.equals(x.getKey(), key)).findFirst().orElse(null);
    }
}
