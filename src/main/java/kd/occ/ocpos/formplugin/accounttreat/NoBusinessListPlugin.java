package kd.occ.ocpos.formplugin.accounttreat;

import kd.occ.ocpos.formplugin.base.OcposListPlugin;

/**
 * Configures the shared list plugin so branch filtering uses the "branch" field, shows
 * "branch.name", and adds no channel-user columns.
 */
public class NoBusinessListPlugin extends OcposListPlugin
{
    @Override
    protected String[] listBranchCols()
    {
        return new String[]{"branch.name"};
    }

    @Override
    protected String branchKey()
    {
        return "branch";
    }

    @Override
    protected String[] listChannelUserCols() {
        return new String[0];
    }
}
