// Stand-in for the host platform's pie chart control.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class PieChart extends Control {

    public void clearData() {
        state().remove("series");
    }

    public void setShowTooltip(boolean show) {
        state().put("showTooltip", show);
    }

    public void setShowTitle(boolean show) {
        state().put("showTitle", show);
    }

    public void setShowLegend(boolean show) {
        state().put("showLegend", show);
    }

    public void setLegendPropValue(String key, Object value) {
        state().put(key, value);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        state().put("legendAlign", x + "," + y);
    }

    @SuppressWarnings("unchecked")
    public PieSeries createSeries(String name) {
        Map<String, Object> series = (Map<String, Object>) state().computeIfAbsent("series", k -> new LinkedHashMap<String, Object>());
        Map<String, Object> one = new LinkedHashMap<>();
        series.put(name, one);
        return new PieSeries(one);
    }
}
