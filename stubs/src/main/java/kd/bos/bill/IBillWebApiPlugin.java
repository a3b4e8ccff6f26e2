// Host platform stand-in: IBillWebApiPlugin, a plug-in that serves a custom web API call of a bill.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    /** Serves the call with its parameters. */
    ApiResult doCustomService(Map<String, Object> params);
}
