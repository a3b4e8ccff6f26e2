// Mobile-page platform stand-in: Select, a control of a mobile page (see Control).
package kd.occ.ocepfp.core.form.control.controls;

public class Select extends Control {
}
