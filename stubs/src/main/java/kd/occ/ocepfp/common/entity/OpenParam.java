// Mobile-page platform stand-in: OpenParam, what a page asks for when it opens another page.
package kd.occ.ocepfp.common.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OpenParam {

    public enum OpenTarget {
        NewWindow, Pop
    }

    public enum OpenPosition {
        Center, Custom, Right
    }

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public void setViewId(String viewId) {
        values.put("viewId", viewId);
    }

    public String getViewId() {
        return (String) values.get("viewId");
    }

    public void setTarget(OpenTarget target) {
        values.put("target", target.name());
    }

    public void setPostion(OpenPosition position) {
        values.put("position", position.name());
    }

    public void setShowTitle(boolean showTitle) {
        values.put("showTitle", showTitle);
    }

    public void setEnabelHistory(boolean enableHistory) {
        values.put("enableHistory", enableHistory);
    }

    public void setAsync(boolean async) {
        values.put("async", async);
    }

    public void setTitle(String title) {
        values.put("title", title);
    }

    public void setWidth(String width) {
        values.put("width", width);
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParam() {
        return customParams;
    }

    /** What the page asked for: view id, target and the other settings, then the custom params. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(values);
        map.put("params", customParams);
        return map;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
