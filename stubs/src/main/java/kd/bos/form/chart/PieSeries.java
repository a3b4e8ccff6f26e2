// Stand-in for the host platform's pie chart series: keeps its data for the runner's result.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class PieSeries {

    private final Map<String, Object> state;

    PieSeries(Map<String, Object> state) {
        this.state = state;
    }

    public void setData(ItemValue[] values) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (ItemValue value : values) {
            data.put(value.getName(), value.getValue());
        }
        state.put("data", data);
    }

    public void setRadius(String outer, String inner) {
        state.put("radius", outer + "," + inner);
    }
}
