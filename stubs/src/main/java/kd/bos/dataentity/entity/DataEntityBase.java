// Stand-in for the host platform's base of data entities: what every entity answers.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
