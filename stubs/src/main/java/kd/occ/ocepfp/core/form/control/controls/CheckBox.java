// Mobile-page platform stand-in: CheckBox, a choice of a mobile page's control (see ControlItem).
package kd.occ.ocepfp.core.form.control.controls;

public class CheckBox extends ControlItem {
}
