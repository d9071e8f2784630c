/*
 * Base for the mall's tree-list plugins that show a goods category tree beside a bill list. It
 * hands list row clicks to subclasses that implement ListRowClickListener. It stores the last
 * clicked tree node in the page cache under "nodeId". It also builds the category tree from the
 * enabled classes of one goods-class standard.
 */
package kd.scm.ent.common.plugin;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 企业商城树形列表插件基类: 商品分类树.
 */
public abstract class AbstractEntBuildTreeListPlugIn extends AbstractTreeListPlugin {
    /**
     * Id of the made-up root node, which has an empty parent id; classes whose parent is not in
     * the tree attach to it.
     */
    private static final String ROOT_ID = "0";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A list plugin that handles row clicks gets them from the list.
        if (this instanceof ListRowClickListener) {
            ((BillList) getControl("billlistap")).addListRowClickListener((ListRowClickListener) this);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        // The clicked category becomes the category of a new goods bill (see beforeShowBill).
        getPageCache().put("nodeId", String.valueOf(e.getNodeId()));
    }

    /**
     * The goods category tree of a goods-class standard: the root "全部" with the standard's enabled classes
     * (mdr_goodsclass) under their parents; a class whose parent is not in the tree hangs under the root.
     */
    protected TreeNode getCloudData(String standardId) {
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "AbstractEntBuildTreeListPlugIn_0", "scm-ent-common"));
        // standardId must be a decimal number string; Long.parseLong throws NumberFormatException
        // for null or non-numeric text.
        QFilter filter = new QFilter("standard", "=", Long.parseLong(standardId)).and(new QFilter("enable", "=", "1"));
        // Nodes are keyed by class id as a string, and LinkedHashMap keeps the "number asc" order,
        // so each parent's children are added in ascending number.
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject goodsClass : QueryServiceHelper.query("mdr_goodsclass", "id,parent,name", filter.toArray(), "number asc")) {
            nodes.put(goodsClass.getString("id"), new TreeNode(goodsClass.getString("parent"), goodsClass.getString("id"), goodsClass.getString("name")));
        }
        // Linking runs only after every node exists, so a child returned before its parent still
        // finds it.
        for (TreeNode node : nodes.values()) {
            // The parent is looked up only among the enabled classes of this standard. A class
            // whose parent is disabled or top-level therefore hangs directly under 全部.
            TreeNode parent = nodes.get(node.getParentId());
            (parent != null ? parent : root).addChild(node);
        }
        return root;
    }
}
