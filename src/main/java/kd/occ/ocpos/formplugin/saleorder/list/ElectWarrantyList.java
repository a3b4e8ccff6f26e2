/*
 * Configures the electronic warranty list for the shared list plugin: the branch column and key
 * come from salebranchid, and the channel-user column is the seller's system user name.
 */
package kd.occ.ocpos.formplugin.saleorder.list;

import kd.occ.ocpos.formplugin.base.OcposListPlugin;

/**
 * @description: The list of electronic warranty card.
 */
public class ElectWarrantyList extends OcposListPlugin {

    @Override
    protected String[] listBranchCols() {
        return new String[]{"salebranchid.name"};
    }

    @Override
    protected String branchKey() {
        return "salebranchid";
    }

    @Override
    protected String[] listChannelUserCols() {
        return new String[]{"saler.sysuser.name"};
    }
}
