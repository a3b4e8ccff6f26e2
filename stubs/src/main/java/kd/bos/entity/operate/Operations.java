// Stand-in for the host platform's operations of an entity: the standard keys.
package kd.bos.entity.operate;

public class Operations {

    /** The key of the save operation. */
    public String getSave() {
        return "save";
    }
}
