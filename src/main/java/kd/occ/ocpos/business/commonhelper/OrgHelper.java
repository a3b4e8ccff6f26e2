/*
 * Passes calls through to the shared ocbase OrgHelper of the same name, which is why those calls
 * use fully qualified names; it adds no logic of its own.
 */
package kd.occ.ocpos.business.commonhelper;

import java.util.List;

/**
 * 组织帮助类：当前用户有权限的组织
 */
public final class OrgHelper {

    private OrgHelper() {
    }

    /**
     * 组织视图类型（销售视图）
     */
    public static String getOrgViewType() {
        return kd.occ.ocbase.business.helper.OrgHelper.getOrgViewType();
    }

    /**
     * 当前用户在该实体、该组织视图下有权限的组织
     */
    public static List<Long> getHasPermissionOrg(String entityId, String viewType) {
        return kd.occ.ocbase.business.helper.OrgHelper.getHasPermissionOrg(entityId, viewType);
    }
}
