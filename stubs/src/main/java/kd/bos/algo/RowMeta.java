// Stand-in for the host platform's description of a data set's fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class RowMeta {

    private final List<Field> fields;

    public RowMeta(Field[] fields) {
        this(java.util.Arrays.asList(fields));
    }

    public RowMeta(List<Field> fields) {
        this.fields = new ArrayList<>(fields);
    }

    public Field[] getFields() {
        return fields.toArray(new Field[0]);
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i).getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public Field getField(int index) {
        return fields.get(index);
    }

    public Field getField(String name) {
        int index = getFieldIndex(name, false);
        return index < 0 ? null : fields.get(index);
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean mustExist) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (mustExist) {
            throw new IllegalArgumentException("no field " + name);
        }
        return -1;
    }
}
