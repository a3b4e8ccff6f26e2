// Stand-in for the host platform's data model of a bill.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBillModel extends IDataModel {

    /** Puts a data entity of the bill's type into the model in place of its own. */
    void push(DynamicObject dataEntity);
}
