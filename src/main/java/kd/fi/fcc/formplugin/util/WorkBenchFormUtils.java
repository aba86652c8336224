/*
 * Shared rules of the checkout workbench, the home page and the task transfer pages: the period a
 * page shows (check method day_check or month_check with its date or month) and the released or
 * partly released plan of that period (SupervisoryUtil finds the supervision pages' plan with the
 * same query); the opener's filterOrgIds; the fields loaded with a flow detail; statuses derived from
 * several tasks (a task set from its children, a pre-task status from the pre-tasks, an org from
 * its tasks); the delay of a task; the flow's task counters; the message that a task may now run;
 * and the refresh of the workbench's org tree after tasks ran.
 */
package kd.fi.fcc.formplugin.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.fcc.common.enums.CheckOutNumStatusEnum;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

/**
 * 结账工作台工具
 */
public class WorkBenchFormUtils {

    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";
    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    private static final String PERSON_WORKBENCH = "fcc_workbench_person";
    private static final String CHECKOUTPLAN = "checkoutplan";
    private static final String DAY_CHECK = "day_check";
    private static final String TASKENTRY = "taskentry";

    /**
     * 结账计划加载字段
     */
    static final String PLAN_FIELDS = "id,number,name,planstatus,method,month,startdate";

    /**
     * 流程明细加载字段
     */
    private static final List<String> FIELDS = Collections.unmodifiableList(Arrays.asList("id", "org", "plan",
        "flowdate", "flowstatus", "taskentry.id", "taskentry.pid", "taskentry.tasknumber", "taskentry.eorg",
        "taskentry.ebizorg", "taskentry.type", "taskentry.bizbooktype", "taskentry.taskstatus", "taskentry.starttime",
        "taskentry.endtime", "taskentry.startdaytime", "taskentry.enddaytime", "taskentry.truestarttime",
        "taskentry.trueendtime", "taskentry.executor", "taskentry.planexecutiontor", "taskentry.isdelay",
        "taskentry.checkoutexplain"));

    /**
     * The fields loaded with a checkout flow detail: its header and every task entry field that the
     * workbench, the home page cards and the transfer pages read.
     */
    public static List<String> getFields() {
        return FIELDS;
    }

    /**
     * Sets the page's default period: today for the date, the current month (its first day) for
     * the month.
     */
    public static void setDateRange(IFormView view, String monthKey, String dateKey) {
        LocalDate today = LocalDate.now();
        IDataModel model = view.getModel();
        model.setValue(dateKey, toDate(today));
        model.setValue(monthKey, toDate(today.withDayOfMonth(1)));
    }

    /**
     * The released or partly released plan of the page's period, or null: for day_check the
     * day-end plan that started last on or before the date, otherwise the month-end plan of the
     * month.
     */
    public static DynamicObject getCheckPlan(IFormView view) {
        IDataModel model = view.getModel();
        if (DAY_CHECK.equals(model.getValue("checkmethod"))) {
            Date date = (Date)model.getValue("date");
            if (date == null) {
                return null;
            }
            return getReleasedPlan(CheckoutCycleEnum.DAY_END, "startdate desc", new QFilter("startdate", "<=", date));
        }
        Date month = (Date)model.getValue("month");
        if (month == null) {
            return null;
        }
        LocalDate firstDay = month.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().withDayOfMonth(1);
        return getReleasedPlan(CheckoutCycleEnum.MONTH_END, "month desc", new QFilter("month", ">=", toDate(firstDay)),
            new QFilter("month", "<", toDate(firstDay.plusMonths(1))));
    }

    /**
     * The released or partly released plan of the check cycle that passes the filters and comes
     * first in the order, or null.
     */
    static DynamicObject getReleasedPlan(CheckoutCycleEnum cycle, String order, QFilter... filters) {
        QFilter filter = new QFilter("planstatus", "in", new String[] {CheckoutPlanStatusEnum.RELEASE.getType(),
            CheckoutPlanStatusEnum.PARTRELEASE.getType()});
        filter.and(new QFilter("method", "=", cycle.getValue()));
        for (QFilter periodFilter : filters) {
            filter.and(periodFilter);
        }
        DynamicObject[] plans = BusinessDataServiceHelper.load(FCC_CHECKOUT_PLAN, PLAN_FIELDS, new QFilter[] {filter},
            order, 1);
        return plans.length == 0 ? null : plans[0];
    }

    /**
     * Each leaf org's status text for the workbench's org tree: the status of its tasks in the
     * plan's released flows of the page's period (on the person workbench only the current user's
     * tasks), derived as for a task set. Orgs without such a task get no text.
     *
     * @param leafOrgIdList the orgs wanted, or null for all
     */
    public static Map<String, String> getAllLeafOrgToStatus(DynamicObject checkoutPlan, List<Long> leafOrgIdList,
        String formName, IFormView view) {
        boolean person = PERSON_WORKBENCH.equals(formName);
        long userId = RequestContext.get().getCurrUserId();
        Map<String, List<String>> orgToStatuses = new HashMap<>(16);
        for (DynamicObject flow : HomePageCardUtil.getAllCheckFlows(checkoutPlan, view).values()) {
            long orgId = flow.getDynamicObject("org").getLong("id");
            if (leafOrgIdList != null && !leafOrgIdList.contains(orgId)) {
                continue;
            }
            for (DynamicObject task : flow.getDynamicObjectCollection(TASKENTRY)) {
                if (!TaskTypeEnum.TASK_SET.getType().equals(task.getString("tasknumber.tasktype"))
                    && (!person || isUserTask(task, userId))) {
                    orgToStatuses.computeIfAbsent(String.valueOf(orgId), k -> new ArrayList<>())
                        .add(task.getString("taskstatus"));
                }
            }
        }
        Map<String, String> leafOrgToStatus = new HashMap<>(orgToStatuses.size());
        for (Map.Entry<String, List<String>> entry : orgToStatuses.entrySet()) {
            leafOrgToStatus.put(entry.getKey(), getStatusName(getTaskSetStatus(entry.getValue())));
        }
        return leafOrgToStatus;
    }

    /**
     * The status several tasks give together (a task set's children, a task's pre-tasks): done
     * when all are done (also when there are none), else failed when one failed, else warned when
     * one warned, else not started when none started, else in progress.
     */
    public static String getTaskSetStatus(List<String> statuses) {
        if (statuses.stream().allMatch(TaskStatusEnum.DONE.getType()::equals)) {
            return TaskStatusEnum.DONE.getType();
        }
        if (statuses.contains(TaskStatusEnum.FAILED.getType())) {
            return TaskStatusEnum.FAILED.getType();
        }
        if (statuses.contains(TaskStatusEnum.WARN.getType())) {
            return TaskStatusEnum.WARN.getType();
        }
        if (statuses.stream().allMatch(s -> s == null || TaskStatusEnum.NOT_START.getType().equals(s))) {
            return TaskStatusEnum.NOT_START.getType();
        }
        return TaskStatusEnum.DOING.getType();
    }

    /**
     * The stored statuses of the given task entries.
     */
    public static List<String> getTaskStatus(Set<Long> entryIds) {
        List<String> statuses = new ArrayList<>(entryIds.size());
        if (entryIds.isEmpty()) {
            return statuses;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(WorkBenchFormUtils.class.getName(), FCC_CHECKOUT_FLOW_DETAIL,
            "taskentry.taskstatus", new QFilter[] {new QFilter("taskentry.id", "in", entryIds)}, null)) {
            for (Row row : ds) {
                statuses.add(row.getString("taskentry.taskstatus"));
            }
        }
        return statuses;
    }

    /**
     * Moves a flow counter for the given grid rows: each row adds one to (or, with isAdd false,
     * takes one from) the counter of its flow (the row's checkoutflowid).
     */
    public static void updateCheckFlowSuccessNum(Set<Integer> rows, boolean isAdd, CheckOutNumStatusEnum numStatus,
        IDataModel model) {
        Map<Long, Integer> flowToCount = new HashMap<>(rows.size());
        for (int row : rows) {
            flowToCount.merge((Long)model.getValue("checkoutflowid", row), 1, Integer::sum);
        }
        String column = "f" + numStatus.getValue();
        String sql = "UPDATE t_fcc_checkflow_detail SET " + column + " = " + column + " + ? WHERE fid = ?";
        for (Map.Entry<Long, Integer> flow : flowToCount.entrySet()) {
            int delta = isAdd ? flow.getValue() : -flow.getValue();
            DB.update(DBRoute.of("fi"), sql, new Object[] {delta, flow.getKey()});
        }
    }

    /**
     * Tells a user that every pre-task of a task is done, so the task may run now. Nothing is sent
     * without a user.
     */
    public static void sendCompleteMessageWithBusiness(String planName, Long taskId, Long userId, Long orgId) {
        if (userId == null || userId == 0L) {
            return;
        }
        String taskName = getName(taskId, "fcc_checkout_task");
        String orgName = getName(orgId, "bos_org");
        MessageInfo message = new MessageInfo();
        message.setTitle(ResManager.loadKDString("前置任务已完成", "WorkBenchFormUtils_5", "fi-fcc-formplugin", new Object[0]));
        message.setContent(String.format(ResManager.loadKDString("结账计划“%1$s”中组织“%2$s”的结账任务“%3$s”的前置任务已全部完成，可以执行。",
            "WorkBenchFormUtils_6", "fi-fcc-formplugin", new Object[0]), planName, orgName, taskName));
        message.setUserIds(new ArrayList<>(Collections.singletonList(userId)));
        message.setSenderId(RequestContext.get().getCurrUserId());
        message.setEntityNumber("fcc_checkout_task");
        message.setBizDataId(taskId);
        MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * Rebuilds the workbench's org tree after tasks ran, so the leaves show their new status: the
     * orgs of the plan's released flows, or only the opener's filterOrgIds, with the chosen org
     * (page cache "focusorg") focused again.
     */
    public static void refreshBizData(IFormView view) {
        WorkBenchTreeUtils.refreshOrgTree(view, null, view.getPageCache().get("focusorg"));
    }

    /**
     * The opener's filterOrgIds (a collection of Long or of their text), or null when none was
     * passed.
     */
    public static Set<Long> getFilterOrgIds(IFormView view) {
        Object filterOrgIds = view.getFormShowParameter().getCustomParam("filterOrgIds");
        if (!(filterOrgIds instanceof Collection)) {
            return null;
        }
        Set<Long> orgIds = new HashSet<>();
        for (Object orgId : (Collection<?>)filterOrgIds) {
            orgIds.add(Long.valueOf(String.valueOf(orgId)));
        }
        return orgIds;
    }

    /**
     * Whether a task is late (DelayStatusEnum): its planned end lies before its actual end when it
     * is done, else before now. A day check plans the end on the chosen date at the task's end time
     * of day (enddaytime, seconds after midnight). A task without a planned end is never late.
     */
    public static Boolean checkIsDelay(DynamicObject task, Date date, String checkMethod) {
        Date planEnd = task.getDate("endtime");
        int endDayTime = task.getInt("enddaytime");
        if (DAY_CHECK.equals(checkMethod) && date != null && endDayTime > 0) {
            planEnd = dayTime(date, endDayTime);
        }
        return isDelay(task.getString("taskstatus"), planEnd, task.getDate("trueendtime"), new Date());
    }

    /**
     * The delay rule of checkIsDelay on plain values.
     */
    static boolean isDelay(String status, Date planEnd, Date trueEnd, Date now) {
        Date reference = TaskStatusEnum.DONE.getType().equals(status) && trueEnd != null ? trueEnd : now;
        return planEnd != null && planEnd.before(reference);
    }

    /**
     * The moment that lies the given seconds after the start of the date's day.
     */
    static Date dayTime(Date date, int seconds) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = date.toInstant().atZone(zone).toLocalDate();
        return Date.from(day.atStartOfDay(zone).plusSeconds(seconds).toInstant());
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Whether the user is the task's executor or one of its plan executors.
     */
    public static boolean isUserTask(DynamicObject task, long userId) {
        return CheckOutViewUtil.getTaskUsers(task).contains(userId);
    }

    /**
     * 任务状态名称
     */
    private static String getStatusName(String status) {
        if (TaskStatusEnum.DONE.getType().equals(status)) {
            return ResManager.loadKDString("已完成", "WorkBenchFormUtils_0", "fi-fcc-formplugin", new Object[0]);
        } else if (TaskStatusEnum.NOT_START.getType().equals(status)) {
            return ResManager.loadKDString("未开始", "WorkBenchFormUtils_1", "fi-fcc-formplugin", new Object[0]);
        } else if (TaskStatusEnum.DOING.getType().equals(status)) {
            return ResManager.loadKDString("进行中", "WorkBenchFormUtils_2", "fi-fcc-formplugin", new Object[0]);
        } else if (TaskStatusEnum.FAILED.getType().equals(status)) {
            return ResManager.loadKDString("失败", "WorkBenchFormUtils_3", "fi-fcc-formplugin", new Object[0]);
        }
        return ResManager.loadKDString("提示", "WorkBenchFormUtils_4", "fi-fcc-formplugin", new Object[0]);
    }

    /**
     * The name of a record, or an empty text when there is none.
     */
    private static String getName(Long id, String entity) {
        DynamicObject record = id == null || id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
        return record == null ? "" : record.getString("name");
    }
}
