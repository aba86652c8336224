/*
 * Gathers the released checkout flow details that belong to a checkout plan, and reads task
 * statuses for a list of entry ids. getAllCheckFlows first looks for a map passed in the form's
 * custom parameters. If none is there, it builds the plan's organization tree through
 * WorkBenchTreeUtils.getTreeNode, flattens that tree to organization ids, and loads the matching
 * flow details. getTaskStatus skips the ORM and reads the entry table with plain SQL on the "fi"
 * route.
 */
package kd.fi.fcc.formplugin.util;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * 首页卡片信息栏工具类
 *
 */
public class HomePageCardUtil {

    /**
     * 此处按照：customParam("checkFlows")   ->  构建组织树,获取组织 -> 根据查询组织单据 逻辑
     *
     * @param checkoutPlan 检查方案
     * @param view         IFormView
     *
     * @return checkFlows
     */
    public static Map<Object, DynamicObject> getAllCheckFlows(DynamicObject checkoutPlan, IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        if (formShowParameter != null) {
            Object checkFlows = formShowParameter.getCustomParam("checkFlows");
            if (checkFlows instanceof Map) {
                // A map passed in by the caller is returned as is, so no query runs and the date
                // condition below is never applied.
                return (Map<Object, DynamicObject>) checkFlows;
            }
        }
        // An empty status map and a null filter set give a tree of every organization the user may
        // view in the plan's view, whether or not it has a released flow.
        TreeNode orgTreeNode = WorkBenchTreeUtils.getTreeNode(checkoutPlan.getLong("id"), new HashMap<>(), null);
        List<TreeNode> allChildrenNode = WorkBenchTreeUtils.getAllChildrenAndSelf(orgTreeNode);
        Set<Long> allNodeIds = new HashSet<>(allChildrenNode.size());
        for (TreeNode node : allChildrenNode) {
            // Tree node ids are strings, so an id that is not numeric makes Long.valueOf throw.
            allNodeIds.add(Long.valueOf(node.getId()));
        }
        // 日常检查方式为单据日期
        String checkMethod = (String) view.getModel().getValue("checkmethod");
        // This stays null unless the check method is day_check; in that case flows are limited to
        // those whose flowdate equals the model's date value.
        QFilter flowDateFilter = null;
        if ("day_check".equals(checkMethod)) {
            Date dayDate = (Date) view.getModel().getValue("date");
            flowDateFilter = new QFilter("flowdate", "=", dayDate);
        }
        return BusinessDataServiceHelper.loadFromCache("fcc_checkout_flow_detail",
                String.join(",", WorkBenchFormUtils.getFields()), new QFilter[]{
                        new QFilter("org", "in", allNodeIds),
                        new QFilter("plan", "=", checkoutPlan.getLong("id")),
                        new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType()),
                        flowDateFilter
                });
    }

    public static Map<Long, String> getTaskStatus(List<Long> pretasksId) {

        // Null or empty input returns this empty map, and no query is made.
        Map<Long, String> taskStatus = new HashMap<>(5);
        if (null == pretasksId || pretasksId.isEmpty()) {
            return taskStatus;
        }
        // This builds the IN list; for ids [5, 7] it gives "(5,7," and then "(5,7)" once the
        // trailing comma is removed, which is always a comma because the list is not empty here.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("(");
        for (Long id : pretasksId) {
            stringBuilder.append(id).append(",");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append(")");
        String sqlInStr = stringBuilder.toString();

        String sql = "SELECT fentryid,ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid IN "
                + sqlInStr;
        try (DataSet status = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus",DBRoute.of("fi"),
                sql);) {
            for (Row data : status) {
                // Rows with a null status are skipped, so a missing key means no status was
                // recorded.
                if (null != data.get(1)) {
                    taskStatus.put((Long) data.get(0), (String) data.get(1));
                }
            }
        }
        return taskStatus;
    }
}
