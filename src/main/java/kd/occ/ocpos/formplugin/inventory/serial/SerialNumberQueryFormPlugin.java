/*
 * Drives a paged serial-number picker: filters arrive as custom show parameters, a SQL query joins
 * the serial master file to its track record, and each page is cut out with a row_number window.
 * The model field totalcount holds the page count, not a row count; it is recomputed whenever a
 * query is run with counting on, and paging buttons, the page label and page-index checks all read
 * it. The search text lives in the page cache under SN_ plus the page id, so page turns reuse it
 * until the form closes. Selected rows go back to the parent as JSON, as one object or a list
 * depending on the ismul parameter.
 */
package kd.occ.ocpos.formplugin.inventory.serial;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.DbUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.enums.PageSizeEnum;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * @description 序列号查询表单插件
 */
public class SerialNumberQueryFormPlugin extends AbstractFormPlugin implements RowClickEventListener, SearchEnterListener {
    /**
     * Prefix of the page-cache key for the search text; the page id is appended so search, paging
     * and beforeClosed all use the same key.
     */
    private static final String SIGN_CACHE = "SN_";

    /**
     * Wires the pager buttons and confirm button to click, grid double-clicks to
     * entryRowDoubleClick, and Enter in the search box to search.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("first", "previous", "next", "last", "btn_confirm");

        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);

        Search search = getView().getControl("search");
        search.addEnterListener(this);
    }

    /**
     * Runs once on creation: the page index and size are set first, then page 1 is queried with
     * counting on, so totalcount is set even when no rows come back.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 设置每页默认显示行并设置当前默认页码1
        setDefaultPageSizeAndIndex();

        // 获取缓存的查询条件
        String searchText = getSearchText();

        // 查询第一页数据（20行）
        List<JSONObject> data = getData(0, 20, true, searchText);

        // 填充数据到单据
        if (!CollectionUtils.isEmpty(data)) {
            // Passes true so no beginInit/endInit wrapping or grid refresh happens while the form
            // is still being created.
            fillData(data, true);
        }
    }

    /**
     * Uses the page count left by afterCreateNewData to label the pager and set buttons as if on
     * page 1, then hands the ismul flag to the grid's metadata so the grid matches the return
     * mode.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 获取总页数
        int totalCount = CommonUtil.formatObjectToInt(getModel().getValue("totalcount"));

        // 设置总页数
        setTotalPageSize(totalCount);
        setEnable(1, totalCount);

        // 关闭分页
        EntryGrid entryGrid = getView().getControl("entryentity");
        // Paging is done here through SQL, so the grid's own pager is turned off.
        entryGrid.setSplitPage(false);

        Map<String, Object> style = new HashMap<>(1);
        Boolean isMulti = (Boolean)getView().getFormShowParameter().getCustomParam("ismul");
        style.put("ismul", isMulti);

        getView().updateControlMetadata("entryentity", style);
    }

    /**
     * Rejects a typed page index outside 1 to totalcount: with 3 pages, typing 0 or 5 cancels the
     * postback and refreshes the field back to the model value.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);

        Object source = e.getSource();
        if (source instanceof FieldEdit) {
            FieldEdit edit = (FieldEdit)source;

            if (StringUtils.equals(edit.getKey(), "pageindex")) {
                int value = CommonUtil.formatObjectToInt(e.getValue());
                if (value < 1) {
                    getView().updateView("pageindex");
                    e.setCancel(true);
                }

                // The upper check runs even after the lower one cancels; both only cancel and
                // refresh, so running twice is harmless.
                int totalCount = CommonUtil.formatObjectToInt(getModel().getValue("totalcount"));
                if (value > totalCount) {
                    getView().updateView("pageindex");
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * Only the first change in the set is read; pageindex reloads the current page, pagesize
     * restarts at page 1 with a recount.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }

        String key = e.getProperty().getName();
        Object newValue = changeSet[0].getNewValue();

        switch (key) {
            case "pageindex":
                pageIndexChanged(newValue);
                break;
            case "pagesize":
                pageSizeChanged(newValue);
                break;
        }
    }

    /**
     * Each pager button ends in updatePageIndex, whose setValue raises propertyChanged, and that
     * reloads the grid.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);

        Control ctrl = (Control)e.getSource();
        String key = ctrl.getKey();

        switch (key) {
            case "first":
                updatePageIndex(1);
                break;
            case "previous":
                // previous stops at page 1: from page 1 the target is 0 and nothing happens.
                int pageIndex = getPageIndex() - 1;
                if (pageIndex > 0) {
                    updatePageIndex(pageIndex);
                }
                break;
            case "next":
                // next stops at the last page: with 3 pages, clicking on page 3 gives 4, which
                // exceeds totalcount, so nothing happens.
                pageIndex = getPageIndex() + 1;
                int totalCount = CommonUtil.formatObjectToInt(getModel().getValue("totalcount"));
                if (pageIndex <= totalCount) {
                    updatePageIndex(pageIndex);
                }
                break;
            case "last":
                // last jumps to the stored page count, which is at least 1.
                pageIndex = CommonUtil.formatObjectToInt(getModel().getValue("totalcount"));
                updatePageIndex(pageIndex);
                break;
            case "btn_confirm":
                returnData();
                break;
        }
    }

    /**
     * Reacts only to the control keyed search; other search boxes are ignored.
     */
    @Override
    public void search(SearchEnterEvent e) {
        Search search = (Search)e.getSource();
        if (!StringUtils.equals(search.getKey(), "search")) {
            return;
        }

        // 查询、搜索
        String searchText = e.getText();
        // Caches the text so later page or page-size changes filter with the same text; an empty
        // text also overwrites the old one.
        getPageCache().put(SIGN_CACHE + this.getView().getPageId(), searchText);

        // 填充数据
        int pageSize = getPageSize();
        // Resets the page index inside beginInit/endInit, then loads page 1 here with a recount,
        // because the hit count and page count depend on the new text.
        setDefaultPageIndex(false);
        fillData(1, pageSize, true, searchText);

        // 设置翻页按钮状态
        int totalCount = CommonUtil.formatObjectToInt(getModel().getValue("totalcount"));
        setEnable(1, totalCount);
    }

    /**
     * Double-click always returns just that row, whatever ismul says, and closes the form.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
        EntryGrid entryGrid = (EntryGrid)e.getSource();
        if (!StringUtils.equals(entryGrid.getEntryKey(), "entryentity")) {
            return;
        }

        int index = e.getRow();
        returnData(index);
        getView().close();
    }

    /**
     * Drops the cached search text for this page id when the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 清除页面缓存
        this.getPageCache().remove(SIGN_CACHE + getView().getPageId());
    }

    // region 私有业务方法
    private void fillData(int pageIndex, int pageSize, boolean isStatisticsCount, String searchText) {
        // Turns a 1-based page into window bounds: page 3 with size 20 gives start 40, end 60,
        // i.e. rowNum 41 to 60.
        int start = getStart(pageIndex, pageSize);
        int end = getEnd(pageIndex, pageSize);

        // With counting on, getData stores the new page count in totalcount before this method
        // reads it back for the label.
        List<JSONObject> data = getData(start, end, isStatisticsCount, searchText);

        if (isStatisticsCount) {
            // 获取总页数
            int totalCount = CommonUtil.formatObjectToInt(getModel().getValue("totalcount"));

            // 设置总页数
            setTotalPageSize(totalCount);
        }

        // 填充数据
        fillData(data, false);
    }

    /**
     * Replaces the grid's rows with the given data; outside creation the writes are wrapped in
     * beginInit/endInit and the grid is then refreshed once.
     */
    private void fillData(List<JSONObject> data, boolean isCreateNewData) {
        // 填充数据时暂停视图通信
        if (!isCreateNewData) {
            getModel().beginInit();
        }

        // Clears the old page first so rows from different pages never mix.
        getModel().deleteEntryData("entryentity");

        for (JSONObject datum : data) {
            int index = getModel().createNewEntryRow("entryentity");
            getModel().setValue("snmainfile", datum.getLong("id"), index);
            getModel().setValue("sn", datum.getString("sn"), index);
            getModel().setValue("stockorg", datum.getLong("stockorg"), index);
            getModel().setValue("stock", datum.getLong("stock"), index);
            getModel().setValue("lotnum", datum.getString("lotnum"), index);
            getModel().setValue("snstatus", datum.getString("snstatus"), index);
        }

        // 填充数据完成，继续视图通信
        if (!isCreateNewData) {
            getModel().endInit();
            getView().updateView("entryentity");
        }
    }

    /**
     * Writes the page count, not a row count, into the totalpage label.
     */
    private void setTotalPageSize(int totalCount) {
        Label totalPageSize = getView().getControl("totalpage");
        totalPageSize.setText(String.format("共%d页", totalCount));
    }

    /**
     * isNew is true only on the creation path, where no init wrapping or field refresh is done.
     */
    private void setDefaultPageIndex(boolean isNew) {
        // 设置第一页
        if (!isNew) {
            getModel().beginInit();
        }
        updatePageIndex(1);
        if (!isNew) {
            getModel().endInit();
            getView().updateView("pageindex");
        }
    }

    /**
     * Page-size key C is also the fallback getPageSize uses when the field is blank.
     */
    private void setDefaultPageSizeAndIndex() {
        // 设置默认每页行数
        getModel().setValue("pagesize", "C");

        setDefaultPageIndex(true);
    }

    /**
     * Reloads the chosen page with the cached search text and no recount, so totalcount keeps the
     * value from the last counting query.
     */
    private void pageIndexChanged(Object newValue) {
        // 分页查询
        int pageIndex = CommonUtil.formatObjectToInt(newValue);
        int pageSize = getPageSize();
        String searchText = getSearchText();
        fillData(pageIndex, pageSize, false, searchText);

        // 设置翻页按钮状态
        int totalCount = CommonUtil.formatObjectToInt(getModel().getValue("totalcount"));
        setEnable(pageIndex, totalCount);
    }

    /**
     * A new page size changes both bounds and page count, so the page goes back to 1 and the count
     * is redone with the size parsed from the new key.
     */
    private void pageSizeChanged(Object newValue) {
        // 重置第一页
        setDefaultPageIndex(false);

        // 分页查询
        int pageSize = PageSizeEnum.getValue(CommonUtil.formatStringToEmpty(newValue));
        String searchText = getSearchText();
        fillData(1, pageSize, true, searchText);

        // 设置翻页按钮状态
        int totalCount = CommonUtil.formatObjectToInt(getModel().getValue("totalcount"));
        setEnable(1, totalCount);
    }

    /**
     * Setting the field raises propertyChanged, which runs pageIndexChanged unless the model is
     * inside beginInit.
     */
    private void updatePageIndex(int pageIndex) {
        getModel().setValue("pageindex", pageIndex);
    }

    /**
     * 视图关闭并回传数据
     */
    private void returnData() {
        // 获取分录视图
        EntryGrid entryGrid = getView().getControl("entryentity");
        // Indexes are positions in the current page's rows, not in the whole result.
        int[] selectRows = entryGrid.getSelectRows();

        // 未进行任何选择，提示用户
        if (selectRows == null || selectRows.length < 1) {
            NotificationUtil.showDefaultTipNotify("请选择要处理的数据。", getView());
            return;
        }

        // 获取是单选还是多选
        Boolean isMultiSelect = (Boolean)getView().getFormShowParameter().getCustomParam("ismul");
        // In multi mode every selected row goes back as a list; in single mode only the first
        // selected index is used.
        if (isMultiSelect) {
            // 多选
            returnData(selectRows);
        }
        else {
            // 单选
            returnData(selectRows[0]);
        }

        // 返回数据后关闭视图
        getView().close();
    }

    /**
     * 回传一条选中数据
     *
     * @param index 选中行索引
     */
    private void returnData(int index) {
        // 获取排序索引对应行的分录数据
        DynamicObject entryEntity = getModel().getEntryRowEntity("entryentity", index);

        // 回传一条排序索引行的数据对象
        JSONObject returnData = getReturnData(entryEntity);
        // A single selection goes back as one JSON object, a multi selection as a list, so the
        // parent must handle both shapes.
        getView().returnDataToParent(returnData);
    }

    /**
     * 回传多条选中数据
     *
     * @param indexes 选中多行索引
     */
    private void returnData(int[] indexes) {
        // 获取分录集合
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("entryentity");
        // No rows on the page means nothing is returned, though the caller still closes the form.
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }

        // 过滤排序索引对应的分录行，创建一个数据集合并相应的行回传上级页面
        List<JSONObject> returnData = new ArrayList<>(indexes.length);
        // Each selected index is looked up in the page's rows, in the order the grid reports them.
        for (int index : indexes) {
            DynamicObject entryEntity = entryEntities.get(index);
            returnData.add(getReturnData(entryEntity));
        }
        getView().returnDataToParent(returnData);
    }

    /**
     * Runs the same filter with count(1) in place of the field list, and binds it with the same
     * parameter list minus the paging bounds.
     */
    private void setTotalCount(String sqlFormat, long stockOrgId, long stockId, long materialId, long auxPtyId, String likeSql, String searchText) {
        // 查询总数量，需要统计总页数
        String sql = String.format(sqlFormat, "count(1) as totalcount");

        if (StringUtils.isNotBlank(likeSql))
        {
            sql += likeSql;
        }

        List<Object> params = getCommonParams(stockOrgId, stockId, materialId, auxPtyId, searchText);

        // A missing result row leaves the count at 0.
        int size = DB.query(DbUtil.SYS, sql, params.toArray(), rh -> {
            int count = 0;
            if (rh.next()) {
                count = rh.getInt("totalcount");
            }
            return count;
        });

        // Reads the page size from the model, so pageSizeChanged must have stored the new size
        // before the count runs.
        int pageSize = getPageSize();
        // Rounds up: 45 rows at 20 per page gives ceil(2.25) = 3 pages.
        int totalCount = CommonUtil.formatObjectToInt(Math.ceil(size * 1.0 / pageSize));
        if (totalCount <= 0) {
            totalCount = 1;
        }
        getModel().setValue("totalcount", totalCount);
    }

    /**
     * Page 1 of 1 disables all four buttons; page 1 of several enables only next and last; the
     * last page of several enables only first and previous; any other page enables all.
     */
    private void setEnable(int pageIndex, int totalCount) {
        if (pageIndex == 1) {
            if (totalCount != 1) {
                // 第一页并且不止一页，下一页、末页按钮可用
                getView().setEnable(false, "first", "previous");
                getView().setEnable(true, "next", "last");
            }
            else {
                getView().setEnable(false, "first", "previous", "next", "last");
            }
        }
        else if (pageIndex == totalCount) {
            // 非第一页并且是最后一页，上一页、首页按钮可用
            getView().setEnable(true, "first", "previous");
            // A zero page count never reaches here, because setTotalCount stores at least 1.
            getView().setEnable(false, "next", "last");
        }
        else {
            getView().setEnable(true, "first", "previous", "next", "last");
        }
    }

    /**
     * 根据每页显示标识获取每页显示的行数
     */
    private int getPageSize() {
        // Maps the pagesize key through PageSizeEnum, using C when the field is empty.
        String pageSizeKey = CommonUtil.formatStringToEmpty(getModel().getValue("pagesize"));
        if (StringUtils.isBlank(pageSizeKey)) {
            pageSizeKey = "C";
        }

        return PageSizeEnum.getValue(pageSizeKey);
    }

    /**
     * 获取当前所在页码
     */
    private int getPageIndex() {
        // Pages below 1 are treated as page 1.
        int pageIndex = CommonUtil.formatObjectToInt(getModel().getValue("pageindex"));
        if (pageIndex <= 0) {
            pageIndex = 1;
        }

        return pageIndex;
    }

    /**
     * 获取开始行
     */
    private int getStart(int pageIndex, int pageSize) {
        // Exclusive lower bound for rowNum: page 1 gives 0.
        return (pageIndex - 1) * pageSize;
    }

    /**
     * 获取终点行
     */
    private int getEnd(int pageIndex, int pageSize) {
        // Inclusive upper bound for rowNum: page 1 of size 20 gives 20.
        return pageIndex * pageSize;
    }

    /**
     * 查询序列号
     */
    private List<JSONObject> getData(int start, int end, boolean isStatisticsCount, String searchText) {
        // 获取参数
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A missing or zero id means that filter is left out of both the SQL and the parameter
        // list.
        long stockOrgId = CommonUtil.formatObejctToLong(customParams.getOrDefault("stockorg", 0L));
        long stockId = CommonUtil.formatObejctToLong(customParams.getOrDefault("stock", 0L));
        long materialId = CommonUtil.formatObejctToLong(customParams.getOrDefault("material", 0L));
        long auxPtyId = CommonUtil.formatObejctToLong(customParams.getOrDefault("auxpty", 0L));
        String lockSnIds = CommonUtil.formatStringToEmpty(customParams.getOrDefault("locksnmainfiles", ""));
        // snmainfile here lists ids to include whatever their status; locksnmainfiles lists ids to
        // exclude.
        String except = CommonUtil.formatStringToEmpty(customParams.getOrDefault("snmainfile", ""));

        // 查询表达式
        String sqlFormat = getSqlFormat(stockOrgId, stockId, materialId, auxPtyId, lockSnIds, except);

        // 模糊搜索条件
        String likeSql = getLikeSql(searchText);

        // The count runs before the page query, so totalcount is set before fillData reads it.
        if (isStatisticsCount) {
            // 设置总数量
            setTotalCount(sqlFormat, stockOrgId, stockId, materialId, auxPtyId, likeSql, searchText);
        }

        // 查询字段
        String selectFields = getSelectFields();

        // 查询序列号SQL
        String querySql = String.format(sqlFormat, selectFields);
        // The like clause must be added after the other conditions, because its parameter comes
        // last among the filter values.
        if (StringUtils.isNotBlank(likeSql))
        {
            querySql += likeSql;
        }

        // 加上分页SQL
        String sql = "select * from (" + querySql + ") tsn where tsn.rowNum > ? and tsn.rowNum <= ? ";

        // 查询参数
        Object[] params = getParams(stockOrgId, stockId, materialId, auxPtyId, searchText, start, end);

        // Maps each row to the JSON keys that fillData reads; an empty result gives an empty list.
        return DB.query(DBRoute.of("sys"), sql, params, rs -> {
            List<JSONObject> data = new ArrayList<>(0);
            while (rs.next()) {
                JSONObject datum = new JSONObject();
                datum.put("id", rs.getLong("id"));
                datum.put("sn", rs.getString("sn"));
                datum.put("stockorg", rs.getLong("stockorg"));
                datum.put("stock", rs.getLong("stock"));
                datum.put("lotnum", rs.getString("lotnum"));
                datum.put("snstatus", rs.getString("snstatus"));

                data.add(datum);
            }
            return data;
        });

    }

    /**
     * Renames the grid fields to the keys the parent reads; basedata fields are returned as their
     * primary keys.
     */
    private JSONObject getReturnData(DynamicObject entryEntity) {
        JSONObject returnData = new JSONObject();

        long snMainFileId = DynamicObjectUtils.getPkValue(entryEntity, "snmainfile");
        returnData.put("snmainfile", snMainFileId);

        String sn = DynamicObjectUtils.getString(entryEntity, "sn");
        returnData.put("deliveryserialnumber", sn);

        long stockOrgId = DynamicObjectUtils.getPkValue(entryEntity, "stockorg");
        returnData.put("inventoryorgid", stockOrgId);

        long stockId = DynamicObjectUtils.getPkValue(entryEntity, "stock");
        returnData.put("erpstockid", stockId);

        String lotNum = DynamicObjectUtils.getString(entryEntity, "lotnum");
        returnData.put("deliverylotnum", lotNum);

        return returnData;
    }

    /**
     * Placeholder order must match getSqlFormat: status value, include ids, org, warehouse,
     * material, aux property, exclude ids, then the like pattern.
     */
    private List<Object> getCommonParams(long stockOrgId, long stockId, long materialId, long auxPtyId, String searchText) {
        // 查询条件
        List<Object> params = new ArrayList<>(2);
        // Bound to the fsnstatus placeholder, which is always present.
        params.add("B");
        // Include ids are bound inside the status condition, so their order matches the IN list
        // built from the same parameter.
        params.addAll(parseIds(getCustomParamText("snmainfile")));
        if (stockOrgId != 0) {
            params.add(stockOrgId);
        }
        if (stockId != 0) {
            params.add(stockId);
        }
        if (materialId != 0) {
            params.add(materialId);
        }
        if (auxPtyId != 0) {
            params.add(auxPtyId);
        }
        // Exclude ids fill the IN list in the not exists clause.
        params.addAll(parseIds(getCustomParamText("locksnmainfiles")));
        // 模糊搜索参数
        if (StringUtils.isNotBlank(searchText)) {
            params.add("%" + searchText + "%");
        }
        return params;
    }

    /**
     * Adds the paging bounds after the filter values because the outer select's placeholders come
     * last.
     */
    private Object[] getParams(long stockOrgId, long stockId, long materialId, long auxPtyId, String searchText, int start, int end) {
        // 查询条件
        List<Object> params = getCommonParams(stockOrgId, stockId, materialId, auxPtyId, searchText);
        // 分页参数
        params.add(start);
        params.add(end);

        return params.toArray();
    }

    /**
     * rowNum numbers rows in fid order so the outer query can cut pages; its alias must match the
     * tsn.rowNum filter.
     */
    private String getSelectFields() {
        return "row_number() over(order by ts.fid) as rowNum, " +
                "ts.fid as id, " +
                "ts.fnumber as sn, " +
                "tst.fkeeporgid as stockorg, " +
                "tst.fwarehouseid as stock, " +
                "tst.finlotnum as lotnum, " +
                "ts.fsnstatus as snstatus, " +
                "ts.fmaterialid as material";
    }

    /**
     * Returns null when no search has been done; blank text adds no like filter.
     */
    private String getSearchText() {
        return getPageCache().get(SIGN_CACHE + this.getView().getPageId());
    }

    /**
     * %s is replaced by either count(1) or the field list, so the count and the page query share
     * the same conditions.
     */
    private String getSqlFormat(long stockOrgId, long stockId, long materialId, long auxPtyId, String lockSnIds, String except) {
        // 查询条件
        String sql = "select %s from t_bd_snmainfile ts " +
                "left join t_bd_snmovetrack_rel tsr on ts.ffinalaudittrailid = tsr.fid " +
                "left join t_bd_snmovetrack tst on tsr.ftrackid = tst.fid " +
                "where tst.fkeeporgid <> 0 and tst.fwarehouseid <> 0 ";

        // With include ids, a row passes if it has the required status or is one of those ids;
        // without them only the status counts.
        List<Long> exceptIds = parseIds(except);
        if (!exceptIds.isEmpty()) {
            sql += "and (ts.fsnstatus = ? or ts.fid in (" + getPlaceholders(exceptIds.size()) + ")) ";
        }
        else {
            sql += "and ts.fsnstatus = ? ";
        }

        // Only serials whose track record has a non-zero keep org and warehouse pass; each
        // non-zero filter adds a matching condition.
        if (stockOrgId != 0) {
            sql += "and tst.fkeeporgid = ? ";
        }
        if (stockId != 0) {
            sql += "and tst.fwarehouseid = ? ";
        }
        if (materialId != 0) {
            sql += "and ts.fmaterialid = ? ";
        }
        if (auxPtyId != 0) {
            sql += "and ts.fauxptyid = ? ";
        }
        // Rows whose id is in the exclude list are removed with a not exists subquery over the
        // same table.
        List<Long> lockIds = parseIds(lockSnIds);
        if (!lockIds.isEmpty()) {
            sql += "and not exists (select 1 from t_bd_snmainfile ts1 where ts1.fid in (" + getPlaceholders(lockIds.size()) + ") and ts1.fid = ts.fid)";
        }

        return sql;
    }

    /**
     * Missing keys become an empty string, which parseIds turns into an empty list.
     */
    private String getCustomParamText(String key) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        return CommonUtil.formatStringToEmpty(customParams.getOrDefault(key, ""));
    }

    /**
     * Splits a comma-separated id list, trimming entries and skipping blanks: " 5, ,7" gives [5,
     * 7]; a non-numeric entry makes Long.parseLong throw NumberFormatException.
     */
    private List<Long> parseIds(String ids) {
        List<Long> result = new ArrayList<>();
        if (StringUtils.isBlank(ids)) {
            return result;
        }
        for (String id : ids.split(",")) {
            String trimmed = id.trim();
            if (!trimmed.isEmpty()) {
                result.add(Long.parseLong(trimmed));
            }
        }
        return result;
    }

    /**
     * Builds the IN-list placeholders: 3 gives "?,?,?".
     */
    private String getPlaceholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * The like pattern is wrapped in % in getCommonParams, so a match can fall anywhere in the
     * serial number.
     */
    private String getLikeSql(String searchText)
    {
        if (StringUtils.isNotBlank(searchText))
        {
            return "and ts.fnumber like ? ";
        }
        return "";
    }

    // endregion
}
