// Replacement for the maker's request to change one address of a member: the new values of an added address and its id.
package kd.occ.ocbase.common.pojo.dto.member.user;

public class UpdateAddressDTO extends AddAddressDTO {

    private long addressId;

    public long getAddressId() {
        return addressId;
    }

    public void setAddressId(long addressId) {
        this.addressId = addressId;
    }
}
