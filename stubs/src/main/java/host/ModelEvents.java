// Host runner: what the data model tells the view, which hands it on to the plug-ins.
package host;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface ModelEvents {

    void propertyChanged(PropertyChangedArgs args);

    void afterAddRow(AfterAddRowEventArgs args);

    void afterDeleteRow(AfterDeleteRowEventArgs args);
}
