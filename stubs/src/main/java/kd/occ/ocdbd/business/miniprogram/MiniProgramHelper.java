// Replacement for the maker's member-module MiniProgramHelper: the page platform's mini-program sign-in, and an item page's mini-program code.
package kd.occ.ocdbd.business.miniprogram;

import kd.bos.dataentity.entity.DynamicObject;

public final class MiniProgramHelper {

    private MiniProgramHelper() {
    }

    /** The signed-in mini-program user of the member, or null. */
    public static DynamicObject getLoginUserInfo(long memberId) {
        return kd.occ.ocepfp.business.miniprogram.MiniProgramHelper.getLoginUserInfo(memberId);
    }

    /** The mini-program code of an item's page: here the page path it leads to, not WeChat's picture. */
    public static byte[] getWXCode(String appId, Object itemId) {
        return ("appid=" + appId + "&itemid=" + itemId).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
