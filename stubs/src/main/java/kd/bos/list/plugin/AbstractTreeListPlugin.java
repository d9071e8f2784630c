// Stand-in for the form platform: base of list plugins with a tree on the left (tree model and tree hooks).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.TreeModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    private final ITreeModel treeModel = new TreeModel();

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }
}
