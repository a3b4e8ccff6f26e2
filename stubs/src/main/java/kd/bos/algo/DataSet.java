// Stand-in for the host platform's data set: rows of named fields, read once, with grouping, ordering and joins.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import host.Compare;

public class DataSet implements Iterable<Row>, Iterator<Row> {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int position;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** The rows not yet read. */
    public List<Object[]> rows() {
        return rows.subList(position, rows.size());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(position++));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows()));
    }

    /**
     * Closing here only marks every row as read, so later reads find nothing; the platform's data
     * set also releases the resources behind its query, which this in-memory list does not have.
     */
    public void close() {
        position = rows.size();
    }

    /** The rows of both sets, the other's read by position under this set's fields. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows());
        all.addAll(other.rows());
        return new DataSet(meta, all);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    public DataSet orderBy(String[] orders) {
        List<Object[]> sorted = new ArrayList<>(rows());
        java.util.Comparator<Object[]> comparator = null;
        for (String order : orders) {
            String[] words = order.trim().split("\\s+");
            int index = meta.getFieldIndex(words[0]);
            java.util.Comparator<Object[]> next = (a, b) -> Compare.order(a[index], b[index]);
            next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        if (comparator != null) {
            sorted.sort(comparator);
        }
        return new DataSet(meta, sorted);
    }

    public JoinDataSet fullJoin(DataSet other) {
        return join(other, JoinType.FULL);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    public JoinDataSet rightJoin(DataSet other) {
        return join(other, JoinType.RIGHT);
    }

    /** An inner join: only rows that match on both sides. */
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    /** The rows for which the condition ("field > 0") holds. */
    public DataSet where(String condition) {
        List<Object[]> kept = new ArrayList<>();
        for (Object[] values : rows()) {
            Row row = new Row(meta, values);
            if (host.Expr.test(condition, name -> meta.getFieldIndex(name, false) < 0 ? null : row.get(name))) {
                kept.add(values);
            }
        }
        return new DataSet(meta, kept);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    /** A data set of the selected fields and expressions ("a, b as c, 'A' as type"). */
    public DataSet select(String select) {
        List<String[]> fields = host.Store.fields(select);
        List<Field> metaFields = new ArrayList<>();
        for (String[] field : fields) {
            int index = meta.getFieldIndex(field[0], false);
            metaFields.add(new Field(field[1], index < 0 ? DataType.AnyType : meta.getField(index).getDataType()));
        }
        List<Object[]> selected = new ArrayList<>();
        for (Object[] values : rows()) {
            Row row = new Row(meta, values);
            Object[] out = new Object[fields.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = host.Expr.eval(fields.get(i)[0], name -> meta.getFieldIndex(name, false) < 0 ? null : row.get(name));
            }
            selected.add(out);
        }
        return new DataSet(new RowMeta(metaFields), selected);
    }

    public DataSet top(int count) {
        List<Object[]> left = rows();
        return new DataSet(meta, new ArrayList<>(left.subList(0, Math.min(count, left.size()))));
    }
}
