// Stand-in for the host platform's service dispatch: a service called by name runs the stand-in class of that name in kd.bos.servicehelper.dispatch.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /** Runs the static method of the service's stand-in that takes as many arguments as given. */
    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName, Object... params) {
        // The appId argument is not used here. The call runs a local class in this JVM, taking the
        // first public method whose name and argument count match, while the platform sends the
        // call to the named app's service.
        return invoke("kd.bos.servicehelper.dispatch." + serviceName, cloudId + "." + serviceName, methodName, params);
    }

    /** A platform service: the static method of its stand-in in kd.bos.service.botp that takes as many arguments. */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return invoke("kd.bos.service.botp." + serviceName, appId + "." + serviceName, methodName, params);
    }

    private static Object invoke(String className, String service, String methodName, Object... params) {
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(null, params);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new IllegalStateException("no service " + service, e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        }
        throw new IllegalStateException("no method " + service + "." + methodName);
    }
}
