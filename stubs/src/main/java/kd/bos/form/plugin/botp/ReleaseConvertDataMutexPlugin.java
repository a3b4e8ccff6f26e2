// Stand-in for the host platform's plug-in that holds the locks on drawn source bills until the target page closes.
package kd.bos.form.plugin.botp;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ReleaseConvertDataMutexPlugin extends AbstractFormPlugin {

    private static final String KEY = "botp_datamutex";

    /** Records on the page the source bills it now locks, as "entity:id". */
    public static void addConvertDataMutex(IFormView view, String entity, List<Object> ids) {
        String cached = view.getPageCache().get(KEY);
        List<String> locks = cached == null ? new ArrayList<>() : JSON.parseArray(cached, String.class);
        for (Object id : ids) {
            if (!locks.contains(entity + ":" + id)) {
                locks.add(entity + ":" + id);
            }
        }
        view.getPageCache().put(KEY, JSON.toJSONString(locks));
    }
}
