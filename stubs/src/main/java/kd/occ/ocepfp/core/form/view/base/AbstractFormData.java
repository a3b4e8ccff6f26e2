// Mobile-page platform stand-in: AbstractFormData, the values of a page (header fields and the rows of its entries).
package kd.occ.ocepfp.core.form.view.base;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.common.entity.SelectedRow;

public abstract class AbstractFormData {

    private final DynamicObject data = new DynamicObject(new DynamicObjectType("plain"));
    private int currentRow = -1;

    public DynamicObject getDataObject() {
        return data;
    }

    /** Copies a loaded record's values into the page (a plug-in's onDataLoad result, or bound data). */
    public void bind(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            data.set(entry.getKey(), entry.getValue());
        }
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        return data.getString(key);
    }

    public long getLong(String key) {
        Long value = TypeUtils.castToLong(data.get(key));
        return value == null ? 0L : value;
    }

    public int getInt(String key) {
        Integer value = TypeUtils.castToInt(data.get(key));
        return value == null ? 0 : value;
    }

    public BigDecimal getBigDecimal(String key) {
        BigDecimal value = TypeUtils.castToBigDecimal(data.get(key));
        return value == null ? BigDecimal.ZERO : value;
    }

    public boolean getBoolean(String key) {
        Boolean value = TypeUtils.castToBoolean(data.get(key));
        return value != null && value;
    }

    public Date getDate(String key) {
        return TypeUtils.castToDate(data.get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = data.get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public void updateValue(String key, Object value) {
        data.set(key, value);
    }

    /** Sets a field of one row of the entry (or list) that holds the field; row -1 (an event off any row) is the header. */
    public void updateValue(String key, int row, Object value) {
        if (row < 0) {
            data.set(key, value);
            return;
        }
        rowsOf(key).get(row).set(key, value);
    }

    /** Sets a header field; the flag asks the front to redraw it, which the result shows anyway. */
    public void updateValue(String key, Object value, boolean refresh) {
        data.set(key, value);
    }

    /** Pushes the page's data to the front again. */
    public void updateFormData() {
        host.Result.get().extra.merge("formDataPushed", 1, (a, b) -> (Integer) a + (Integer) b);
    }

    public void updateImgGroup(String key, List<ImgObject> images) {
        List<Object> values = new ArrayList<>();
        for (ImgObject image : images) {
            values.add(image.toMap());
        }
        data.set(key, values);
    }

    public DynamicObject createNewEntryDynamicObject(String entry) {
        return new DynamicObject(new DynamicObjectType("plain"));
    }

    public void addEntryRow(String entry, DynamicObject row) {
        entry(entry).add(row);
    }

    /** The rows of an entry; an entry the page has no rows of yet gives an empty list (made when a row is added). */
    public DynamicObjectCollection getEntryRowData(String entry) {
        Object rows = data.get(entry);
        return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new DynamicObjectCollection();
    }

    private DynamicObjectCollection entry(String entry) {
        if (!(data.get(entry) instanceof DynamicObjectCollection)) {
            data.rawValues().put(entry, new DynamicObjectCollection());
        }
        return (DynamicObjectCollection) data.get(entry);
    }

    public DynamicObject getEntryRowData(String entry, int row) {
        DynamicObjectCollection rows = getEntryRowData(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public DynamicObject getEntryRowData(String entry, SelectedRow row) {
        return row == null ? null : getEntryRowData(entry, row.getRow());
    }

    /** The rows picked, in the order picked. */
    public DynamicObjectCollection getEntryRowData(String entry, List<SelectedRow> rows) {
        DynamicObjectCollection picked = new DynamicObjectCollection();
        for (SelectedRow row : rows) {
            DynamicObject found = getEntryRowData(entry, row.getRow());
            if (found != null) {
                picked.add(found);
            }
        }
        return picked;
    }

    public void insertEntryRow(String entry, DynamicObject row, int index) {
        entry(entry).add(index, row);
    }

    public void delEntryRow(String entry, int row) {
        getEntryRowData(entry).remove(row);
    }

    /** Deletes the rows at the given indexes (highest first, so the others keep their places). */
    public void delEntryRow(String entry, List<Integer> rows) {
        List<Integer> sorted = new ArrayList<>(rows);
        sorted.sort(java.util.Collections.reverseOrder());
        for (int row : sorted) {
            delEntryRow(entry, row);
        }
    }

    /** The row the user's last event was on. */
    public void setCurrentRow(int row) {
        currentRow = row;
    }

    public DynamicObject getCurrentSelectedRowData() {
        return currentRow < 0 ? null : rowsOf(null).get(currentRow);
    }

    /** The rows of the entry whose rows hold the field (any entry for none), else the list's rows. */
    protected DynamicObjectCollection rowsOf(String key) {
        for (Object value : data.rawValues().values()) {
            if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()
                && (key == null || ((DynamicObjectCollection) value).get(0).containsProperty(key))) {
                return (DynamicObjectCollection) value;
            }
        }
        // a field no row holds yet is in the entry the page's metadata ("entries") puts it in
        String entry = key == null ? null : entryOf(key);
        return entry == null ? new DynamicObjectCollection() : getEntryRowData(entry);
    }

    /** The entry the page's metadata puts the field in, null where it has none. */
    protected String entryOf(String key) {
        return null;
    }
}
