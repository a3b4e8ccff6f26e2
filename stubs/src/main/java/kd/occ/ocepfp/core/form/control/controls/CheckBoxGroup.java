// Mobile-page platform stand-in: CheckBoxGroup, a control of a mobile page (see Control).
package kd.occ.ocepfp.core.form.control.controls;

public class CheckBoxGroup extends Control {
}
