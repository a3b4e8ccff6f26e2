// Stand-in for the host platform's org service: an org's functions are listed on its bos_org record.
package kd.bos.servicehelper.org;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /**
     * The company of an org: the org itself or the nearest org above it (bos_org.parent) marked iscompany, as a map
     * with its "id", "number" and "name"; null when there is none. The flags are the callers' (not only the
     * parent's company, the org itself included).
     */
    public static java.util.Map<String, Object> getCompanyByOrg(Long orgId, boolean onlyParent, boolean includeSelf) {
        DynamicObject org = orgId == null ? null : Store.get().loadRef("bos_org", orgId);
        java.util.Set<Object> seen = new java.util.HashSet<>();
        while (org != null && seen.add(org.getPkValue())) {
            if (org.getBoolean("iscompany")) {
                java.util.Map<String, Object> company = new java.util.HashMap<>();
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            org = org.getDynamicObject("parent") != null ? org.getDynamicObject("parent") : Store.get().loadRef("bos_org", org.get("parent"));
        }
        return null;
    }

    /**
     * The org an org is tied to from one view to another (e.g. settlement "10" to payment "08"): the toorg of its
     * bos_org_biz record (fromorg, fromviewtype, toviewtype, toorg, isdefault), the default one first; null when none.
     */
    public static Long getToOrg(String fromViewType, String toViewType, Long orgId, boolean onlyDefault) {
        Long found = null;
        for (DynamicObject relation : Store.get().records("bos_org_biz")) {
            if (host.Compare.same(relation.get("fromorg"), orgId) && fromViewType.equals(relation.getString("fromviewtype"))
                    && toViewType.equals(relation.getString("toviewtype"))) {
                if (relation.getBoolean("isdefault") || (found == null && !onlyDefault)) {
                    found = relation.getLong("toorg");
                }
            }
        }
        return found;
    }

    /** All the orgs an org is tied to from one view to another: the toorg of its bos_org_biz records. */
    public static java.util.List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        for (DynamicObject relation : Store.get().records("bos_org_biz")) {
            if (host.Compare.same(relation.get("fromorg"), orgId) && fromViewType.equals(relation.getString("fromviewtype"))
                    && toViewType.equals(relation.getString("toviewtype"))) {
                orgs.add(relation.getLong("toorg"));
            }
        }
        return orgs;
    }

    /** The same, with includeSelf the org itself first among them. */
    public static java.util.List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        java.util.List<Long> orgs = getAllToOrg(fromViewType, toViewType, orgId);
        if (includeSelf && !orgs.contains(orgId)) {
            orgs.add(0, orgId);
        }
        return orgs;
    }

    /** The administrative orgs (departments) under the orgs: bos_org records whose parent is one of them, and with sub, theirs. */
    public static java.util.List<Long> getAdminOrgRelation(java.util.List<Long> orgIds, boolean withSub) {
        java.util.List<Long> depts = new java.util.ArrayList<>();
        java.util.List<Long> parents = new java.util.ArrayList<>(orgIds);
        while (!parents.isEmpty()) {
            java.util.List<Long> next = new java.util.ArrayList<>();
            for (DynamicObject org : Store.get().records("bos_org")) {
                long parent = org.getLong("parent");
                long id = org.getLong("id");
                if (parents.contains(parent) && !depts.contains(id)) {
                    depts.add(id);
                    next.add(id);
                }
            }
            parents = withSub ? next : new java.util.ArrayList<>();
        }
        return depts;
    }

    /** Whether the org has the function, e.g. "03" sales; bos_org.functions holds the codes, comma separated. */
    public static boolean checkOrgFunction(Long orgId, String function) {
        DynamicObject org = Store.get().loadRef("bos_org", orgId);
        if (org == null || org.getString("functions") == null) {
            return false;
        }
        for (String code : org.getString("functions").split(",")) {
            if (code.trim().equals(function)) {
                return true;
            }
        }
        return false;
    }
}
