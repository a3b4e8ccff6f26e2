/*
 * Mutable bean for one online-store inventory action: an operation string and the bill id it
 * applies to, with nothing here checking either value.
 */
package kd.occ.ocpos.common.vo;

/**
 * 线上门店的一次库存处理：操作（如 cancelorder 取消订单释放预占）与单据 id
 */
public class OlStoreInventoryVO {

    private String operation;

    /**
     * A primitive long, so an unset bill id reads as 0, never null.
     */
    private long billId;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }
}
