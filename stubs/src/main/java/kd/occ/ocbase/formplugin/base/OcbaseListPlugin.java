// Replacement for the maker's base list plug-in: lookup mode and the owners (customers) the current user may see.
package kd.occ.ocbase.formplugin.base;

import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.occ.ocbase.common.util.UserUtil;

public class OcbaseListPlugin extends AbstractListPlugin {

    protected boolean isLookup() {
        return ((ListShowParameter) getView().getFormShowParameter()).isLookUp();
    }

    /** The owners the current user is a channel user of. */
    protected List<Object> getAuthoriedOwnerIDs() {
        return UserUtil.getChannelIDs();
    }
}
