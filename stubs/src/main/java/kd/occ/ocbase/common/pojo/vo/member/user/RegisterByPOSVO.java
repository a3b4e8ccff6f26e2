// Replacement for the maker's answer to a member registered at a POS: the new member's id.
package kd.occ.ocbase.common.pojo.vo.member.user;

public class RegisterByPOSVO {

    private long userId;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
