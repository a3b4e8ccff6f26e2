// Mobile-page platform stand-in: MainPortal, the portal (mini-program) a request came in through.
package kd.occ.ocepfp.common.entity;

public class MainPortal {

    private final String number;

    public MainPortal(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
