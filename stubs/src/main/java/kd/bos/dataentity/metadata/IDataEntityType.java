// Stand-in for the host platform's entity type interface: the type's name.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
