package kd.occ.ocpos.business.commonhelper;

import java.util.List;

/**
 * 零售组织权限：组织视图及当前用户有权限的组织
 */
public final class OrgHelper {

    private OrgHelper() {
    }

    /**
     * 零售使用的组织视图（销售视图）
     */
    public static String getOrgViewType() {
        return kd.occ.ocbase.business.helper.OrgHelper.getOrgViewType();
    }

    /**
     * 当前用户在该视图下对实体有权限的组织 id
     */
    public static List<Long> getHasPermissionOrg(String entityId, String orgViewType) {
        return kd.occ.ocbase.business.helper.OrgHelper.getHasPermissionOrg(entityId, orgViewType);
    }
}
