// Replacement for the maker's org helpers: the orgs the current user is granted for an entity.
package kd.occ.ocbase.business.helper;

import java.util.List;

import host.Store;

public final class OrgHelper {

    private OrgHelper() {
    }

    /** The sales view of the org structure. */
    public static String getOrgViewType() {
        return "03";
    }

    /** Orgs granted to the current user for the entity (perm_userorg: user, org, entity, view). */
    public static List<Long> getHasPermissionOrg(String entity, String viewType) {
        return Store.get().grantedOrgs(entity, viewType);
    }
}
