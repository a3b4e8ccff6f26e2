// Replacement for the maker's view of a member's address: the stored address row's id, district and street address.
package kd.occ.ocbase.common.pojo.vo.member.user;

public class AddressVO {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    private long districtId;

    private String detailedAddress;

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
}
