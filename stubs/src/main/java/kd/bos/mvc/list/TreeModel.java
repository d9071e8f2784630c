// Stand-in for the form platform: the tree model of a tree list (root node, live list of tree filters).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeModel implements ITreeModel {
    private TreeNode root;
    private final List<QFilter> treeFilter = new ArrayList<>();

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }
}
