// Replacement for the maker's base form plug-in: the host's form plug-in with nothing of its own that the callers use.
package kd.occ.ocbase.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class OcbaseFormPlugin extends AbstractFormPlugin {
}
