// Mobile-page platform stand-in: SwitchTabBarItem, a choice of a mobile page's control (see ControlItem).
package kd.occ.ocepfp.core.form.control.controls;

public class SwitchTabBarItem extends ControlItem {
}
