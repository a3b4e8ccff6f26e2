// Replacement for the maker's request for one address of a member.
package kd.occ.ocbase.common.pojo.dto.member.user;

public class QueryAddressByIdDTO {

    private long userId;
    private long addressId;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getAddressId() {
        return addressId;
    }

    public void setAddressId(long addressId) {
        this.addressId = addressId;
    }
}
