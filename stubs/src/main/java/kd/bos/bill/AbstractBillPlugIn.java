// Stand-in for the host platform's base of bill plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {

    public void afterCopyData(java.util.EventObject e) {
    }
}
