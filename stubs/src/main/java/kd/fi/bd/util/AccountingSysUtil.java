/* Stand-in for the host platform: org tree helpers of the finance base data. */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class AccountingSysUtil {

    /**
     * Regroups orgs (org id -> its values: parentid, name, longnumber ...) by parent: parent id -> the
     * orgs under it, each with its "id".
     */
    public static Map<String, List<Map<String, String>>> getOrgTreeMap(Map<String, Map<String, String>> orgTreeMap) {
        Map<String, List<Map<String, String>>> byParent = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : orgTreeMap.entrySet()) {
            Map<String, String> org = new HashMap<>(entry.getValue());
            org.putIfAbsent("id", entry.getKey());
            byParent.computeIfAbsent(org.get("parentid"), k -> new ArrayList<>()).add(org);
        }
        return byParent;
    }

    /** Sorts sibling nodes by long number. */
    public static void sortTreeNode(List<TreeNode> nodes) {
        if (nodes != null) {
            nodes.sort(Comparator.comparing(n -> n.getLongNumber() == null ? "" : n.getLongNumber()));
        }
    }
}
