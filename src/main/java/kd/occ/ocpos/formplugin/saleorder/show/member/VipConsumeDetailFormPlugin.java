/*
 * Fills a grid with a member's consumption lines drawn from both sale orders and sale returns.
 * afterCreateNewData reads the member, sale branch and business org from the custom parameters,
 * then narrows the member filter by a system parameter scope: the branch only, departments the
 * current user has permission for, or no narrowing. Both bill types are queried with the same
 * field list and filter, merged, ordered newest first and copied into "entryentity" by column
 * name. The permission path resolves the parent form's entity type and app, fetches the user's
 * permitted orgs and passes org-structure filters to rebuildPermissionOrgTree, which returns a
 * flat list of org maps carrying parent and leaf markers.
 */
package kd.occ.ocpos.formplugin.saleorder.show.member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * 会员消费列表明细
 */
public class VipConsumeDetailFormPlugin extends AbstractFormPlugin {

    public static final String EntityID_Org_structure="bos_org_structure";

    /**
     * Id given to the synthetic root that is added when more than one root is found.
     */
    private static final String VIRTIUAL_ROOT_ID="9999999999999";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Without custom parameters no filter can be built, so the grid stays empty.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (params == null || params.size() <= 0){
            return;
        }
        // Missing keys default to 0, which then reaches the filter as is.
        long memberId = CommonUtil.formatObejctToLong(params.getOrDefault("member", 0L));
        long branchId = CommonUtil.formatObejctToLong(params.getOrDefault("salebranchid", 0L));
        long orgId = CommonUtil.formatObejctToLong(params.getOrDefault("bizorgid", 0L));
        QFilter filter = new QFilter("member", "=", memberId);
        // A null scope leaves the filter on the member alone.
        Object oQueryVipConsumeScope = SystemParamUtil.getQueryVipConsumeScope(orgId, branchId);
        if(oQueryVipConsumeScope!=null){
            String queryVipConsumeScope = oQueryVipConsumeScope.toString();
            switch (queryVipConsumeScope){
                case "A"://本门店
                    filter.and("salebranchid", "=", branchId);
                    break;
                case "B"://我的部门
                    // The permission lookup uses the entity of the parent view, so this scope
                    // needs the form to be opened from one.
                    String entityId = this.getView().getParentView().getEntityId();
                    List<Map<String, String>> permissionOrgs = getPermissionOrgs(entityId, "01");
                    // With no permitted orgs the method returns before querying, leaving the grid
                    // empty.
                    if(CollectionUtils.isEmpty(permissionOrgs)){
                        return;
                    }
                    List<Long> orgIds = permissionOrgs.stream().map(tempOrg -> Long.valueOf(tempOrg.get("id")))
                            .collect(Collectors.toCollection(() -> new ArrayList<>(0)));
                    // Filters on the sale department of each goods line, not on the bill header.
                    filter.and("goodsentryentity.saledepartment", "in", orgIds.toArray());
                    break;
                // Code "C" and any unrecognized code add no extra condition.
                case "C"://全部
                default:break;
            }
        }
        List<String> lstFieldKey = this.getSaleOrderField();
        // Both bill types use the same field list and filter so their columns line up for the
        // union below.
        DataSet dsSaleOrder = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocpos_saleorder", StringUtils.join(lstFieldKey.toArray(), ','), filter.toArray(), null);
        DataSet dsSaleReturn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocpos_saleorder_return", StringUtils.join(lstFieldKey.toArray(), ','), filter.toArray(), null);
        // "consumedate" is the alias given to auditdate, so the newest audited lines come first.
        DataSet dsFullData = dsSaleOrder.union(dsSaleReturn).orderBy(new String[]{"consumedate desc "});
        if (dsFullData != null) {
            DynamicObjectCollection docEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (docEntry == null) {
                return;
            }
            // Field names here are the query aliases, so "member.name as member" lands in the grid
            // field "member".
            List<Field> lstField=Arrays.asList(dsFullData.getRowMeta().getFields());
            DataEntityPropertyCollection properties = docEntry.getDynamicObjectType().getProperties();
            // Fields from "goodsentryentity" are selected, so each result row, and each grid row,
            // is one goods line of a bill.
            while (dsFullData.hasNext()) {
                DynamicObject entryItem = docEntry.addNew();
                Row row = dsFullData.next();
                for (IDataEntityProperty property : properties) {
                    String key = property.getName();
                    if(lstField.stream().anyMatch(x->StringUtils.equals(x.getName(), key))){
                        entryItem.set(key, row.get(key));
                    }
                }
            }
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Maps a form id to its entity type and app so the permission service can be asked for that
     * form.
     */
    private List<Map<String, String>> getPermissionOrgs(String entityName, String orgViewType) {
        String entityTypeId = FormMetadataCache.getFormConfig(entityName).getEntityTypeId();
        String appId = FormMetadataCache.getFormConfig(entityName).getAppId();
        return getPermissionOrgs(entityTypeId, appId, orgViewType);
    }

    /**
     * 获取有权限的组织
     */
    private  List<Map<String, String>> getPermissionOrgs(String formId,String appId ,String orgViewType) {
        RequestContext requestContext = RequestContext.get();
        long userID = requestContext.getCurrUserId();
        // 当前登录人有权限的组织
        HasPermOrgResult hasPermOrgResult =
                PermissionServiceHelper.getAllPermOrgs(userID,appId,formId, "47150e89000000ac");

        QFilter filterTreeType = new QFilter("view.treetype", "=", orgViewType);
        // Unless the user may see every org, only the permitted org ids are kept.
        if(!hasPermOrgResult.hasAllOrgPerm()){
            QFilter filterIsDefault = new QFilter("org.id", "in",hasPermOrgResult.getHasPermOrgs());
            filterTreeType = filterTreeType.and(filterIsDefault);
        }

        // Only the default view's nodes are used, and a node counts as not frozen when isfreeze is
        // "0" or null.
        QFilter filterIsDefault = new QFilter("view.isdefault", "=", "1");
        QFilter freezeFilter = new QFilter("isfreeze","=","0");
        QFilter freezeFilter1 = new QFilter("isfreeze","is null",null);
        freezeFilter = freezeFilter.or(freezeFilter1);
        QFilter[] filterOrgs = {filterTreeType, filterIsDefault,freezeFilter};
        return rebuildPermissionOrgTree(filterOrgs);
    }

    /**
     * 按过滤条件查询组织并构建组织树
     */
    public static List<Map<String, String>> rebuildPermissionOrgTree(QFilter[] filters) {
        // Null filters yield an empty list rather than an unfiltered query.
        if(filters==null){
            return new ArrayList<>(0);
        }
        // Ordering by level loads parents before their children, which the parent lookup by
        // longnumber below depends on.
        DynamicObjectCollection orgCol = QueryServiceHelper.query(EntityID_Org_structure,
                "id, org.id org, org.number number,org.name name,longnumber,parent", filters, "level");
        if (CollectionUtils.isEmpty(orgCol)) {
            return new ArrayList<>(0);
        }
        List<Map<String, String>> treeList = new ArrayList<>();
        Map<String, Map<String, String>> orgLongToOrg=new HashMap<>();
        List<String> rootList = new ArrayList<>();
        Set<String> hasChildList = new HashSet<>();
        for (DynamicObject orgView : orgCol) {
            String longnumber = orgView.getString("longnumber");
            Map<String, String> org = new HashMap<>();
            org.put("id", orgView.getString("org"));
            org.put("number", orgView.getString("number"));
            org.put("name", orgView.getString("name"));
            org.put("longnumber", longnumber);
            org.put("parentId", orgView.getString("parent"));
            // Each org starts as a leaf and is flipped to "0" once a child of it is seen.
            org.put("isleaf", "1");
            // Org id 100000 is always placed among the roots, whatever its longnumber says.
            if (100000 == orgView.getLong("org")) {
                // 顶层组织作为根节点
                rootList.add(longnumber);
            } else {
                // The parent's longnumber is everything before the last "!", so "01!0101" gives
                // "01".
                String parentLongnumber = StringUtils.substringBeforeLast(longnumber, "!");
                Map<String, String> parent = orgLongToOrg.get(parentLongnumber);
                // A parent that is absent from the result, for example because it was filtered
                // out, makes this org a root.
                if (parent == null) {
                    rootList.add(longnumber);
                } else {
                    parent.put("isleaf", "0");
                    hasChildList.add(parentLongnumber);
                }
            }
            treeList.add(org);
            orgLongToOrg.put(longnumber, org);
        }

        // Several roots are hung under one synthetic root; a single root is left as it is.
        if(rootList.size()>1){//添加虚拟根节点，将多条链组织成树的结构
            Map<String, String> orgRoot = new HashMap<>();
            orgRoot.put("id", VIRTIUAL_ROOT_ID);
            orgRoot.put("number", "0");
            orgRoot.put("name", "全部");
            orgRoot.put("longnumber", "0");
            orgRoot.put("parentId", "0");
            orgRoot.put("isleaf", "0");
            treeList.add(orgRoot);
            // Each root is pointed at the synthetic root, and its leaf marker is recomputed from
            // whether any child referred to it.
            for(String longNumber:rootList){
                Map<String, String> org = orgLongToOrg.get(longNumber);
                if(org ==null){
                    continue;
                }
                org.put("parentId", VIRTIUAL_ROOT_ID);
                if(hasChildList.contains(longNumber)){
                    org.put("isleaf", "0");
                }else{
                    org.put("isleaf", "1");
                }
            }
        }
        return treeList;
    }

    /**
     * The aliases in this list must match the grid's property names, since only matching columns
     * are copied.
     */
    private List<String> getSaleOrderField(){
        List<String> lstField = new ArrayList<>(0);
        lstField.add("Id");
        lstField.add("member.name as member");
        lstField.add("member.viplevelid.name as viplevel");
        lstField.add("biztype");
        // Builds the shown mobile by joining two substrings of member.shortmobile around a literal
        // "****".
        lstField.add("(SUBSTRING(member.shortmobile,0,4)||'****'||SUBSTRING(member.shortmobile,8,4)) as shortmobile");
        lstField.add("currencyid as currency");
        lstField.add("salebranchid.name as branch");
        lstField.add("auditdate as consumedate");
        lstField.add("billno as orderbillno");
        lstField.add("goodsentryentity.goodsid.number as goods");
        lstField.add("goodsentryentity.goodsid.name as goodsname");
        lstField.add("goodsentryentity.goodsclass.name as goodsclass");
        lstField.add("goodsentryentity.saledepartment.name as saledepartment");
        lstField.add("goodsentryentity.brand.name as brand");
        lstField.add("goodsentryentity.saleqty as saleqty");
        lstField.add("goodsentryentity.unit.name as unit");
        lstField.add("goodsentryentity.discountprice as balprice");
        lstField.add("goodsentryentity.balamount as balamount");
        lstField.add("goodsentryentity.taxrateid.taxrate as taxrate");
        return lstField;
    }

}
