// Mobile-page platform stand-in: MessageBoxType, how a page shows a message (toast, confirm, yes/no box).
package kd.occ.ocepfp.common.entity;

public enum MessageBoxType {
    Toast, Confirm, YesNO
}
