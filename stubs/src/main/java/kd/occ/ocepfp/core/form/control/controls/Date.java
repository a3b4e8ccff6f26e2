// Mobile-page platform stand-in: Date, a control of a mobile page (see Control).
package kd.occ.ocepfp.core.form.control.controls;

public class Date extends Control {
}
