// Replacement for the maker's ticket status enum (ocdbd_ticketinfo.ticketstatus): not made, waiting for activation, sent (unused), checked (used), expired.
package kd.occ.ocbase.common.enums;

public enum TicketStatusEnum {
    NO_MAKE("A"), WAIT_ACTIVATE("B"), SEND("P"), CHECKED("C"), OVERRIDE("D");

    private final String name;

    TicketStatusEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
