/*
 * Supplies OcposListPlugin's hooks for this list: adjustbranch as the branch key,
 * adjustbranch.name as the branch column, and no channel-user columns.
 */
package kd.occ.ocpos.formplugin.saleorder.edit.creditadjust;

import kd.occ.ocpos.formplugin.base.OcposListPlugin;

/**
 * @description: 客户赊欠调整单 LIST 页面
 **/
public class CustomerCreditAdjustList extends OcposListPlugin {

    @Override
    protected String[] listBranchCols() {
        return new String[]{"adjustbranch.name"};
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
