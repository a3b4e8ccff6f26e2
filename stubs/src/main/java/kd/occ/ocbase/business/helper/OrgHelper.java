// Replacement for the maker's org helpers: the orgs the current user is granted for an entity.
package kd.occ.ocbase.business.helper;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class OrgHelper {

    private OrgHelper() {
    }

    /** The sales view of the org structure. */
    public static String getOrgViewType() {
        return "03";
    }

    /** Orgs granted to the current user for the entity (perm_userorg: user, org, entity, view). */
    public static List<Long> getHasPermissionOrg(String entity, String viewType) {
        List<Long> orgs = new ArrayList<>();
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        for (DynamicObject grant : Store.get().load("perm_userorg", filter.toArray())) {
            boolean entityMatches = grant.get("entity") == null || entity.equals(grant.getString("entity"));
            boolean viewMatches = grant.get("view") == null || viewType.equals(grant.getString("view"));
            if (entityMatches && viewMatches && !orgs.contains(grant.getLong("org"))) {
                orgs.add(grant.getLong("org"));
            }
        }
        return orgs;
    }
}
