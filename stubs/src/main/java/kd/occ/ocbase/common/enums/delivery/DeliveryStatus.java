// Replacement for the maker's delivery status ids: the ococic_deliverstatus records of a sale or return delivery's steps.
package kd.occ.ocbase.common.enums.delivery;

public final class DeliveryStatus {

    public static final Long SALE_WAIT_DELIVERY = 1026065142993238016L;
    public static final Long SALE_TRUCK_LOADING = 1026065142993238017L;
    public static final Long SALE_OUTBOUND = 1026065142993238018L;
    public static final Long SALE_SIGNED = 1026065142993238019L;
    public static final Long RETURN_WAIT_PICK = 1026080127278495744L;
    public static final Long RETURN_HAVE_PICK = 1026080127278495745L;
    public static final Long RETURN_INBOUND = 1026080127278495746L;
    public static final Long CANCEL_DELIVERY = 1078251594119816192L;

    private DeliveryStatus() {
    }
}
