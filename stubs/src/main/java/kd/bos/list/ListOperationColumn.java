// Stand-in for the host platform's operation column of a bill list.
package kd.bos.list;

public class ListOperationColumn extends ListColumn {

    public ListOperationColumn(String key) {
        super(key);
    }
}
