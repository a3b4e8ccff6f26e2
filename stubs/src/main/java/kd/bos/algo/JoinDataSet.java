// Stand-in for the host platform's join of two data sets on equal fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import host.Compare;
import host.Expr;
import host.Store;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private JoinHint hint = new JoinHint();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet hint(JoinHint hint) {
        this.hint = hint;
        return this;
    }

    /** Fields of either side by name: a field the left side has comes from it, the others from the right. */
    public JoinDataSet select(String[] fields) {
        List<String> leftNames = new ArrayList<>();
        List<String> rightNames = new ArrayList<>();
        for (String field : fields) {
            (left.getRowMeta().getFieldIndex(field, false) >= 0 ? leftNames : rightNames).add(field);
        }
        return select(leftNames.toArray(new String[0]), rightNames.toArray(new String[0]));
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    private boolean matches(Row a, Row b) {
        for (String[] pair : on) {
            Object x = a.get(pair[0]);
            Object y = b.get(pair[1]);
            if (x == null || y == null || !Compare.same(x, y)) {
                if (!(hint.isNullAsZero() && Compare.same(x, y))) {
                    return false;
                }
            }
        }
        return true;
    }

    public DataSet finish() {
        List<String[]> leftSelect = new ArrayList<>();
        for (String field : leftFields) {
            leftSelect.addAll(Store.fields(field));
        }
        List<String[]> rightSelect = new ArrayList<>();
        for (String field : rightFields) {
            rightSelect.addAll(Store.fields(field));
        }
        List<Field> fields = new ArrayList<>();
        for (String[] field : leftSelect) {
            fields.add(new Field(field[1], DataType.AnyType));
        }
        for (String[] field : rightSelect) {
            fields.add(new Field(field[1], DataType.AnyType));
        }
        List<Object[]> rows = new ArrayList<>();
        List<Object[]> rightRows = right.rows();
        for (Object[] leftValues : left.rows()) {
            Row a = new Row(left.getRowMeta(), leftValues);
            boolean matched = false;
            for (Object[] rightValues : rightRows) {
                Row b = new Row(right.getRowMeta(), rightValues);
                if (matches(a, b)) {
                    matched = true;
                    rows.add(values(a, b, leftSelect, rightSelect));
                }
            }
            if (!matched && type != JoinType.INNER && type != JoinType.RIGHT) {
                rows.add(values(a, null, leftSelect, rightSelect));
            }
        }
        if (type == JoinType.RIGHT) {
            // a right join keeps the right rows no left row matches, the left fields empty
            for (Object[] rightValues : rightRows) {
                Row b = new Row(right.getRowMeta(), rightValues);
                if (left.rows().stream().noneMatch(leftValues -> matches(new Row(left.getRowMeta(), leftValues), b))) {
                    rows.add(values(new Row(left.getRowMeta(), new Object[left.getRowMeta().getFieldNames().length]), b, leftSelect, rightSelect));
                }
            }
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    private static Object[] values(Row a, Row b, List<String[]> leftSelect, List<String[]> rightSelect) {
        Object[] values = new Object[leftSelect.size() + rightSelect.size()];
        int i = 0;
        for (String[] field : leftSelect) {
            values[i++] = Expr.eval(field[0], name -> a.getRowMeta().getFieldIndex(name, false) < 0 ? null : a.get(name));
        }
        for (String[] field : rightSelect) {
            values[i++] = Expr.eval(field[0], name -> b == null || b.getRowMeta().getFieldIndex(name, false) < 0 ? null : b.get(name));
        }
        return values;
    }
}
