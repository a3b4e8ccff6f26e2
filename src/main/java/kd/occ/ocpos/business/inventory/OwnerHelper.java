/*
 * Looks up the company an inventory org belongs to and offers it as the only owner candidate.
 */
package kd.occ.ocpos.business.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 库存组织可用的货主
 */
public final class OwnerHelper {

    private OwnerHelper() {
    }

    /** 库存组织的货主：其所属公司；无公司时为空 */
    public static List<Object> getOwners(long orgId) {
        List<Object> owners = new ArrayList<>();
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        // A missing company map, or one with no id, yields an empty list rather than null.
        if (company != null && company.get("id") != null) {
            owners.add(company.get("id"));
        }
        return owners;
    }
}
