// Mobile-page platform stand-in: MiniProgramHelper, the mini-program sign-in (plain stand-in: the script's signed-in user).
package kd.occ.ocepfp.business.miniprogram;

import kd.bos.dataentity.entity.DynamicObject;

public final class MiniProgramHelper {

    private static DynamicObject signedIn;

    private MiniProgramHelper() {
    }

    /** The host signs a user in for a run (the script's "context" member), or no one. */
    public static void signIn(DynamicObject user) {
        signedIn = user;
    }

    /** The signed-in mini-program user of the member (nickname, headimage), or null. */
    public static DynamicObject getLoginUserInfo(long memberId) {
        return signedIn != null && memberId != 0 && host.Compare.same(signedIn.getPkValue(), memberId) ? signedIn : null;
    }
}
