// Mobile-page platform stand-in: AbstractPortalGateWay, a portal's hooks: who may enter, its mini-program app, the org and registration of a new member.
package kd.occ.ocepfp.core.portal;

import kd.bos.context.RequestContext;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByWechatDTO;
import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.common.entity.MainPortal;

public abstract class AbstractPortalGateWay {

    /** Whether the request may enter the portal: each portal's gateway says. */
    public abstract boolean checkRole(ExtWebContext extCtx, MainPortal mainPortal);

    /** The mini-program's app id: by default the setting "portal.appid". */
    public String getExtAppId(ExtWebContext extCtx) {
        return System.getProperty("portal.appid");
    }

    /** The mini-program's app secret: by default the setting "portal.appsecret". */
    public String getExtAppSecret(ExtWebContext extCtx) {
        return System.getProperty("portal.appsecret");
    }

    /** The org a new member signs up in: by default the request's org. */
    public long getExtAppOrgId(ExtWebContext extCtx) {
        return RequestContext.get().getOrgId();
    }

    /** Before a first WeChat sign-in registers the member: the gateway may complete the request. */
    public void beforeRegisterFirst(ExtWebContext extCtx, RegisterByWechatDTO dto) {
    }
}
