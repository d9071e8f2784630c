// Stand-in for the form platform: a tree node was clicked (source: the tree view).
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private final Object nodeId;

    /** parentNodeId: not kept (nothing reads it). */
    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
