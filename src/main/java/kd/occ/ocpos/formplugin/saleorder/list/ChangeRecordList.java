/*
 * Configures the change-record list for the shared list plugin: branch columns are the adjust
 * branch name and number, keyed on adjustbranch, with no channel-user columns.
 */
package kd.occ.ocpos.formplugin.saleorder.list;

import kd.occ.ocpos.formplugin.base.OcposListPlugin;

/**
 * @description: The change record list
 */
public class ChangeRecordList extends OcposListPlugin {

    @Override
    protected String[] listBranchCols() {
        return new String[]{"adjustbranch.name", "adjustbranch.number"};
    }

    @Override
    protected String branchKey() {
        return "adjustbranch";
    }

    @Override
    protected String[] listChannelUserCols() {
        return new String[0];
    }
}
