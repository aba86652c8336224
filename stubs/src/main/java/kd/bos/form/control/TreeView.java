/* Stand-in for the host platform: a tree of nodes; choosing a node fires its node click. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public void deleteAllNodes() {
        getState().put("nodes", new ArrayList<TreeNode>());
        getState().remove("focus");
    }

    @SuppressWarnings("unchecked")
    public void addNode(TreeNode node) {
        ((List<TreeNode>) getState().computeIfAbsent("nodes", k -> new ArrayList<TreeNode>())).add(node);
    }

    public void focusNode(TreeNode node) {
        getState().put("focus", node == null ? null : node.getId());
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }
}
