// Stand-in for the host platform's model of a list.
package kd.bos.list;

public interface IListModel {

    String getEntityId();
}
