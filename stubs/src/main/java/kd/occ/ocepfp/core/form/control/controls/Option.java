// Mobile-page platform stand-in: Option, a choice of a mobile page's control (see ControlItem).
package kd.occ.ocepfp.core.form.control.controls;

public class Option extends ControlItem {
}
