// Stand-in for the host platform's grouping of a data set: sums, counts, max and min per group.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Compare;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys == null ? new String[0] : keys;
    }

    private GroupbyDataSet add(String function, String field, String alias) {
        aggregates.add(new String[]{function, field, alias});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias);
    }

    public GroupbyDataSet count() {
        return add("count", null, "count");
    }

    public GroupbyDataSet count(String alias) {
        return add("count", null, alias);
    }

    public GroupbyDataSet max(String field) {
        return add("max", field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add("max", field, alias);
    }

    public GroupbyDataSet min(String field) {
        return add("min", field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        return add("min", field, alias);
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String name : keys) {
                key.add(row[meta.getFieldIndex(name)]);
            }
            Object[] out = groups.get(key);
            if (out == null) {
                out = new Object[keys.length + aggregates.size()];
                for (int i = 0; i < keys.length; i++) {
                    out[i] = key.get(i);
                }
                for (int i = 0; i < aggregates.size(); i++) {
                    out[keys.length + i] = "count".equals(aggregates.get(i)[0]) ? 0L : null;
                }
                groups.put(key, out);
            }
            for (int i = 0; i < aggregates.size(); i++) {
                String[] aggregate = aggregates.get(i);
                int at = keys.length + i;
                Object value = aggregate[1] == null ? null : row[meta.getFieldIndex(aggregate[1])];
                switch (aggregate[0]) {
                    case "count":
                        out[at] = (Long) out[at] + 1;
                        break;
                    case "sum":
                        if (value != null) {
                            BigDecimal add = new BigDecimal(Compare.plain(value).toString());
                            out[at] = out[at] == null ? add : ((BigDecimal) out[at]).add(add);
                        }
                        break;
                    case "max":
                        out[at] = out[at] == null || Compare.order(value, out[at]) > 0 ? value : out[at];
                        break;
                    default:
                        out[at] = out[at] == null || (value != null && Compare.order(value, out[at]) < 0) ? value : out[at];
                        break;
                }
            }
        }
        List<Field> fields = new ArrayList<>();
        for (String name : keys) {
            fields.add(meta.getField(name) == null ? new Field(name, DataType.AnyType) : meta.getField(name));
        }
        for (String[] aggregate : aggregates) {
            fields.add(new Field(aggregate[2], "count".equals(aggregate[0]) ? DataType.LongType : DataType.BigDecimalType));
        }
        return new DataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }
}
