// Replacement for the maker's pay module: the refund a payment gateway is asked for (bill, store, original trade).
package kd.occ.ocbase.common.pay.config;

import java.util.Date;

public class RefundInfo {

    private String billNo;
    private Date operaTime;
    private long storeId;
    private long operatorId;
    private String outTradeNo;

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setOperaTime(Date operaTime) {
        this.operaTime = operaTime;
    }

    public long getStoreId() {
        return storeId;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }
}
