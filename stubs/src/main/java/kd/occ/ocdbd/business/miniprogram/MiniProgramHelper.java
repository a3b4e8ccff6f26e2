// Replacement for the maker's member-module MiniProgramHelper: the same mini-program sign-in as the page platform's (it hands on to that one).
package kd.occ.ocdbd.business.miniprogram;

import kd.bos.dataentity.entity.DynamicObject;

public final class MiniProgramHelper {

    private MiniProgramHelper() {
    }

    /** The signed-in mini-program user of the member, or null. */
    public static DynamicObject getLoginUserInfo(long memberId) {
        return kd.occ.ocepfp.business.miniprogram.MiniProgramHelper.getLoginUserInfo(memberId);
    }

    /** The mini-program code of an item's page. */
    public static byte[] getWXCode(String appId, Object itemId) {
        return kd.occ.ocepfp.business.miniprogram.MiniProgramHelper.getWXCode(appId, itemId);
    }
}
