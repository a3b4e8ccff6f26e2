// Stand-in for the host platform's entry row with its index.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {

    private final int rowIndex;
    private final DynamicObject dataEntity;

    private int parentRowIndex;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    /** A row of a sub-entry, under that row of its parent entry. */
    public RowDataEntity(int rowIndex, DynamicObject dataEntity, int parentRowIndex) {
        this(rowIndex, dataEntity);
        this.parentRowIndex = parentRowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
