// Stand-in for the form platform: what a form data model tells its view/host (implemented by the host to reach the plugins).
package kd.bos.standin;

import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface ModelListener {
    void propertyChanged(PropertyChangedArgs e);

    void beforeDeleteRow(BeforeDeleteRowEventArgs e);

    void afterDeleteRow(AfterDeleteRowEventArgs e);
}
