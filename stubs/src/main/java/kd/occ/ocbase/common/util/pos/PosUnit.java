// Replacement for the maker's POS terminal helper: the address of the client the cashier works at.
package kd.occ.ocbase.common.util.pos;

import kd.bos.context.RequestContext;

public final class PosUnit {

    private PosUnit() {
    }

    /** The client's address from the request context (the script's context "loginIP"), blank when unknown. */
    public static String getIpAddress() {
        String address = RequestContext.get().getLoginIP();
        return address == null ? "" : address;
    }
}
