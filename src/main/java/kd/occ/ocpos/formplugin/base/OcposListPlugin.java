/*
 * Base for list plugins that limit rows and pickers to stores (channels) the user owns and whose
 * sales organization the user may access. Subclasses name the filter columns holding stores, the
 * list field holding the store, and the columns holding channel users. getOwnerIds intersects
 * OwnerUtil's owner ids with the permitted sales organizations. setFilter applies that list to
 * every list query, filterContainerBeforeF7Select applies it to store and channel-user pickers,
 * and filterContainerInit fills store filter columns with channel combo items.
 */
package kd.occ.ocpos.formplugin.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocpos.business.commonhelper.OrgHelper;
import kd.occ.ocpos.common.util.OwnerUtil;

/**
 * Ocpos根据门店及权限限制查询数据
 */
public abstract class OcposListPlugin extends AbstractListPlugin {
    // 需要使用的地方重写此方法
    protected abstract String[] listBranchCols();

    // 需要使用的地方重写此方法
    protected abstract String branchKey();

    // 渠道用户
    protected abstract String[] listChannelUserCols();

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        String key = e.getFieldName();
        List<QFilter> filters = e.getCustomQFilters();
        // When the event has no filter list yet, a new one is created and attached so that the
        // filters added below reach the picker.
        if (filters == null) {
            filters = new ArrayList<>();
            e.setCustomQFilters(filters);
        }

        // The permitted store ids are queried once up front and reused by both checks below.
        List<Long> branchIdList = getOwnerIds();

        String[] branchCols = listBranchCols();
        // B端用户，只能查询权限内的门店
        if (ArrayUtils.contains(branchCols, key)) {
            filters.add(new QFilter("id", QCP.in, branchIdList));
        }

        String[] channelUserCols = listChannelUserCols();
        if (ArrayUtils.contains(channelUserCols, key)) {
            // Channel-user pickers are limited to the sysuser ids of enabled channel users that
            // belong to the permitted stores.
            filters.add(new QFilter("id", QCP.in, getChannelUserIds()));
        }

        // The parent handler runs last, after the custom filters are in place.
        super.filterContainerBeforeF7Select(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String[] branchCols = listBranchCols();
        // A subclass that declares no store columns, whether null or empty, gets no combo items.
        if (ArrayUtils.isEmpty(branchCols)) {
            return;
        }
        for (String branchCol : branchCols) {
            FilterColumn fc = args.getFilterColumn(branchCol);
            // Only common filter columns receive combo items; other column kinds are left
            // untouched.
            if (fc instanceof CommonFilterColumn) {
                CommonFilterColumn col = (CommonFilterColumn)fc;

                // The channel list is loaded again for each matching column.
                List<ComboItem> comboItems = getComboItems();
                col.setComboItems(comboItems);

            }
        }
    }

    private List<Long> getChannelUserIds() {
        List<Long> pkIdList = new ArrayList<>(0);
        QFilter qFilter = new QFilter("owner", QCP.in, getOwnerIds());
        qFilter.and(F7Utils.getEnableStatus());
        // Each row's "sysuser.id" is cast to Long and collected; an empty result gives an empty
        // list.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_channeluser", "sysuser.id", qFilter.toArray(), null);
        while (dataSet.hasNext()) {
            pkIdList.add((Long)dataSet.next().get("sysuser.id"));
        }

        return pkIdList;
    }
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> fs = e.getCustomQFilters();

        String branchKey = branchKey();
        // B端用户，只能查询权限内的门店
        QFilter branchFilter = new QFilter(branchKey, QCP.in, getOwnerIds());
        fs.add(branchFilter);

    }

    /**
     * 获取渠道ID信息,包含用户拥有权限的销售组织
     */
    private List<Long> getOwnerIds() {
        List<Long> branchIdList = OwnerUtil.getOwnerIds();
        // Permitted organizations are looked up for this list's own entity, under the view type
        // that OrgHelper supplies.
        List<Long> orgIds = OrgHelper.getHasPermissionOrg(((IListView)getView()).getListModel().getEntityId(), OrgHelper.getOrgViewType());

        // 筛选出销售组织在权限中的渠道ID
        QFilter qFilter = new QFilter("id", QCP.in, branchIdList);
        qFilter.and("saleorg", QCP.in, orgIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_channel", "id", qFilter.toArray(), null);
        List<Long> result = new ArrayList<>(0);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            result.add((Long)row.get("id"));
        }

        return result;
    }

    /**
     * 获取渠道BOS数据集合
     */
    private List<ComboItem> getComboItems() {
        // The combo items come from UserUtil.getChannelIDs, not from getOwnerIds, so no
        // sales-organization check is applied to them.
        List<Object> orderChannelIds = UserUtil.getChannelIDs();

        if (orderChannelIds == null || orderChannelIds.size() == 0) {
            return new ArrayList<>(0);
        }

        Map<Object, DynamicObject> orderChannel = BusinessDataServiceHelper.loadFromCache(orderChannelIds.toArray(), "ocdbd_channel");

        // A null or empty cache result yields an empty list rather than null.
        if (orderChannel == null || orderChannel.size() <= 0) {
            return new ArrayList<>(0);
        }

        Collection<DynamicObject> collection = orderChannel.values();
        List<ComboItem> comboItems = new ArrayList<>(collection.size());
        for (DynamicObject object : orderChannel.values()) {
            ComboItem channel = new ComboItem();
            // Both the id and the value are the channel primary key as a string; the caption is
            // the channel name.
            channel.setId(String.valueOf(object.get("id")));
            channel.setValue(String.valueOf(object.get("id")));
            channel.setCaption(new LocaleString(object.getString("name")));
            comboItems.add(channel);
        }

        return comboItems;
    }
}
