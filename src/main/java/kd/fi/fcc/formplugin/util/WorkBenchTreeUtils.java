/*
 * Builds the organization tree for a checkout plan and fills the workbench tree control with it.
 * refreshOrgTree clears the control, works out which organizations the form should show, and calls
 * getTreeNode. getTreeNode limits the view's organizations to those the user may view, adds their
 * superior organizations so every kept node can reach the root, then builds nodes recursively from
 * the parent-keyed map. Superiors come from the "!"-separated long numbers in bos_org_structure;
 * numbers not seen in that query are resolved through bos_org. The finished tree is serialized
 * into the page cache under "treenode".
 */
package kd.fi.fcc.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.AccountingSysUtil;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

public class WorkBenchTreeUtils {

    /**
     * Model field that holds the checkout plan DynamicObject.
     */
    private static final String CHECKOUTPLAN = "checkoutplan";

    private static Log logger = LogFactory.getLog(WorkBenchTreeUtils.class);

    /**
     * 刷新组织树
     *
     * @param view            当前表单视图
     * @param leafOrgIdList   子节点组织信息
     * @param focusNodeId     焦点定位组织 id
     */
    public static void refreshOrgTree(IFormView view, List<Long> leafOrgIdList, String focusNodeId) {
        // All nodes are deleted before the plan check, so a form with no plan is left with an
        // empty tree.
        TreeView orgTree = view.getControl("treeviewap");
        DynamicObject checkoutPlan = (DynamicObject) view.getModel().getValue(CHECKOUTPLAN);
        orgTree.deleteAllNodes();
        if (null == checkoutPlan){
            return;
        }
        // 待过滤的组织，查询正在进行的检查组织，此处为了获取正在检查组织
        Set<Long> filterOrgIds = null;
        String formName = view.getModel().getDataEntityType().getName();
        /*
         * 个人、组织
         */
        if ("fcc_workbench_person".equals(formName) || "fcc_workbench_org".equals(formName)) {
            filterOrgIds = new HashSet<>(10);
            QFilter orgFilter = new QFilter("plan.id", "=", checkoutPlan.getPkValue());
            orgFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
            DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load("fcc_checkout_flow_detail", "org",
                    orgFilter.toArray());
            for (DynamicObject checkoutFlowDetail : checkoutFlowDetails) {
                filterOrgIds.add(checkoutFlowDetail.getDynamicObject("org").getLong("id"));
            }
        }
        // The orgs an opener passes in filterOrgIds (the supervision pages) narrow the tree instead.
        if (WorkBenchFormUtils.getFilterOrgIds(view) != null) {
            filterOrgIds = WorkBenchFormUtils.getFilterOrgIds(view);
        }
        // Maps a leaf organization id to status text, which buildTreeNode appends to that leaf's
        // label.
        Map<String, String> leafOrgToStatus = WorkBenchFormUtils.getAllLeafOrgToStatus(checkoutPlan, leafOrgIdList,
                view.getModel().getDataEntityType().getName(), view);
        // 走组织视图的树形结构
        TreeNode orgTreeNode = getTreeNode(checkoutPlan.getLong("id"), leafOrgToStatus, filterOrgIds);
        if (orgTreeNode != null) {
            view.getPageCache().put("treenode", SerializationUtils.toJsonString(orgTreeNode));
            orgTree.addNode(orgTreeNode);
            if (StringUtils.isNotEmpty(focusNodeId)){
                // The focus id is looked up inside the newly built tree, so it must be the id of
                // an organization that is in it.
                orgTree.focusNode(orgTreeNode.getTreeNode(focusNodeId));
            }
        }
    }

    /**
     * Returns the node followed by all its descendants; a null node gives an empty list.
     */
    public static List<TreeNode> getAllChildrenAndSelf(TreeNode parentNode) {
        List<TreeNode> allChildren = new ArrayList<>(5);
        if (null == parentNode) {
            return allChildren;
        }
        allChildren = WorkBenchTreeUtils.getAllChildren(parentNode);
        allChildren.add(0, parentNode);
        return allChildren;
    }

    /**
     * Returns direct children first and then each child's descendants, so it is not a strict
     * depth-first order: root A with children B and C, where B has child D, gives [B, C, D]. The
     * parent must not be null.
     */
    public static List<TreeNode> getAllChildren(TreeNode parentNode) {
        List<TreeNode> children = parentNode.getChildren();
        if (children == null || children.size() == 0) {
            return new ArrayList<>();
        }
        List<TreeNode> result = new ArrayList<>(children);
        for (TreeNode child : children) {
            result.addAll(getAllChildren(child));
        }
        return result;
    }


    /**
     * Returns null when the chosen root organization is not among the view's organizations left
     * after filtering, for example when the filter leaves none.
     */
    public static TreeNode getTreeNode(Long planId, Map<String, String> leafOrgToStatus, Set<Long> filterOrgIds) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "fcc", "fcc_checkout_flow_detail", OrgPermissionEnum.VIEW.getValue());
        QFilter qFilter = null;
        Set<Long> orgIds = new HashSet<>();
        //排除没有查看权限的组织
        if (!permOrgs.hasAllOrgPerm()) {
            // 有权查看的组织集合
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            List<Long> intersection = new ArrayList<>(hasPermOrgs);
            // 有权查看并且在待查询组织集合中
            if (null != filterOrgIds) {
                intersection.retainAll(filterOrgIds);
            }
            long orgViewSchemaId = CheckOutViewUtil.getView(planId);
            Map<Long, List<Long>> allSuperiorOrgs = WorkBenchTreeUtils.getAllSuperiorOrgs(orgViewSchemaId, intersection);
            if (!allSuperiorOrgs.isEmpty()) {
                for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
                    Long key = entry.getKey();
                    List<Long> value = entry.getValue();
                    orgIds.add(key);
                    orgIds.addAll(value);
                }
            } else {
                // This is reached when the intersection is empty or no structure rows matched, so
                // the org filter can end up with an empty set.
                orgIds.addAll(intersection);
            }

            qFilter = new QFilter("org", "in", orgIds);
        // 有所有权限
        } else {
            // With full permission and no filterOrgIds, qFilter stays null and every organization
            // in the plan's view is loaded.
            if (null != filterOrgIds) {
                long orgViewSchemaId = CheckOutViewUtil.getView(planId);
                Map<Long, List<Long>> allSuperiorOrgs = WorkBenchTreeUtils.getAllSuperiorOrgs(orgViewSchemaId, new ArrayList<>(filterOrgIds));
                if (!allSuperiorOrgs.isEmpty()) {
                    for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
                        Long key = entry.getKey();
                        List<Long> value = entry.getValue();
                        orgIds.add(key);
                        orgIds.addAll(value);
                    }
                } else {
                    orgIds.addAll(filterOrgIds);
                }
                //仅根据待查组织过滤
                qFilter = new QFilter("org", "in", orgIds);
            }
        }
        logger.info("PermissionFilter:" + qFilter);
        Map<String, Map<String, String>> orgTreeMap = CheckOutViewUtil.getAllOrgByViewId(planId, qFilter, false);
        logger.info("orgTreeMap:" + orgTreeMap);
        Map<String, List<Map<String, String>>> flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(orgTreeMap);
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        //如果组织体系不包含根组织，则取第一个父级组织
        if (orgTreeMap.get(Long.toString(rootOrgId)) == null) {
            for (Map.Entry<String, Map<String, String>> me : orgTreeMap.entrySet()) {
                Map<String, String> values = me.getValue();
                if ("0".equals(values.get("parentid"))) {
                    rootOrgId = Long.parseLong(me.getKey());
                    break;
                }
            }
        }
        logger.info("rootOrgId:" + rootOrgId);
        TreeNode rootTreeNode = createTreeNode(orgTreeMap, Long.toString(rootOrgId));
        if (rootTreeNode != null && flatOrgTreeMap.size() > 0) {
            // Children are only built when the root exists and the flattened parent-to-children
            // map is not empty.
            createChildNodes(flatOrgTreeMap, rootTreeNode.getId(), rootTreeNode, leafOrgToStatus);
        }
        logger.info("rootTreeNode:" + rootTreeNode);
        return rootTreeNode;

    }

    /**
     * 获取多个下级组织包含的上级组织。
     *
     * <p>
     * 该方法中会根据orgId、longnumber一次性从数据库中获取组织找出上级组织，来减少查询上级组织数据库的访问量
     * </p>
     *
     * <p>
     * 这样做可以大量减少对数据库的请求次数，加快查询速度。不过返回的结果中有很多组织的上级组织并未直接在orgId中出现
     * </p>
     *
     * @param viewId 组织架构视图Id, 组织架构视图
     * @param orgIds 需要获取上级组织的组织Id列表
     *
     * @return Map&lt;组织Id, List&lt;上级组织Id&gt;&gt;
     */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(long viewId, List<Long> orgIds) {
        // Empty or null input returns an empty map without any query.
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashMap<>(0);
        }

        QFilter filter = new QFilter("view", "=", viewId);

        // The ids go into "in" conditions of at most 1000 each, joined with or, so only
        // organizations in orgIds are read.
        QFilter orgFilter = new QFilter("org", "in", orgIds.subList(0, Math.min(1000, orgIds.size())));
        for (int i = 1000; i < orgIds.size(); i += 1000) {
            orgFilter.or(new QFilter("org", "in", orgIds.subList(i, Math.min(i + 1000, orgIds.size()))));
        }
        filter = filter.and(orgFilter);

        return getAllSuperiorOrgs(filter, orgIds.size());
    }

    /**
     * Every row read, including top-level ones, gets an entry in parentIdMap, so the map is empty
     * only when no structure rows matched. Parent lists are filled after the scan, once every
     * needed number has an id.
     */
    private static Map<Long, List<Long>> getAllSuperiorOrgs(QFilter filter, int count) {
        Map<Long, List<Long>> parentIdMap = new HashMap<>(count);
        Set<String> parentNumbers = new HashSet<>(count);
        Map<Long, String> parentLongNumberMap = new HashMap<>(count);
        Map<String, Long> numberIdMap = new HashMap<>(count);

        QFilter[] filters = new QFilter[]{filter};

        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgServiceQueryImpl.getAllSuperiorOrgs", "bos_org_structure", "org,longnumber", filters, "")) {
            for (Row row : ds) {
                String longNumber = row.getString("longnumber");
                Long orgId = row.getLong("org");

                // A blank long number adds an empty parent list, and the organization is not added
                // to the number map.
                if (kd.bos.dataentity.utils.StringUtils.isBlank(longNumber)) {
                    // 顶级组织，没有父组织
                    parentIdMap.put(orgId, new ArrayList<>(0));
                } else if (!longNumber.contains("!")) {
                    // 长编码中没有分隔符，没有上级组织
                    parentIdMap.put(orgId, new ArrayList<>(0));
                    // A long number with no separator is the organization's own number, so it is
                    // recorded and no lookup is needed later.
                    numberIdMap.put(longNumber, orgId);
                } else {
                    // For "A!B!C", C is mapped to this organization, A and B are queued as parent
                    // numbers, and "A!B" is stored as the parent long number.
                    String[] numbers = longNumber.split("!");
                    int currentNumberIndex = numbers.length - 1;
                    String currentNumber = numbers[currentNumberIndex];
                    numberIdMap.put(currentNumber, orgId);


                    // 去掉当前组织自身的编码，只保留上级组织的编码
                    parentNumbers.addAll(Arrays.asList(numbers).subList(0, currentNumberIndex));
                    parentLongNumberMap.put(orgId, kd.bos.dataentity.utils.StringUtils.substringBeforeLast(longNumber, "!"));
                    parentIdMap.put(orgId, new ArrayList<>(numbers.length));
                }
            }
        } catch (Exception e) {
            logger.error("查询上级组织失败", e);
            // Query failures are logged and rethrown unchecked, so callers get no partial result.
            throw new RuntimeException(e.getMessage(), e);
        }

        // Numbers already resolved from the structure rows are removed, so only unknown parent
        // numbers are looked up in bos_org.
        parentNumbers.removeAll(numberIdMap.keySet());
        numberIdMap.putAll(getOrgNumberIdMap(parentNumbers));

        // Cache of parent long number to resolved ids, shared by organizations that have the same
        // ancestry.
        Map<String, List<Long>> longNumberIdMap = new HashMap<>(numberIdMap.size());
        for (Map.Entry<Long, String> parentEntry : parentLongNumberMap.entrySet()) {
            // Fills each organization's parent list in place inside parentIdMap.
            getParentIdByLongNumber(parentIdMap.get(parentEntry.getKey()), parentEntry.getValue(), numberIdMap, longNumberIdMap);
        }

        return parentIdMap;
    }

    private static void getParentIdByLongNumber(List<Long> orgIds, String parentLongNumber, Map<String, Long> numberIdMap, Map<String, List<Long>> longNumberIdMap) {
        // On a cache hit, the ids are copied from an earlier organization with the same parent
        // path.
        List<Long> parentIds = longNumberIdMap.get(parentLongNumber);
        if (parentIds != null) {
            orgIds.addAll(parentIds);
            return;
        }

        String[] numbers = parentLongNumber.split("!");
        // Guards against a string made only of separators, such as "!", whose split yields no
        // elements.
        if (numbers.length == 0) {
            return;
        }

        // Ids are added in path order from the top down. Numbers with no known id are skipped, so
        // the list can be shorter than the path: with A→1 and B→2, "A!B" gives [1, 2].
        for (String number : numbers) {
            Long orgId = numberIdMap.get(number);
            if (orgId != null) {
                orgIds.add(orgId);
            }
        }

        // 缓存该上级长编码对应的上级组织
        longNumberIdMap.put(parentLongNumber, orgIds);
    }

    /**
     *
     * @param numbers 组织编码集合
     *
     * @return Map&lt;组织编码, 组织Id&gt;
     */
    private static Map<String, Long> getOrgNumberIdMap(Collection<String> numbers) {
        // An empty set returns an empty map without a query.
        if (numbers.isEmpty()) {
            return new HashMap<>(0);
        }

        QFilter numberFilter = new QFilter("number", "in", numbers);
        QFilter[] filters = new QFilter[] { numberFilter };

        Map<String, Long> numberIdMap = new HashMap<>(numbers.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet(WorkBenchTreeUtils.class.getName(), "bos_org", "id,number", filters, null)) {
            for (Row row : ds) {
                // If several organizations share a number, the last row read wins.
                numberIdMap.put(row.getString("number"), row.getLong("id"));
            }
        }

        return numberIdMap;
    }

    /**
     * 现创建树节点
     *
     * @param orgTreeMap Map&lt;组织id,&lt;字段名, 字段值&gt;&gt;
     * @param orgId      组织id
     *
     * @return orgId对应的树节点
     */
    private static TreeNode createTreeNode(Map<String, Map<String, String>> orgTreeMap, String orgId) {
        // Returns null for a null or empty map, or when the id is not a key of the map.
        if (orgTreeMap == null || orgTreeMap.size() == 0 || !orgTreeMap.containsKey(orgId)) {
            return null;
        }
        String rootName = orgTreeMap.get(orgId).get("name");
        TreeNode root = new TreeNode();
        // An empty parentid marks the root; the level starts at "1" and the full name is just the
        // root's name.
        root.setParentid("");
        root.setId(orgId);
        root.setText(rootName);
        root.setIsOpened(true);
        root.setLongNumber(orgTreeMap.get(orgId).get("longnumber"));
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("isleaf", "0");// 0表示非子节点
        dataMap.put("level", "1");// 树的层级
        dataMap.put("fullname", rootName);// 带上层级名称的全名，便于搜索定位节点
        root.setData(dataMap);
        return root;
    }

    /**
     * 递归创建树节点，设置树的层级
     *
     * @param orgTreeMap         Map&lt;组织id,&lt;字段名, 字段值&gt;&gt;
     * @param rootId             组织id
     * @param root               树节点
     */
    private static TreeNode createChildNodes(Map<String, List<Map<String, String>>> orgTreeMap, String rootId,
                                             TreeNode root, Map<String, String> leafOrgToStatus) {
        // Returns null when any input is missing or the map is empty; otherwise it fills root in
        // place and returns it.
        if (orgTreeMap == null || rootId == null || orgTreeMap.size() == 0 || root == null) {
            return null;
        }

        buildTreeNode(orgTreeMap, rootId, root, leafOrgToStatus);
        return root;
    }

    /**
     * 递归构建树节点
     *
     * @param orgTreeMap         父子关系数据
     * @param rootId             当前父节点id
     * @param treeNode           当前父节点树节点
     */
    private static void buildTreeNode(Map<String, List<Map<String, String>>> orgTreeMap, String rootId, TreeNode treeNode,Map<String, String> leafOrgToStatus) {
        // orgTreeMap is keyed by parent id, so the children of the current node are found under
        // its own id.
        List<Map<String, String>> childList = orgTreeMap.get(rootId);
        Map<String, String> dataMap = (Map<String, String>) treeNode.getData();
        // A node with no child entries becomes a leaf, and its status text is appended as "Name _
        // status". A node whose children are all skipped below stays marked as non-leaf.
        if (childList == null || childList.size() == 0) {
            // 设置叶子节点
            dataMap.put("isleaf", "1");
            treeNode.setLeaf(true);
            String appendText = leafOrgToStatus.get(treeNode.getId());
            if (StringUtils.isNotEmpty(appendText)){
                // 子节点状态进行文字标识
                treeNode.setText(treeNode.getText() + " _ " + appendText);
            }
            return;
        }

        String parentName = dataMap.get("fullname");
        for (Map<String, String> org : childList) {
            TreeNode childrenTree = new TreeNode();
            String orgid = org.get("id");
            // Entries with id "0" or no name are skipped; an id that is not numeric makes
            // Long.valueOf throw.
            if (Long.valueOf(0L).equals(Long.valueOf(orgid)) || StringUtils.isEmpty(org.get("name"))) {
                continue;
            }
            childrenTree.setParentid(org.get("parentid"));
            childrenTree.setId(orgid);
            childrenTree.setText(org.get("name"));
            childrenTree.setIsOpened(false);
            childrenTree.setLongNumber(org.get("longnumber"));
            HashMap<String, String> childDataMap = new HashMap<>(3);
            childDataMap.put("isleaf", "0");
            // The level is the number of segments in the long number, so "A!B!C" gives 3, while
            // the root is always given "1".
            childDataMap.put("level", String.valueOf(childrenTree.getLongNumber().split("!").length));
            // The full name chains ancestor names, for example "Root_Sub_Leaf", so a node can be
            // found by searching for any ancestor's name.
            childDataMap.put("fullname", parentName + "_" + org.get("name"));
            childrenTree.setData(childDataMap);
            // 当前节点的子节点加入到父节点
            treeNode.addChild(childrenTree);
            // 递归找当前节点的子节点
            buildTreeNode(orgTreeMap, orgid, childrenTree,leafOrgToStatus);
        }
        // 子节点排序
        AccountingSysUtil.sortTreeNode(treeNode.getChildren());
    }
}
