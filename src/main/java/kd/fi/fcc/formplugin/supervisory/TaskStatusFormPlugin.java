/*
 * Shows how the tasks of the closing plan in the checkout_plan field are spread over task
 * statuses, and lets the user open the workbench filtered to one status. afterCreateNewData calls
 * getAllMessage to count the released flow-detail task entries per status. It writes each count
 * into a label, then passes the same map through getDefaultProfitData to build a ring chart with
 * the total in its middle. registerListener makes the five count labels clickable, and click opens
 * fcc_workbench_org in a new main tab with the plan's month and a filter key taken from the
 * clicked label.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;

/**
 * 关账任务状态
 */
public class TaskStatusFormPlugin extends AbstractFormPlugin {
    /**
     * Model field holding the plan; afterCreateNewData and click both read it.
     */
    private static final String CHECKOUT_PLAN = "checkout_plan"; // 关账方案
    /**
     * Keys of the count map. getAllMessage always puts all six, so afterCreateNewData and
     * getDefaultProfitData never get null for them, even when a count is 0.
     */
    private static final String TASKNUM = "taskNum"; //任务数量
    private static final String DONENUM = "doneNum"; //完成任务数量
    private static final String NOTSTARTNUM = "notStartNum"; //未开始任务数量
    private static final String FAILEDNUM = "failedNum"; //失败任务数量
    private static final String WARNNUM = "warnNum"; //通知任务数量
    private static final String DOINGNUM = "doingNum"; //进行中任务数量
    /**
     * Label control keys. They are also click targets, and click turns the "count" part into
     * "data", so label_done_count becomes label_done_data.
     */
    private static final String LABEL_DONE = "label_done_count"; // 已完成
    private static final String LABEL_NOTSTART = "label_notstart_count"; //未开始
    private static final String LABEL_FAILED = "label_failed_count"; //失败
    private static final String LABEL_WARN = "label_warn_count"; //通知
    private static final String LABEL_DOING = "label_doing_count"; //进行中
    /**
     * Slice colors assigned in getDefaultProfitData. GREY_COLOR marks the not-started slice, and
     * the two text colors style the centered total.
     */
    private static String GREEN_COLOR = "#40bd6e"; // 完成
    private static String BLUE_COLOR = "#276ff5"; //进行中
    private static String YELLOW_COLOR = "#ff991c"; //通知
    private static String RED_COLOR = "#f90d58"; //失败
    private static String GREY_COLOR = "#666666";
    private static String MAINTEXT_COLOR = "#333";
    private static String SUBTEXT_COLOR = "#666";

    /**
     * 注册listener
     */
    @Override
    public void registerListener(EventObject e) {
        // Only these five labels raise click events, and click checks the same five keys before
        // acting.
        this.addClickListeners(new String[]{LABEL_NOTSTART, LABEL_WARN, LABEL_FAILED, LABEL_DONE, LABEL_DOING});
    }

    /**
     * 根据选择的关账方案 计算关账的状态和数量 并刷新页面
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // With no plan selected the method returns early, so the labels and chart keep their
        // designed defaults.
        DynamicObject plan = (DynamicObject) this.getModel().getValue(CHECKOUT_PLAN);
        if (null == plan) {
            return;
        }
        // 查询关账方案下各状态的任务数量
        Map<String, Integer> taskStatusNum = getAllMessage(plan);
        // 设置label上的内容
        Label label_done = this.getView().getControl(LABEL_DONE);
        // toString cannot hit null here, because getAllMessage fills every key.
        label_done.setText(taskStatusNum.get(DONENUM).toString());
        Label label_notstart = this.getView().getControl(LABEL_NOTSTART);
        label_notstart.setText(taskStatusNum.get(NOTSTARTNUM).toString());
        Label label_failed = this.getView().getControl(LABEL_FAILED);
        label_failed.setText(taskStatusNum.get(FAILEDNUM).toString());
        Label label_warn = this.getView().getControl(LABEL_WARN);
        label_warn.setText(taskStatusNum.get(WARNNUM).toString());
        Label label_doing = this.getView().getControl(LABEL_DOING);
        label_doing.setText(taskStatusNum.get(DOINGNUM).toString());
        // 饼状图-组件
        PieChart pieChart = this.getControl("piechartap");
        pieChart.setShowTooltip(true);
        // With the "item" trigger, a tooltip is shown per slice on hover.
        pieChart.addTooltip("trigger", "item");
        // 显示图例
        pieChart.setShowLegend(true);
        // Places the legend on the right as a vertical list, centered top to bottom.
        pieChart.setLegendPropValue("left", "right");
        pieChart.setLegendPropValue("orient", "vertical");
        pieChart.setLegendPropValue("top", "center");
        // 饼状图-数据源
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("Access From", "TaskStatusFormPlugin_0", "bos-portal-plugin", new Object[0]));
        // Five slices in fixed order: done, not started, doing, failed, warn.
        ItemValue[] items = getTaskStatusItems(taskStatusNum);
        series.setData(items);
        series.setPropValue("name", ResManager.loadKDString("任务状态", "TaskStatusFormPlugin_0", "fi-fcc-formplugin", new Object[0]));
        series.setPropValue("type", "pie");
        series.setPropValue("avoidLabelOverlap", false);
        // 饼状图大小
        series.setRadius("75%", "90%");
        series.setCenter("60%", "50%");
        // 内容样式
        Map map = new HashMap(3);
        // Rounded slice corners, with a white 2-pixel border separating adjacent slices.
        map.put("borderRadius", 10);
        map.put("borderColor", "#fff");
        map.put("borderWidth", 2);
        series.setPropValue("itemStyle", map);
        // 标签
        map = new HashMap(3);
        // Per-slice labels start hidden; the label property is set again further down with the
        // centered total.
        map.put("show", false);
        map.put("position", "center");
        series.setPropValue("label", map);
        // 标签引导线
        map = new HashMap(3);
        map.put("show", false);
        series.setPropValue("labelLine", map);
        // 中间文字 任务总数字
        String tasknum = String.valueOf(taskStatusNum.get(TASKNUM));
        Map<String, Object> label = new HashMap<>(6);
        label.put("show", true);
        label.put("position", "center");
        StringBuilder formatter = new StringBuilder();
        // With 12 tasks the result is "{big|12}\n\n{small|<total caption>}". The names big and
        // small select the text styles defined in the rich map.
        formatter.append("{big|").append(tasknum).append("}\n\n").append("{small|")
                .append(ResManager.loadKDString("任务总数", "TaskStatusFormPlugin_1", "fi-fcc-formplugin", new Object[0]))
                .append("}");
        label.put("formatter", formatter.toString());
        // Anonymous HashMap subclasses with initializer blocks define the big (30, bold) and small
        // (14) text styles.
        label.put("rich", (new HashMap<String, Object>() {
            {
                this.put("big", (new HashMap<String, Object>() {
                    {
                        this.put("fontSize", 30);
                        this.put("fontWeight", "bold");
                        this.put("color", TaskStatusFormPlugin.MAINTEXT_COLOR);
                    }
                }));
                this.put("small", (new HashMap<String, Object>() {
                    {
                        this.put("fontSize", 14);
                        this.put("color", TaskStatusFormPlugin.SUBTEXT_COLOR);
                    }
                }));
            }
        }));
        // Sets the label property a second time, now with the centered rich-text total instead of
        // the hidden-label map.
        series.setPropValue("label", label);
    }

    /**
     * 点击事件 根据点击的数量 跳转底层窗口
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (LABEL_NOTSTART.equals(key)
                || LABEL_WARN.equals(key)
                || LABEL_FAILED.equals(key)
                || LABEL_DONE.equals(key)
                || LABEL_DOING.equals(key)) {
            // Builds the status filter key passed to the opened form; for example
            // label_failed_count becomes label_failed_data.
            String filterStatusKey = key.replace("count", "data");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fcc_workbench_org");
            showParameter.setCustomParam("checkmethod", "month_check");
            // Reads the plan again at click time, so the month sent matches the plan currently
            // shown.
            DynamicObject plan = (DynamicObject) this.getView().getModel().getValue(CHECKOUT_PLAN);
            // The check method is fixed to month_check, and the month comes straight from the plan
            // object; without a plan none is passed and the workbench keeps its own month.
            showParameter.setCustomParam("month", plan == null ? null : plan.get("month"));
            showParameter.setCustomParam("filterStatusKey", filterStatusKey);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 统计关账方案下各状态的任务数量
     */
    private Map<String, Integer> getAllMessage(DynamicObject plan) {
        int taskNum = 0;
        int doneNum = 0;
        int notStartNum = 0;
        int failedNum = 0;
        int warnNum = 0;
        int doingNum = 0;
        // 叶子组织集合
        List<Object> leafOrgIds = new ArrayList(2);
        // 查询组织结构表，确认叶子组织
        QFilter planFilter = new QFilter("plan.id", "=", plan.getPkValue());
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        // try-with-resources closes the DataSet after iteration.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "fcc_org_structure", "org.id", new QFilter[]{planFilter, leafFilter}, null)) {
            for (Row leafOrg : ds) {
                leafOrgIds.add(leafOrg.get("org.id"));
            }
        }
        QFilter taskQFilter = new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
        // If the plan has no leaf organizations, no org restriction is added, and released tasks
        // of all the plan's organizations are counted.
        if (leafOrgIds.size() > 0) {
            taskQFilter.and("org.id", "in", leafOrgIds);
        }
        // Skips task-set entries.
        taskQFilter.and("taskentry.tasknumber.tasktype", "!=", TaskTypeEnum.TASK_SET.getType());
        taskQFilter.and(planFilter);
        // Each row is one task entry, so a flow detail with three entries adds 3 to taskNum.
        try (DataSet taskEntryDs = QueryServiceHelper.queryDataSet("TaskStatusFormPlugin.getAllMessage",
                "fcc_checkout_flow_detail",
                "taskentry.taskstatus,taskentry.id,taskentry.tasknumber.number", new QFilter[]{taskQFilter}, "")) {
            for (Row row : taskEntryDs) {
                taskNum++;
                String taskStatus = row.getString("taskentry.taskstatus");
                // Statuses other than a–e match no case and raise only taskNum.
                switch (taskStatus) {
                    case "a": // 未开始
                        notStartNum++;
                        break;
                    case "b": // 已开始
                        doingNum++;
                        break;
                    case "c": // 已完成
                        doneNum++;
                        break;
                    case "d": // 失败
                        failedNum++;
                        break;
                    case "e": // 提醒
                        warnNum++;
                        break;
                    default:
                        break;
                }
            }
        }
        // Every key is put even when its count is 0, which the callers rely on.
        Map<String, Integer> taskStatusNumMap = new HashMap<>(6);
        taskStatusNumMap.put(TASKNUM, taskNum);
        taskStatusNumMap.put(DONENUM, doneNum);
        taskStatusNumMap.put(NOTSTARTNUM, notStartNum);
        taskStatusNumMap.put(FAILEDNUM, failedNum);
        taskStatusNumMap.put(WARNNUM, warnNum);
        taskStatusNumMap.put(DOINGNUM, doingNum);
        return taskStatusNumMap;
    }

    /**
     * 设置任务状态数据情况
     */
    private ItemValue[] getTaskStatusItems(Map<String, Integer> taskStatusNum) {
        ItemValue[] items = new ItemValue[5];

        // Each int count is wrapped exactly in a BigDecimal; the slice order here fixes the legend
        // order.
        items[0] = new ItemValue(ResManager.loadKDString("已完成", "TaskStatusFormPlugin_2", "fi-fcc-formplugin", new Object[0]),
                new BigDecimal(taskStatusNum.get(DONENUM)), GREEN_COLOR);
        items[1] = new ItemValue(ResManager.loadKDString("未开始", "TaskStatusFormPlugin_3", "fi-fcc-formplugin", new Object[0]),
                new BigDecimal(taskStatusNum.get(NOTSTARTNUM)), GREY_COLOR);
        items[2] = new ItemValue(ResManager.loadKDString("进行中", "WorkBenchFormUtils_2", "fi-fcc-formplugin", new Object[0]),
                new BigDecimal(taskStatusNum.get(DOINGNUM)), BLUE_COLOR);
        items[3] = new ItemValue(ResManager.loadKDString("失败", "TaskStatusFormPlugin_4", "fi-fcc-formplugin", new Object[0]),
                new BigDecimal(taskStatusNum.get(FAILEDNUM)), RED_COLOR);
        items[4] = new ItemValue(ResManager.loadKDString("提示", "TaskStatusFormPlugin_5", "fi-fcc-formplugin", new Object[0]),
                new BigDecimal(taskStatusNum.get(WARNNUM)), YELLOW_COLOR);
        return items;
    }
}
