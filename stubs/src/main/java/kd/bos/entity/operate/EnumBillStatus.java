// Stand-in for the host platform's bill statuses: A saved, B submitted, C audited.
package kd.bos.entity.operate;

public enum EnumBillStatus {
    A, B, C
}
