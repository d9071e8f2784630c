// Stand-in for the form platform: the model of a list's tree (root node and the filters a node click applies).
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    List<QFilter> getTreeFilter();
}
