/*
 * List page for scroll-image records that adds filtering by organization and store and records
 * audit details. filterContainerInit adds orgid and customerid columns so those search terms can
 * be used. setFilter then replaces every filter whose value mentions them with an id-in filter,
 * built from the ids that OlstoreConfigHelper returns for ocpos_olsscrollimage. After an audit,
 * the ids of the records that passed are handed to the helper.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;

public class OlsScrollImageListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 添加组织、门店字段到过滤条件，从而能够处理包含orgid、customerid的搜索项
        FilterColumn orgFilter = new FilterColumn("orgid");
        orgFilter.setCaption(new LocaleString("zh_CN", "所属组织"));
        args.addFilterColumn(orgFilter);
        FilterColumn customerFilter = new FilterColumn("customerid");
        customerFilter.setCaption(new LocaleString("zh_CN", "所属门店"));
        args.addFilterColumn(customerFilter);
        super.filterContainerInit(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filterList = e.getQFilters();
        if (filterList != null && filterList.size() > 0) {
            List<QFilter> needAddFilter = new ArrayList<QFilter>();
            // The loop walks backwards so that removing the current filter does not shift the
            // filters still to be visited. Replacements are collected separately and added after
            // the loop, so they are never rescanned. For example, [A, orgFilter, B] becomes [A, B,
            // id in (...)].
            for (int i = filterList.size() - 1; i >= 0; i--) {
                QFilter filter = filterList.get(i);
                // The value is turned into a string ("null" when absent) and matched as a
                // substring, so any value whose text contains "orgid" or "customerid" is
                // rewritten.
                String filterValues = filter.getValue() + "";
                if (filterValues.contains("orgid") || filterValues.contains("customerid")) {
                    List<Object> searchIds = OlstoreConfigHelper.getOlsDefalutSearchId(filterValues,
                        "ocpos_olsscrollimage");
                    needAddFilter.add(new QFilter("id", "in", searchIds));
                    filterList.remove(filter);
                }
            }
            filterList.addAll(needAddFilter);
        }
        super.setFilter(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        switch (operationKey) {
            case "audit":
                // Only the primary keys of records that were audited successfully are passed on;
                // an empty or null list skips the helper.
                List<Object> ids = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
                if (ids != null && ids.size() > 0) {
                    OlstoreConfigHelper.saveAuditInfo("ocpos_olsscrollimage", ids);
                }
                break;
        }
    }
}
