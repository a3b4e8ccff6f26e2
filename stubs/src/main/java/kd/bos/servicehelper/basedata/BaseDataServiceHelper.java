// Stand-in for the host platform's base data service: base data an org may use is what it created or was given.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /**
     * The conversion of a material between two units: a bd_measureunitconv record (material, srcunit, desunit,
     * numerator, denominator), the material's own before one without material; null when none.
     */
    public static kd.bos.dataentity.entity.DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        kd.bos.dataentity.entity.DynamicObject general = null;
        for (kd.bos.dataentity.entity.DynamicObject conv : host.Store.get().records("bd_measureunitconv")) {
            if (host.Compare.same(conv.get("srcunit"), srcUnitId) && host.Compare.same(conv.get("desunit"), desUnitId)) {
                if (host.Compare.same(conv.get("material"), materialId)) {
                    return conv;
                }
                general = conv.get("material") == null && general == null ? conv : general;
            }
        }
        return general;
    }

    /** The units a material's quantity in the unit may be entered in: the unit and those it converts to. */
    public static java.util.List<Long> getAssistMUListResult(Long materialId, Long srcUnitId, String type) {
        java.util.List<Long> units = new java.util.ArrayList<>();
        units.add(srcUnitId);
        for (kd.bos.dataentity.entity.DynamicObject conv : host.Store.get().records("bd_measureunitconv")) {
            boolean mine = conv.get("material") == null || host.Compare.same(conv.get("material"), materialId);
            if (mine && host.Compare.same(conv.get("srcunit"), srcUnitId) && !units.contains(conv.getLong("desunit"))) {
                units.add(conv.getLong("desunit"));
            }
        }
        return units;
    }

    /** The base currency and rate table of a company's accounting: its bos_org currency and exratetable; empty when it has no currency. */
    public static java.util.Map<String, Long> getBaseAccountingInfo(Long companyId) {
        java.util.Map<String, Long> info = new java.util.HashMap<>();
        kd.bos.dataentity.entity.DynamicObject company = host.Store.get().loadRef("bos_org", companyId);
        if (company != null && company.get("currency") != null) {
            info.put("baseCurrencyID", company.getLong("currency"));
            info.put("exchangeRateTableID", company.get("exratetable") == null ? null : company.getLong("exratetable"));
        }
        return info;
    }

    /** The base data an org may use. */
    public static QFilter getBaseDataFilter(String entity, long orgId) {
        return getBaseDataProFilter(entity, orgId, null);
    }

    /**
     * The entity and property arguments are ignored here, so every entity gets the same
     * createorg-or-useorg filter, whereas the platform builds the filter from the entity's base
     * data control strategy.
     */
    public static QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
        return new QFilter("createorg", "=", orgId).or("useorg", "=", orgId);
    }
}
