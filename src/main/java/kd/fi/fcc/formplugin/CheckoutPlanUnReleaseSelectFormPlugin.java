/*
 * Lists the released checkout flows of one plan so the user can pick flows to un-release, and
 * returns the picked flow ids to the calling form. The plan id arrives as a custom show parameter,
 * and the list is narrowed to organizations the current user holds permission for. Two queries
 * fill the list. The first counts each flow's in-progress tasks into a map, and the second reads
 * the flow rows and uses that map to split the task total into started and not-started counts. The
 * OK click then turns the selected grid rows back into flow ids.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

/**
 * 结账方案取消释放流程选单插件
 */
public class CheckoutPlanUnReleaseSelectFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the grid entry that afterCreateNewData fills and click reads the selection from.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the OK button never reaches click, so nothing would be
        // returned to the parent.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The caller must pass the plan id as a Long under "plan"; the cast fails on any other
        // type.
        Long planId = (Long) showParameter.getCustomParam("plan");

        QFilter qFilter = new QFilter("plan", QCP.equals, planId);
        qFilter.and("flowstatus", QCP.equals, CheckoutFlowStatusEnum.release.getType());

        // The permission filter is skipped entirely when no permission item id is returned, so
        // every released flow of the plan is listed.
        String permItemId = CheckOutViewUtil.getPermItemId("QXX0690");
        if (StringUtils.isNotEmpty(permItemId)) {
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    "10", "fcc", "fcc_checkout_plan", permItemId);
            // Users with all-organization permission get no org condition; others are limited to
            // the organizations returned.
            if (!result.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = result.getHasPermOrgs();
                if (hasPermOrgs.size() > 0) {
                    qFilter.and("org", QCP.in, hasPermOrgs);
                } else {
                    // 无有权组织时不查出任何数据
                    qFilter.and("org", QCP.equals, 0L);
                }
            }
        }

        Map<Long, Integer> doingNumMap = new HashMap<>(16);
        // The copy keeps the extra task-status condition out of qFilter. Without it, the second
        // query would drop flows that have no in-progress task.
        QFilter mapFilter = qFilter.copy();
        mapFilter.and("taskentry.taskstatus", QCP.equals, TaskStatusEnum.DOING.getType());
        // Because task-entry fields are selected, this query yields one row per in-progress task
        // entry rather than one per flow, which is what lets the loop count entries per flow.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail",
                "id,org,flowstatus,releaseuser,releasetime,tasknum,successnum,failednum,warnnum,taskentry.tasknumber,taskentry.taskstatus",
                mapFilter.toArray(), "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long flowId = row.getLong("id");
                Long taskId = row.getLong("taskentry.tasknumber");
                // Each row triggers a cached single load of its task, so the cost grows with the
                // number of in-progress entries.
                DynamicObject checkoutTask = BusinessDataServiceHelper.loadSingleFromCache(taskId, "fcc_checkout_task");
                // Task-set entries are skipped, so only real tasks count toward a flow's
                // in-progress number.
                if (TaskTypeEnum.TASK_SET.getType().equals(checkoutTask.getString("tasktype"))) {
                    continue;
                }
                // Counts entries per flow. For example, three in-progress non-set entries under
                // flow 100 leave map {100=3}.
                if (doingNumMap.containsKey(flowId)) {
                    doingNumMap.put(flowId, doingNumMap.get(flowId) + 1);
                } else {
                    doingNumMap.put(flowId, 1);
                }
            }
        }

        try (DataSet flows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail",
                "id,org,flowstatus,releaseuser,releasetime,tasknum,successnum,failednum,warnnum",
                qFilter.toArray(), "id")) {
            while (flows.hasNext()) {
                Row flow = flows.next();
                Long orgId = flow.getLong("org");
                Long flowId = flow.getLong("id");
                String flowStatus = flow.getString("flowstatus");
                Long releaseUser = flow.getLong("releaseuser");
                Date releaseTime = flow.getDate("releasetime");
                int taskNum = flow.getInteger("tasknum");
                int successNum = flow.getInteger("successnum");
                int failedNum = flow.getInteger("failednum");
                int warnNum = flow.getInteger("warnnum");
                // Flows with no in-progress entries are absent from the map and fall back to zero.
                Integer doingNum = 0;
                if (doingNumMap.containsKey(flowId)) {
                    doingNum = doingNumMap.get(flowId);
                }
                // Started = success + failed + warning + in-progress. For example, tasknum 10 with
                // 3 succeeded, 1 failed, 0 warned and 2 in progress gives started 6, so notstartcount
                // is 4.
                int startedCount = successNum + failedNum + warnNum + doingNum;
                int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                this.getModel().setValue("org", orgId, row);
                this.getModel().setValue("flowstatus", flowStatus, row);
                this.getModel().setValue("releaseuser", releaseUser, row);
                this.getModel().setValue("releasetime", releaseTime, row);
                this.getModel().setValue("tasknum", taskNum, row);
                this.getModel().setValue("startedcount", startedCount, row);
                this.getModel().setValue("notstartcount", taskNum - startedCount, row);
                // The hidden flow id is kept per row so click can map a selected row back to its
                // flow.
                this.getModel().setValue("flowid", flowId, row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // With nothing selected, a tip is shown and the form stays open without returning
            // data.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "CheckoutFlowPreTaskSelectFormPlugin_0",
                        "fi-fcc-formplugin", new Object[0]));
                return;
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            List<Long> selectedIds = new ArrayList<>(selectRows.length);
            // Selected row indexes address the entry collection directly, so each index yields the
            // flow id stored on that row.
            for (int selectRow : selectRows) {
                DynamicObject flow = entryEntity.get(selectRow);
                long flowId = flow.getLong("flowid");
                selectedIds.add(flowId);
            }
            // The parent receives a List of flow ids in selection order, and the form closes after
            // returning it.
            this.getView().returnDataToParent(selectedIds);
            this.getView().close();
        }
    }

}
