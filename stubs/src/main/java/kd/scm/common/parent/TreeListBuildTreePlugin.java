// Replacement for the maker's library: the tree-list plugin base of the goods-pool list (the platform's hooks as they are).
package kd.scm.common.parent;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public class TreeListBuildTreePlugin extends AbstractTreeListPlugin {
}
