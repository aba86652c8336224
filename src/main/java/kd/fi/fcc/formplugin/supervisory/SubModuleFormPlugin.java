/*
 * Builds a bar-and-line chart, when the form is created, of how tasks in the selected checkout
 * plan are spread across business systems. getAllMessage gathers the data: it finds the plan's
 * leaf organizations, the released flow details for them, and their module-entry rows. It also
 * counts in-progress task entries per system, folds each module row into one count map per system
 * id with the merging fullData, then adds rounded success and failure percentages with the
 * single-argument fullData. afterCreateNewData turns those maps into parallel series lists in
 * category order and configures the bars, the two lines and the axes. All state lives in local
 * maps built for each call.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;

public class SubModuleFormPlugin extends AbstractFormPlugin {
    /**
     * Model field key holding the selected plan; its value is a DynamicObject whose primary key
     * filters every query in getAllMessage.
     */
    private static final String CHECKOUT_PLAN = "checkout_plan";

    /**
     * Series colours as CSS hex strings: green for completed, grey for not started, blue for in
     * progress, red for failed, yellow for warnings. Black is the colour of the hover label.
     */
    private static String GREEN_COLOR = "#40bd6e";
    private static String BLUE_COLOR = "#276ff5";
    private static String BLACK_COLOR = "#212121";
    private static String YELLOW_COLOR = "#ff991c";
    private static String RED_COLOR = "#f90d58";
    private static String GREY_COLOR = "#666666";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 方案
        DynamicObject plan = (DynamicObject) getModel().getValue(CHECKOUT_PLAN);
        // With no plan the method returns before touching the chart, so the chart is never given
        // series and refresh is never called.
        if (null == plan) {
            // 没有选中方案 不展示数据
            return;
        }

        // 查询业务系统信息  封装结构 Map<业务系统id, Map<业务系统属性: 值>>
        Map<Long, Map<String, Integer>> moduleMessage = getAllMessage(plan);

        // Category order comes from the iteration order of the map returned by loadFromCache, not
        // from the insertion order of moduleMessage. Each category name is mapped back to its id
        // to fetch its counts.
        List<String> xCategoryList = new ArrayList<>(5);
        Map<String, Long> xCategoryListNameToId = new HashMap<>(5);

        // The key set contains only systems that had at least one module-entry row, so systems
        // with no rows get no category.
        Set<Long> biztypeIds = moduleMessage.keySet();
        QFilter biztypeFilter = new QFilter("id", "in", biztypeIds);
        Map<Object, DynamicObject> bizTypes = BusinessDataServiceHelper.loadFromCache("fcc_bizsystem", "id,name", new QFilter[]{biztypeFilter});
        for (Map.Entry<Object, DynamicObject> entry : bizTypes.entrySet()) {
            DynamicObject biztype = entry.getValue();
            xCategoryList.add(biztype.getString("name"));
            // Two systems with the same name share one key here: the later id wins, and both
            // categories then read that system's counts.
            xCategoryListNameToId.put(biztype.getString("name"), biztype.getLong("id"));
        }

        // Seven parallel lists; position i in every list belongs to the category at position i of
        // xCategoryList.
        List<BigDecimal> doneData = new ArrayList<>(moduleMessage.size());
        List<BigDecimal> notStartData = new ArrayList<>(moduleMessage.size());
        List<BigDecimal> doingData = new ArrayList<>(moduleMessage.size());
        List<BigDecimal> failedData = new ArrayList<>(moduleMessage.size());
        List<BigDecimal> warnData = new ArrayList<>(moduleMessage.size());
        List<Double> successRateData = new ArrayList<>(moduleMessage.size());
        List<Double> failRateData = new ArrayList<>(moduleMessage.size());
        for (String xName : xCategoryList) {
            Long xId = xCategoryListNameToId.get(xName);
            // numMap is never missing, because bizTypes was loaded with an id filter built from
            // moduleMessage's own keys. Every key read below is filled by the two fullData
            // methods.
            Map<String, Integer> numMap = moduleMessage.get(xId);
            doneData.add(BigDecimal.valueOf(numMap.get("bizsuccessnum")));
            notStartData.add(BigDecimal.valueOf(numMap.get("biznotstartnum")));
            doingData.add(BigDecimal.valueOf(numMap.get("bizdoingnum")));
            failedData.add(BigDecimal.valueOf(numMap.get("bizfailednum")));
            warnData.add(BigDecimal.valueOf(numMap.get("bizwarnnum")));
            // The percentages are stored as rounded Integers, so they reach the line series as
            // whole-number doubles, for example 67.0.
            successRateData.add(Double.valueOf(numMap.get("successPercent")));
            failRateData.add(Double.valueOf(numMap.get("failPercent")));
        }

        //组织任务分布
        HistogramChart chart = getControl("histogramchartap");
        // The legend is centred horizontally, laid out in a row and placed 5% from the top of the
        // chart.
        chart.setShowTitle(false);
        chart.setShowLegend(true); // 展示图例
        chart.setLegendPropValue("left", "center"); // 放到左右居中
        chart.setLegendPropValue("orient", "horizontal"); // 横向排列
        chart.setLegendPropValue("top", "5%");
        //x轴
        Axis xAxis = chart.createXAxis("", AxisType.category);
        Map<String, Object> labelStyle = new HashMap<String, Object>(2);
        labelStyle.put("interval", 0);
        labelStyle.put("rotate", "45");
        xAxis.setPropValue("axisLabel", labelStyle);
        xAxis.setCategorys(xCategoryList);

        // 双Y轴
        Axis yAxis_left = chart.createYAxis("", AxisType.value);
        yAxis_left.setPosition(Position.left);
        Axis yAxis_right = chart.createYAxis("", AxisType.value);
        yAxis_right.setPosition(Position.right);
        // Applied to the right axis labels below, so a value of 40 shows as 40%.
        Map formatterMap = new HashMap<String, Object>(1);
        formatterMap.put("formatter", "{value}%");

        // 隐藏竖列
        Map splitLine = new HashMap<String, Object>(1);
        splitLine.put("show", false);
        yAxis_right.setPropValue("splitLine", splitLine);
        yAxis_right.setPropValue("axisLabel", formatterMap);

        // 柱状图
        BarSeries doneSeries = chart.createSeries(ResManager.loadKDString("已完成", "SubModuleFormPlugin_0", "fi-fcc-formplugin"));
        doneSeries.setData(doneData.toArray(new BigDecimal[0]));
        doneSeries.setBarWidth("10%");
        doneSeries.setColor(GREEN_COLOR);

        Map doneLabelMap = new HashMap<String, Object>(1);
        doneLabelMap.put("show", false); // 柱状label 不展示
        doneSeries.setPropValue("label", doneLabelMap);

        Map<String, Object> doneEmphasisMap = new HashMap<String, Object>(1);
        Map<String, Object> doneEmphasisLabelMap = new HashMap<String, Object>(3);
        doneEmphasisLabelMap.put("show", true);
        doneEmphasisLabelMap.put("color", BLACK_COLOR);
        doneEmphasisMap.put("label", doneEmphasisLabelMap);
        doneSeries.setPropValue("emphasis", doneEmphasisMap);


        // Same settings as the completed series, fed with the not-started counts worked out by
        // subtraction in fullData.
        BarSeries notStartSeries = chart.createSeries(ResManager.loadKDString("未开始", "SubModuleFormPlugin_1", "fi-fcc-formplugin"));
        notStartSeries.setData(notStartData.toArray(new BigDecimal[0]));
        notStartSeries.setBarWidth("10%");
        notStartSeries.setColor(GREY_COLOR);

        Map notStartLabelMap = new HashMap<String, Object>(1);
        notStartLabelMap.put("show", false); // 柱状label 不展示
        notStartSeries.setPropValue("label", notStartLabelMap);

        Map<String, Object> notStartEmphasisMap = new HashMap<String, Object>(1);
        Map<String, Object> notStartEmphasisLabelMap = new HashMap<String, Object>(3);
        notStartEmphasisLabelMap.put("show", true);
        notStartEmphasisLabelMap.put("color", BLACK_COLOR);
        notStartEmphasisMap.put("label", notStartEmphasisLabelMap);
        notStartSeries.setPropValue("emphasis", notStartEmphasisMap);

        // In-progress bars, fed with the counts taken from the taskentry query in getAllMessage.
        BarSeries doingSeries = chart.createSeries(ResManager.loadKDString("进行中", "WorkBenchFormUtils_2", "fi-fcc-formplugin"));
        doingSeries.setData(doingData.toArray(new BigDecimal[0]));
        doingSeries.setBarWidth("10%");
        doingSeries.setColor(BLUE_COLOR);

        Map doingLabelMap = new HashMap<String, Object>(1);
        doingLabelMap.put("show", false); // 柱状label 不展示
        doingSeries.setPropValue("label", doingLabelMap);

        Map<String, Object> doingEmphasisMap = new HashMap<String, Object>(1);
        Map<String, Object> doingEmphasisLabelMap = new HashMap<String, Object>(3);
        doingEmphasisLabelMap.put("show", true);
        doingEmphasisLabelMap.put("color", BLACK_COLOR);
        doingEmphasisMap.put("label", doingEmphasisLabelMap);
        doingSeries.setPropValue("emphasis", doingEmphasisMap);

        // Failed-task bars in red, with the same hidden label and hover behaviour.
        BarSeries failedSeries = chart.createSeries(ResManager.loadKDString("失败", "SubModuleFormPlugin_2", "fi-fcc-formplugin"));
        failedSeries.setData(failedData.toArray(new BigDecimal[0]));
        failedSeries.setBarWidth("10%");
        failedSeries.setColor(RED_COLOR);

        Map failedLabelMap = new HashMap<String, Object>(1);
        failedLabelMap.put("show", false); // 柱状label 不展示
        failedSeries.setPropValue("label", failedLabelMap);

        Map<String, Object> failedEmphasisMap = new HashMap<String, Object>(1);
        Map<String, Object> failedEmphasisLabelMap = new HashMap<String, Object>(3);
        failedEmphasisLabelMap.put("show", true);
        failedEmphasisLabelMap.put("color", BLACK_COLOR);
        failedEmphasisMap.put("label", failedEmphasisLabelMap);
        failedSeries.setPropValue("emphasis", failedEmphasisMap);

        // Warning-count bars in yellow, the last of the five bar series.
        BarSeries warnSeries = chart.createSeries(ResManager.loadKDString("提示", "SubModuleFormPlugin_5", "fi-fcc-formplugin"));
        warnSeries.setData(warnData.toArray(new BigDecimal[0]));
        warnSeries.setBarWidth("10%");
        warnSeries.setColor(YELLOW_COLOR);

        Map warnLabelMap = new HashMap<String, Object>(1);
        warnLabelMap.put("show", false); // 柱状label 不展示
        warnSeries.setPropValue("label", warnLabelMap);

        Map<String, Object> warnEmphasisMap = new HashMap<String, Object>(1);
        Map<String, Object> warnEmphasisLabelMap = new HashMap<String, Object>(3);
        warnEmphasisLabelMap.put("show", true);
        warnEmphasisLabelMap.put("color", BLACK_COLOR);
        warnEmphasisMap.put("label", warnEmphasisLabelMap);
        warnSeries.setPropValue("emphasis", warnEmphasisMap);

        // Created through createPieSeries, but its type property is overridden to "line" and bound
        // to the right percentage axis, so it draws as a line over the bars.
        PieSeries successRateSeries = chart.createPieSeries(ResManager.loadKDString("实际完成率", "SubModuleFormPlugin_3", "fi-fcc-formplugin"));
        successRateSeries.setPropValue("type", "line");
        successRateSeries.setPropValue("yAxisIndex", 1);

        Map labelMap = new HashMap<String, Object>(1);
        labelMap.put("show", false); // 百分比label 不展示
        successRateSeries.setPropValue("label", labelMap);

        Map<String, Object> emphasisMap = new HashMap<String, Object>(1);
        Map<String, Object> emphasisLabelMap = new HashMap<String, Object>(3);
        emphasisLabelMap.put("show", true);
        // On hover the point's value is shown with a percent sign, for example 67%.
        emphasisLabelMap.put("formatter", "{c}%");
        emphasisLabelMap.put("color", "green");
        emphasisMap.put("label", emphasisLabelMap);
        successRateSeries.setPropValue("emphasis", emphasisMap);

        Map itemStyleMap = new HashMap<String, Object>(1);
        itemStyleMap.put("color", "green");
        successRateSeries.setPropValue("itemStyle", itemStyleMap);

        Map lineStyleMap = new HashMap<String, Object>(1);
        lineStyleMap.put("color", "green");
        successRateSeries.setPropValue("lineStyle", lineStyleMap);

        // The data is set as a raw property, in the same category order as the bars.
        successRateSeries.setPropValue("data", successRateData.toArray(new Double[0]));

        Map legendMap = new HashMap();
        String[] legendData = {ResManager.loadKDString("实际完成率", "SubModuleFormPlugin_3", "fi-fcc-formplugin")};
        legendMap.put("data", legendData);
        legendMap.put("top", "10%");
        successRateSeries.setPropValue("legend", legendMap);

        // Failure-rate line: red, dashed, on the same right axis. Its tooltip fires on the whole
        // axis rather than a single point.
        PieSeries failRateSeries = chart.createPieSeries(ResManager.loadKDString("失败率", "SubModuleFormPlugin_4", "fi-fcc-formplugin"));
        failRateSeries.setPropValue("type", "line");
        failRateSeries.setPropValue("yAxisIndex", 1);

        Map labelMap2 = new HashMap<String, Object>(1);
        labelMap2.put("show", false); // 百分比label 不展示
        failRateSeries.setPropValue("label", labelMap2);

        Map<String, Object> emphasisMap2 = new HashMap<String, Object>(1);
        Map<String, Object> emphasisLabelMap2 = new HashMap<String, Object>(3);
        emphasisLabelMap2.put("show", true);
        emphasisLabelMap2.put("formatter", "{c}%");
        emphasisLabelMap2.put("color", "red");
        emphasisMap2.put("label", emphasisLabelMap2);
        failRateSeries.setPropValue("emphasis", emphasisMap2);

        Map tipMap2 = new HashMap<String, Object>(1);
        tipMap2.put("trigger", "axis");
        failRateSeries.setPropValue("tooltip", tipMap2);

        Map itemStyleMap2 = new HashMap<String, Object>(1);
        itemStyleMap2.put("color", "red");
        failRateSeries.setPropValue("itemStyle", itemStyleMap2);

        Map lineStyleMap2 = new HashMap<String, Object>(2);
        lineStyleMap2.put("color", "red");
        lineStyleMap2.put("type", "dashed");
        failRateSeries.setPropValue("lineStyle", lineStyleMap2);

        failRateSeries.setPropValue("data", failRateData.toArray(new Double[0]));

        Map legendMap2 = new HashMap();
        String[] legendData2 = {ResManager.loadKDString("失败率", "SubModuleFormPlugin_4", "fi-fcc-formplugin")};
        legendMap2.put("data", legendData2);
        legendMap2.put("top", "10%");
        failRateSeries.setPropValue("legend", legendMap2);
        // Sends the built chart configuration to the client; no series appear until this runs.
        chart.refresh();
    }

    /**
     * Returns per-system task counts keyed by business system id. Each value map holds biztasknum,
     * bizsuccessnum, bizfailednum, bizwarnnum, biznotstartnum, bizdoingnum, successPercent and
     * failPercent.
     */
    private LinkedHashMap<Long, Map<String, Integer>> getAllMessage(DynamicObject plan) {
        // 需要有顺序
        LinkedHashMap<Long, Map<String, Integer>> allMessage = new LinkedHashMap<>(5);

        // 获取组织id
        QFilter planFilter = new QFilter("plan.id", "=", plan.getPkValue());
        // Only leaf nodes of the plan's organization structure are counted, so parent
        // organizations add no flows of their own.
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        List<Object> leafOrgIds = new ArrayList<>(2);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_org_structure", "org.id", new QFilter[]{planFilter, leafFilter}, null)) {
            for (Row leafOrg : ds) {
                leafOrgIds.add(leafOrg.get("org.id"));
            }
        }

        QFilter orgIdFilter = new QFilter("org.id", "in", leafOrgIds);
        // Only flow details whose flowstatus equals the release type are counted. Only the id
        // column of the result is used afterwards.
        QFilter releaseStatusFilter = new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
        // 查出所有业务系统的任务数量
        DynamicObjectCollection checkFlows = QueryServiceHelper.query("fcc_checkout_flow_detail", "id,org", new QFilter[]{planFilter, orgIdFilter, releaseStatusFilter});
        List<Object> checkFlowIds = new ArrayList<>(checkFlows.size());
        for (DynamicObject checkFlow : checkFlows) {
            checkFlowIds.add(checkFlow.getLong("id"));
        }
        QFilter modulentryFilter = new QFilter("id", "in", checkFlowIds);
        List<Map<String, Object>> checkFlowDts = new ArrayList<>(10);
        // Re-reads the selected flows at module-entry level: one row per entry, so a single flow
        // yields several rows, and one system can recur across the flows of different
        // organizations.
        try (DataSet modulEntryDs = QueryServiceHelper.queryDataSet("SubModuleFormPlugin.getAllMessage", "fcc_checkout_flow_detail",
                "modelentry.bizsystemtype," +
                        "modelentry.biztasknum," +
                        "modelentry.bizsuccessnum," +
                        "modelentry.bizfailednum," +
                        "modelentry.bizwarnnum", new QFilter[]{modulentryFilter}, "")) {
            for (Row row : modulEntryDs) {
                Map<String, Object> rowMap = getStringObjectMap(row);
                checkFlowDts.add(rowMap);
            }
        }
        // 查询业务系统的正在进行中任务数量
        QFilter statusFilter = new QFilter("taskentry.taskstatus", "=", "b");
        QFilter typeFilter = new QFilter("taskentry.tasknumber.tasktype", "!=", TaskTypeEnum.TASK_SET.getType());
        // 分别代表 计划id 组织id 查询类型：状态&任务类型
        Map<Long, Integer> doingTasks = new HashMap<>(10); // 业务系统对应的  正在进行中的任务数
        try (DataSet taskEntryDs = QueryServiceHelper.queryDataSet("TaskStatusFormPlugin.getAllMessage", "fcc_checkout_flow_detail", "taskentry.id,taskentry.tasknumber.bizsystem", new QFilter[]{planFilter, orgIdFilter, statusFilter, typeFilter}, "")) {
            for (Row row : taskEntryDs) {
                // Counts rows per system id. For example, three matching rows for system 7 and one
                // for system 9 give {7=3, 9=1}.
                Long bizsystemId = row.getLong("taskentry.tasknumber.bizsystem");
                if (doingTasks.containsKey(bizsystemId)) {
                    doingTasks.put(bizsystemId, doingTasks.get(bizsystemId) + 1);
                } else {
                    doingTasks.put(bizsystemId, 1);
                }
            }
        }

        // All module rows must be merged before any percentage is computed, so that the rates use
        // summed totals and not a single row's numbers.
        for (Map<String, Object> modul : checkFlowDts) {
            fullData(modul, doingTasks, allMessage);
        }

        // The second pass adds the two percentage keys to each system's map in place.
        for (Map.Entry<Long, Map<String, Integer>> entry : allMessage.entrySet()) {
            fullData(entry);
        }
        return allMessage;
    }

    /**
     * Rates are rounded half up to whole numbers. For example, total 12, success 8 and failed 1
     * give 8/12*100 = 66.67 → 67 and 1/12*100 = 8.33 → 8. A missing or zero total leaves both
     * rates at 0.
     */
    public void fullData(Map.Entry<Long, Map<String, Integer>> entry) {
        // 计算完成率和失败率
        Map<String, Integer> taskNumMap = entry.getValue();
        // 原始数据有各个状态的任务数量, 这里还需要单独算出两个比率
        double taskDonePercent = 0, taskFailPercent = 0;
        if (taskNumMap.get("biztasknum") != null && taskNumMap.get("biztasknum") != 0) {
            taskDonePercent = taskNumMap.get("bizsuccessnum") * 1.0 / taskNumMap.get("biztasknum") * 100;
            taskFailPercent = taskNumMap.get("bizfailednum") * 1.0 / taskNumMap.get("biztasknum") * 100;
        }
        taskNumMap.put("successPercent", (int) Math.round(taskDonePercent));
        taskNumMap.put("failPercent", (int) Math.round(taskFailPercent));
    }

    /**
     * Merges one module-entry row into allMessage, summing counts by system id. The first row of a
     * system takes its whole in-progress count from doingTasks.
     */
    public void fullData(Map<String, Object> modul, Map<Long, Integer> doingTasks, LinkedHashMap<Long, Map<String, Integer>> allMessage) {
        // These casts depend on getStringObjectMap having stored a Long id and Integer counts
        // under the same keys.
        Long bizsystemtype = (Long) modul.get("modelentry.bizsystemtype");
        int biztasknum = (Integer) modul.get("modelentry.biztasknum");
        int bizsuccessnum = (Integer) modul.get("modelentry.bizsuccessnum");
        int bizfailednum = (Integer) modul.get("modelentry.bizfailednum");
        int bizwarnnum = (Integer) modul.get("modelentry.bizwarnnum");

        int bizdoingnum = 0;
        // The in-progress count is removed on first use, so later rows for the same system add 0
        // and the count is added only once in total.
        if (doingTasks.containsKey(bizsystemtype)) {
            bizdoingnum = doingTasks.remove(bizsystemtype);
        }
        // Not-started is whatever the total leaves over. For example, total 10, success 4, failed
        // 1, warn 1 and doing 2 give 2. The result is not clamped, so it goes negative when the
        // other counts exceed the total.
        int biznotstartnum = biztasknum - bizsuccessnum - bizfailednum - bizwarnnum - bizdoingnum;
        // An existing entry is updated key by key; a new system gets a fresh map with all six
        // count keys.
        if (allMessage.containsKey(bizsystemtype)) {
            Map<String, Integer> taskNumMap = allMessage.get(bizsystemtype);
            taskNumMap.put("biztasknum", taskNumMap.get("biztasknum") + biztasknum);
            taskNumMap.put("bizsuccessnum", taskNumMap.get("bizsuccessnum") + bizsuccessnum);
            taskNumMap.put("bizfailednum", taskNumMap.get("bizfailednum") + bizfailednum);
            taskNumMap.put("bizwarnnum", taskNumMap.get("bizwarnnum") + bizwarnnum);
            taskNumMap.put("biznotstartnum", taskNumMap.get("biznotstartnum") + biznotstartnum);
            taskNumMap.put("bizdoingnum", taskNumMap.get("bizdoingnum") + bizdoingnum);
        } else {
            Map<String, Integer> taskNumMap = new HashMap<>(6);
            taskNumMap.put("biztasknum", biztasknum);
            taskNumMap.put("bizsuccessnum", bizsuccessnum);
            taskNumMap.put("bizfailednum", bizfailednum);
            taskNumMap.put("bizwarnnum", bizwarnnum);
            taskNumMap.put("biznotstartnum", biznotstartnum);
            taskNumMap.put("bizdoingnum", bizdoingnum);
            allMessage.put(bizsystemtype, taskNumMap);
        }
    }

    /**
     * Copies one row's fields into a map under the same field names, so the values stay usable
     * after the try-with-resources block closes the DataSet. A null count would fail when unboxed
     * to int.
     */
    public Map<String, Object> getStringObjectMap(Row row) {
        Long bizsystemtype = row.getLong("modelentry.bizsystemtype");
        int biztasknum = row.getInteger("modelentry.biztasknum");
        int bizsuccessnum = row.getInteger("modelentry.bizsuccessnum");
        int bizfailednum = row.getInteger("modelentry.bizfailednum");
        int bizwarnnum = row.getInteger("modelentry.bizwarnnum");


        Map<String, Object> rowMap = new HashMap<>(4);
        rowMap.put("modelentry.bizsystemtype", bizsystemtype);
        rowMap.put("modelentry.biztasknum", biztasknum);
        rowMap.put("modelentry.bizsuccessnum", bizsuccessnum);
        rowMap.put("modelentry.bizfailednum", bizfailednum);
        rowMap.put("modelentry.bizwarnnum", bizwarnnum);
        return rowMap;
    }

}
