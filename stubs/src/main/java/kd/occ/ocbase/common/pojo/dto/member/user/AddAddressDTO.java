// Replacement for the maker's request to add a member's address.
package kd.occ.ocbase.common.pojo.dto.member.user;

public class AddAddressDTO {

    private long userId;
    private long addressTypeId;
    private String contact;
    private String phone;
    private long districtId;
    private String detailedAddress;
    private boolean defaultAddress;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getAddressTypeId() {
        return addressTypeId;
    }

    public void setAddressTypeId(long addressTypeId) {
        this.addressTypeId = addressTypeId;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getDistrictId() {
        return districtId;
    }

    public void setDistrictId(long districtId) {
        this.districtId = districtId;
    }

    public String getDetailedAddress() {
        return detailedAddress;
    }

    public void setDetailedAddress(String detailedAddress) {
        this.detailedAddress = detailedAddress;
    }

    public boolean isDefaultAddress() {
        return defaultAddress;
    }

    public void setDefaultAddress(boolean defaultAddress) {
        this.defaultAddress = defaultAddress;
    }
}
