// Replacement for the maker's code rules: an entity's next number is its name's last part and one more than the records it holds.
package kd.occ.ocbase.common.util;

public final class CodeRuleUtil {

    private CodeRuleUtil() {
    }

    /** The next bill number of the entity, as CHANGERECORD-00003 for the third ocpos_changerecord. */
    public static String getCodeRule(String entity) {
        String name = entity.substring(entity.lastIndexOf('_') + 1).toUpperCase();
        return String.format("%s-%05d", name, host.Store.get().records(entity).size() + 1);
    }
}
