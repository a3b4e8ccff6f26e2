// Mobile-page platform stand-in: SwitchTabBar, a control of a mobile page (see Control).
package kd.occ.ocepfp.core.form.control.controls;

public class SwitchTabBar extends Control {
}
