// Replacement for the maker's pay module: the checkout a mini-program payment is asked for (bill, buyer, store).
package kd.occ.ocbase.common.pay.config;

import java.util.Date;

public class CheckOutCounterInfo {

    private String billNo;
    private String body;
    private Date operaTime;
    private String spbillCreateIp;
    private long storeId;
    private long operatorId;
    private String openId;

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setOperaTime(Date operaTime) {
        this.operaTime = operaTime;
    }

    public void setSpbillCreateIp(String spbillCreateIp) {
        this.spbillCreateIp = spbillCreateIp;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
