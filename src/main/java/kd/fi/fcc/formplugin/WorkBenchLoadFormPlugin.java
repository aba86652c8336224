/*
 * Loads the checkout workbench; it is the first plug-in of both workbench forms, fcc_workbench_org
 * and fcc_workbench_person. afterCreateNewData sets the default date and month, takes the opener's
 * checkmethod and month, and loads. Loading finds the plan of the period, builds the org tree of the
 * plan's released flows with each leaf's status (WorkBenchFormUtils.refreshBizData; only the
 * opener's filterOrgIds and their superiors when given), and fills the tree grid with the task
 * entries of the chosen org. Task sets are the parent rows of their tasks. The person workbench
 * keeps only the current user's tasks (as executor or plan executor), and filterStatusKey keeps
 * only the tasks of that status; a task set stays when it holds a kept task. Loading also writes
 * the page cache entries that ProgramTaskDispatchFormPlugin reads: "taskSetRow" (entry id to grid
 * row), "parentToChild" (task set entry id to its children's entry ids) and "taskToPretasks" (entry
 * id to its pre-tasks' entry ids). Changing the check method, date or month, or clicking a tree
 * node, loads again.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.formplugin.util.HomePageCardUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

/**
 * Checkout workbench: loads the plan, the org tree and the task grid.
 */
public class WorkBenchLoadFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String CHECKOUTPLAN = "checkoutplan";
    private static final String CHECK_METHOD = "checkmethod";
    private static final String DAY_CHECK = "day_check";
    private static final String MONTH_CHECK = "month_check";
    private static final String DATE = "date";
    private static final String MONTH = "month";
    private static final String TREEVIEW = "treeviewap";
    private static final String ENTRYENTITY = "treeentryentity";
    private static final String TASKENTRY = "taskentry";
    private static final String TASKSTATUS = "taskstatus";
    private static final String TASKTYPE = "tasknumber.tasktype";
    private static final String PERSON_WORKBENCH = "fcc_workbench_person";
    private static final String FCC_CHECKOUT_PRETASKS = "fcc_checkout_pretasks";

    /** Page cache key of the chosen org's id, kept across loads. */
    private static final String FOCUS_ORG = "focusorg";

    /** Task entry fields copied by name into a grid row; type comes before bizbooktype, whose kind it names. */
    private static final String[] COPY_FIELDS = {"tasknumber", TASKSTATUS, "eorg", "ebizorg", "type", "bizbooktype",
        "starttime", "endtime", "truestarttime", "trueendtime", "executor"};

    /** filterStatusKey values (TaskStatusFormPlugin's count labels with "data" for "count") to statuses. */
    private static final Map<String, String> STATUS_KEYS = Map.of(
        "label_notstart_data", TaskStatusEnum.NOT_START.getType(),
        "label_doing_data", TaskStatusEnum.DOING.getType(),
        "label_done_data", TaskStatusEnum.DONE.getType(),
        "label_failed_data", TaskStatusEnum.FAILED.getType(),
        "label_warn_data", TaskStatusEnum.WARN.getType());

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView orgTree = this.getControl(TREEVIEW);
        orgTree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // defaults first, then the opener's values; loading once afterwards, not on each change
        model.beginInit();
        WorkBenchFormUtils.setDateRange(this.getView(), MONTH, DATE);
        if (params.get(CHECK_METHOD) != null) {
            model.setValue(CHECK_METHOD, params.get(CHECK_METHOD));
        } else if (model.getValue(CHECK_METHOD) == null) {
            model.setValue(CHECK_METHOD, MONTH_CHECK);
        }
        if (params.get(MONTH) instanceof Date) {
            model.setValue(MONTH, params.get(MONTH));
        }
        model.endInit();
        load(null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (CHECK_METHOD.equals(name) || DATE.equals(name) || MONTH.equals(name)) {
            // a cleared date or month is put back (which loads again), as on the home page
            if (e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().setValue(name, e.getChangeSet()[0].getOldValue());
            } else {
                load(null);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        load(String.valueOf(e.getNodeId()));
    }

    /**
     * Loads the plan, the tree and the grid of the period.
     *
     * @param clickedOrgId the org chosen in the tree, or null to keep the earlier one when it still
     *            has flows (else the first org with rows to show)
     */
    private void load(String clickedOrgId) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        boolean dayCheck = DAY_CHECK.equals(model.getValue(CHECK_METHOD));
        view.setVisible(dayCheck, new String[] {DATE});
        view.setVisible(!dayCheck, new String[] {MONTH});
        DynamicObject plan = WorkBenchFormUtils.getCheckPlan(view);
        model.setValue(CHECKOUTPLAN, plan == null ? null : plan.getPkValue());

        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        Set<Long> filterOrgIds = WorkBenchFormUtils.getFilterOrgIds(view);
        // an absent key reads as "null", which names no status
        String status = STATUS_KEYS.get(String.valueOf(params.get("filterStatusKey")));
        boolean person = PERSON_WORKBENCH.equals(model.getDataEntityType().getName());
        long userId = UserServiceHelper.getCurrentUserId();

        // the plan's released flows of the period that the user may view, by org in number order,
        // and the entry ids each flow shows
        Map<Long, List<DynamicObject>> orgToFlows = new LinkedHashMap<>();
        Map<Long, Set<Long>> flowToShown = new HashMap<>();
        if (plan != null) {
            List<DynamicObject> flows = new ArrayList<>(HomePageCardUtil.getAllCheckFlows(plan, view).values());
            flows.sort(Comparator.comparing(flow -> flow.getString("org.number")));
            for (DynamicObject flow : flows) {
                Long orgId = flow.getDynamicObject("org").getLong("id");
                if (filterOrgIds == null || filterOrgIds.contains(orgId)) {
                    orgToFlows.computeIfAbsent(orgId, k -> new ArrayList<>()).add(flow);
                    flowToShown.put(flow.getLong("id"), getShownEntryIds(flow, person, status, userId));
                }
            }
        }
        String focusOrgId = clickedOrgId;
        if (focusOrgId == null) {
            String cachedOrgId = this.getPageCache().get(FOCUS_ORG);
            focusOrgId = cachedOrgId != null && orgToFlows.containsKey(Long.valueOf(cachedOrgId)) ? cachedOrgId
                : getFirstOrg(orgToFlows, flowToShown);
        }
        if (focusOrgId == null) {
            this.getPageCache().remove(FOCUS_ORG);
        } else {
            this.getPageCache().put(FOCUS_ORG, focusOrgId);
        }
        // the org tree (only the opener's filterOrgIds and their superiors when given), focused on it
        WorkBenchFormUtils.refreshBizData(view);
        List<DynamicObject> focusFlows = focusOrgId == null ? Collections.emptyList()
            : orgToFlows.getOrDefault(Long.valueOf(focusOrgId), Collections.emptyList());
        fillGrid(focusFlows, flowToShown);
    }

    /** The first org whose flows show a row, else the first org, else null. */
    private String getFirstOrg(Map<Long, List<DynamicObject>> orgToFlows, Map<Long, Set<Long>> flowToShown) {
        for (Map.Entry<Long, List<DynamicObject>> orgFlows : orgToFlows.entrySet()) {
            for (DynamicObject flow : orgFlows.getValue()) {
                if (!flowToShown.get(flow.getLong("id")).isEmpty()) {
                    return orgFlows.getKey().toString();
                }
            }
        }
        return orgToFlows.isEmpty() ? null : orgToFlows.keySet().iterator().next().toString();
    }

    /**
     * Entry ids of a flow that the grid shows: every entry on the org workbench without a status
     * filter; otherwise the tasks that pass the filters, each with its task sets up to the top.
     */
    private Set<Long> getShownEntryIds(DynamicObject flow, boolean person, String status, long userId) {
        DynamicObjectCollection tasks = flow.getDynamicObjectCollection(TASKENTRY);
        Map<Long, Long> idToPid = new HashMap<>(tasks.size());
        for (DynamicObject task : tasks) {
            idToPid.put(task.getLong("id"), task.getLong("pid"));
        }
        Set<Long> shown = new HashSet<>(tasks.size());
        for (DynamicObject task : tasks) {
            boolean taskSet = TaskTypeEnum.TASK_SET.getType().equals(task.getString(TASKTYPE));
            if ((person || status != null) && (taskSet || !isShown(task, person, status, userId))) {
                continue;
            }
            Long id = task.getLong("id");
            while (id != null && id != 0L && shown.add(id)) {
                id = idToPid.get(id);
            }
        }
        return shown;
    }

    /**
     * A task passes when it has the filtered status, if any, and on the person workbench when the
     * current user is its executor or one of its plan executors.
     */
    private boolean isShown(DynamicObject task, boolean person, String status, long userId) {
        if (status != null && !status.equals(task.getString(TASKSTATUS))) {
            return false;
        }
        return !person || WorkBenchFormUtils.isUserTask(task, userId);
    }

    /**
     * Fills the grid with the shown entries of the given flows (row id = entry id, pid = its task
     * set's entry id) and writes the three page cache entries.
     */
    private void fillGrid(List<DynamicObject> flows, Map<Long, Set<Long>> flowToShown) {
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRYENTITY);
        DynamicObjectCollection gridRows = model.getEntryEntity(ENTRYENTITY);
        DynamicObjectType rowType = gridRows.getDynamicObjectType();
        Map<String, Integer> taskSetRow = new HashMap<>(16);
        Map<String, List<Long>> parentToChild = new HashMap<>(16);
        List<DynamicObject> rows = new ArrayList<>(16);
        for (DynamicObject flow : flows) {
            Set<Long> shown = flowToShown.get(flow.getLong("id"));
            for (DynamicObject task : flow.getDynamicObjectCollection(TASKENTRY)) {
                Long id = task.getLong("id");
                Long pid = task.getLong("pid");
                // every child, also one the grid leaves out: a task set's status counts them all
                if (pid != 0L) {
                    parentToChild.computeIfAbsent(pid.toString(), k -> new ArrayList<>()).add(id);
                }
                if (!shown.contains(id)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                row.set("id", id);
                row.set("pid", pid);
                row.set("eid", id);
                row.set("epid", pid);
                row.set("checkoutflowid", flow.getLong("id"));
                row.set("tasktype", task.getString(TASKTYPE));
                for (String field : COPY_FIELDS) {
                    row.set(field, task.get(field));
                }
                taskSetRow.put(id.toString(), rows.size());
                rows.add(row);
            }
        }
        Map<String, List<Long>> taskToPretasks = getTaskToPretasks(flows);
        // a task's pre-task status: what its pre-tasks' statuses give together, as for a task set
        for (DynamicObject row : rows) {
            List<Long> pretasks = taskToPretasks.get(String.valueOf(row.getLong("id")));
            if (pretasks != null) {
                row.set("pretaskstatus",
                    WorkBenchFormUtils.getTaskSetStatus(WorkBenchFormUtils.getTaskStatus(new HashSet<>(pretasks))));
            }
        }
        gridRows.addAll(rows);
        model.updateEntryCache(gridRows);
        this.getView().updateView(ENTRYENTITY);
        this.getPageCache().put("taskSetRow", SerializationUtils.toJsonString(taskSetRow));
        this.getPageCache().put("parentToChild", SerializationUtils.toJsonString(parentToChild));
        this.getPageCache().put("taskToPretasks", SerializationUtils.toJsonString(taskToPretasks));
    }

    /** Pre-task links of the tasks in the given flows: entry id (as text) to its pre-tasks' entry ids. */
    private Map<String, List<Long>> getTaskToPretasks(List<DynamicObject> flows) {
        Map<String, List<Long>> taskToPretasks = new HashMap<>(16);
        if (flows.isEmpty()) {
            return taskToPretasks;
        }
        Set<Long> flowIds = new HashSet<>(flows.size());
        for (DynamicObject flow : flows) {
            flowIds.add(flow.getLong("id"));
        }
        QFilter qFilter = new QFilter("flowid", "in", flowIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), FCC_CHECKOUT_PRETASKS,
            "taskrowid, entryentity.othertaskid", new QFilter[] {qFilter}, "taskrowid")) {
            for (Row row : ds) {
                Long otherTaskId = row.getLong("entryentity.othertaskid");
                // a link row without a pre-task links nothing
                if (null != otherTaskId && otherTaskId != 0) {
                    taskToPretasks.computeIfAbsent(String.valueOf(row.getLong("taskrowid")), k -> new ArrayList<>())
                        .add(otherTaskId);
                }
            }
        }
        return taskToPretasks;
    }
}
