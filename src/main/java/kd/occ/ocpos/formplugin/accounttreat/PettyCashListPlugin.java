/*
 * Gives OcposListPlugin impreststore as the branch key, impreststore.name as the branch column,
 * and an empty channel-user column list.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import kd.occ.ocpos.formplugin.base.OcposListPlugin;

public class PettyCashListPlugin extends OcposListPlugin {
    @Override
    protected String[] listBranchCols() {
        return new String[]{"impreststore.name"};
    }

    @Override
    protected String branchKey() {
        return "impreststore";
    }

    @Override
    protected String[] listChannelUserCols() {
        return new String[0];
    }
}
