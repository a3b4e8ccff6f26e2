// Mobile-page platform stand-in: AdminDivisionHelper, the names of administrative divisions (bd_admindivision records).
package kd.occ.ocepfp.core.service.admindivision;

import kd.bos.dataentity.entity.DynamicObject;

public final class AdminDivisionHelper {

    private AdminDivisionHelper() {
    }

    /** The division's full name (province, city, district), else its name; empty for an unknown one. */
    public static String getDivisionName(Long divisionId) {
        DynamicObject division = divisionId == null ? null : host.Store.get().loadRef("bd_admindivision", divisionId);
        if (division == null) {
            return "";
        }
        String fullName = division.getString("fullname");
        return fullName == null || fullName.isEmpty() ? division.getString("name") : fullName;
    }
}
