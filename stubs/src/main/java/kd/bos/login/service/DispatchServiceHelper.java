// Stand-in for the host platform's dispatch of its own services by app: runs the service's stand-in as the service dispatch does.
package kd.bos.login.service;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBizService(appId, "bos", serviceName, methodName, params);
    }
}
