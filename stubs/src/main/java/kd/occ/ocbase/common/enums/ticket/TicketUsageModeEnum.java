// Replacement for the maker's ticket usage modes: the stored code of a ticket type's usagemode ("0" cash, "2" item convert).
package kd.occ.ocbase.common.enums.ticket;

public enum TicketUsageModeEnum {
    CASH("0"), ITEM_CONVERT("2");

    private final String name;

    TicketUsageModeEnum(String name) {
        this.name = name;
    }

    /** The stored code. */
    public String getName() {
        return name;
    }
}
