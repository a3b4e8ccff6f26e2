// Replacement for the maker's view of a member's address: the stored address row's id.
package kd.occ.ocbase.common.pojo.vo.member.user;

public class AddressVO {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
