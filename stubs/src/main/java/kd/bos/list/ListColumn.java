// Stand-in for the host platform's field column of a bill list: the field it shows and its look.
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.Map;

public class ListColumn implements IListColumn {

    private final String fieldKey;
    private final Map<String, Object> style = new LinkedHashMap<>();

    public ListColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getListFieldKey() {
        return fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getKey() {
        return fieldKey;
    }

    /** The look set on the column. */
    public Map<String, Object> style() {
        return style;
    }

    @Override
    public void setBackColor(String backColor) {
        style.put("backColor", backColor);
    }

    @Override
    public void setForeColor(String foreColor) {
        style.put("foreColor", foreColor);
    }

    @Override
    public void setFontSize(int fontSize) {
        style.put("fontSize", fontSize);
    }
}
