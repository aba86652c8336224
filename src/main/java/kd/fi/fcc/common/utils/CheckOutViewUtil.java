/*
 * Org views and org trees of checkout plans. A plan's reference model is its rows in
 * fcc_org_structure (plan, view, org, parent org, long number, leaf flag); a plan without one falls
 * back to the default accounting view (tree type "10") and its rows in bos_org_structure, as
 * CheckoutFlowDetailListPlugin does. Also finds permission items by number and the users who
 * carry out a plan's tasks.
 */
package kd.fi.fcc.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结账组织视图工具
 */
public class CheckOutViewUtil {

    private static final String FCC_ORG_STRUCTURE = "fcc_org_structure";
    private static final String BOS_ORG_STRUCTURE = "bos_org_structure";
    private static final String ALGO_KEY = CheckOutViewUtil.class.getName();

    /**
     * The org view of a plan: the view of its reference model, else the default view (0 when
     * there is none).
     */
    public static long getView(long planId) {
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, FCC_ORG_STRUCTURE, "view",
            new QFilter[] {new QFilter("plan", "=", planId)}, null)) {
            for (Row row : ds) {
                Long view = row.getLong("view");
                if (view != null && view != 0L) {
                    return view;
                }
            }
        }
        Long defaultView = getDefaultView();
        return defaultView == null ? 0L : defaultView;
    }

    /**
     * The default view of tree type "10" (accounting), or null when none is marked default.
     */
    public static Long getDefaultView() {
        QFilter filter = new QFilter("treetype", "=", "10");
        filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "bos_org_viewschema", "id",
            new QFilter[] {filter}, "id")) {
            return ds.hasNext() ? ds.next().getLong("id") : null;
        }
    }

    /**
     * The orgs of a plan's tree: org id to its "id", "number", "name", "longnumber" and "parentid"
     * (the parent org's id, "0" for a top org), in long number order.
     *
     * @param planId   结账计划
     * @param qFilter  narrows the rows (on "org"), or null for all
     * @param onlyLeaf only the leaf orgs
     */
    public static Map<String, Map<String, String>> getAllOrgByViewId(long planId, QFilter qFilter, boolean onlyLeaf) {
        QFilter planFilter = new QFilter("plan", "=", planId);
        boolean hasModel;
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, FCC_ORG_STRUCTURE, "id",
            new QFilter[] {planFilter}, null)) {
            hasModel = ds.hasNext();
        }
        QFilter filter = hasModel ? planFilter : new QFilter("view", "=", getView(planId));
        if (qFilter != null) {
            filter.and(qFilter);
        }
        if (onlyLeaf) {
            filter.and(new QFilter("isleaf", "=", Boolean.TRUE));
        }
        Map<String, Map<String, String>> orgs = new LinkedHashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, hasModel ? FCC_ORG_STRUCTURE : BOS_ORG_STRUCTURE,
            "org,org.number,org.name,parent,longnumber", new QFilter[] {filter}, "longnumber")) {
            for (Row row : ds) {
                String orgId = String.valueOf(row.getLong("org"));
                Long parentId = row.getLong("parent");
                Map<String, String> org = new HashMap<>(8);
                org.put("id", orgId);
                org.put("number", row.getString("org.number"));
                org.put("name", row.getString("org.name"));
                org.put("longnumber", row.getString("longnumber"));
                org.put("parentid", parentId == null ? "0" : String.valueOf(parentId));
                orgs.put(orgId, org);
            }
        }
        return orgs;
    }

    /**
     * The id (as text) of the permission item with this number, or null when there is none.
     */
    public static String getPermItemId(String number) {
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "perm_permitem", "id",
            new QFilter[] {new QFilter("number", "=", number)}, null)) {
            return ds.hasNext() ? String.valueOf(ds.next().getLong("id")) : null;
        }
    }

    /**
     * The users who carry out the plan's tasks: every task entry's executor and plan executors, in
     * all of the plan's flows.
     */
    public static Set<Long> getPlanExecutorsByPlan(DynamicObject plan) {
        Set<Long> userIds = new HashSet<>(16);
        DynamicObject[] flows = BusinessDataServiceHelper.load("fcc_checkout_flow_detail",
            "taskentry.executor,taskentry.planexecutiontor", new QFilter[] {new QFilter("plan", "=", plan.getLong("id"))});
        for (DynamicObject flow : flows) {
            for (DynamicObject task : flow.getDynamicObjectCollection("taskentry")) {
                userIds.addAll(getTaskUsers(task));
            }
        }
        return userIds;
    }

    /**
     * The users who carry out a task entry: its executor and its plan executors.
     */
    public static Set<Long> getTaskUsers(DynamicObject task) {
        Set<Long> userIds = new HashSet<>(4);
        DynamicObject executor = task.getDynamicObject("executor");
        if (executor != null) {
            userIds.add(executor.getLong("id"));
        }
        for (DynamicObject planExecutionTor : task.getDynamicObjectCollection("planexecutiontor")) {
            DynamicObject user = planExecutionTor.getDynamicObject("fbasedataid");
            if (user != null) {
                userIds.add(user.getLong("id"));
            }
        }
        return userIds;
    }
}
