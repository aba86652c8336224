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
        List<BigDecimal> data1 = new ArrayList<>(moduleMessage.size());
        List<BigDecimal> data2 = new ArrayList<>(moduleMessage.size());
        List<BigDecimal> data3 = new ArrayList<>(moduleMessage.size());
        List<BigDecimal> data4 = new ArrayList<>(moduleMessage.size());
        List<BigDecimal> data5 = new ArrayList<>(moduleMessage.size());
        List<Double> lineData1 = new ArrayList<>(moduleMessage.size());
        List<Double> lineData2 = new ArrayList<>(moduleMessage.size());
        for (String xName : xCategoryList) {
            Long xId = xCategoryListNameToId.get(xName);
            // numMap is never missing, because bizTypes was loaded with an id filter built from
            // moduleMessage's own keys. Every key read below is filled by the two fullData
            // methods.
            Map<String, Integer> numMap = moduleMessage.get(xId);
            data1.add(BigDecimal.valueOf(numMap.get("bizsuccessnum")));
            data2.add(BigDecimal.valueOf(numMap.get("biznotstartnum")));
            data3.add(BigDecimal.valueOf(numMap.get("bizdoingnum")));
            data4.add(BigDecimal.valueOf(numMap.get("bizfailednum")));
            data5.add(BigDecimal.valueOf(numMap.get("bizwarnnum")));
            // The percentages are stored as rounded Integers, so they reach the line series as
            // whole-number doubles, for example 67.0.
            lineData1.add(Double.valueOf(numMap.get("successPercent")));
            lineData2.add(Double.valueOf(numMap.get("failPercent")));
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
        Map<String, Object> lableStyle = new HashMap<String, Object>(2);
        lableStyle.put("interval", 0);
        lableStyle.put("rotate", "45");
        xAxis.setPropValue("axisLabel", lableStyle);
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
        BarSeries valueSeries = chart.createSeries(ResManager.loadKDString("已完成", "SubModuleFormPlugin_0", "fi-fcc-formplugin"));
        valueSeries.setData(data1.toArray(new BigDecimal[0]));
        valueSeries.setBarWidth("10%");
        valueSeries.setColor(GREEN_COLOR);

        Map labelDataMap = new HashMap<String, Object>(1);
        labelDataMap.put("show", false); // 柱状label 不展示
        valueSeries.setPropValue("label", labelDataMap);

        Map<String, Object> emphasisDataMap = new HashMap<String, Object>(1);
        Map<String, Object> emphasisLabeDatalMap = new HashMap<String, Object>(3);
        emphasisLabeDatalMap.put("show", true);
        emphasisLabeDatalMap.put("color", BLACK_COLOR);
        emphasisDataMap.put("label", emphasisLabeDatalMap);
        valueSeries.setPropValue("emphasis", emphasisDataMap);


        // Same settings as the completed series, fed with the not-started counts worked out by
        // subtraction in fullData.
        BarSeries valueSeries2 = chart.createSeries(ResManager.loadKDString("未开始", "SubModuleFormPlugin_1", "fi-fcc-formplugin"));
        valueSeries2.setData(data2.toArray(new BigDecimal[0]));
        valueSeries2.setBarWidth("10%");
        valueSeries2.setColor(GREY_COLOR);

        Map labelDataMap2 = new HashMap<String, Object>(1);
        labelDataMap2.put("show", false); // 柱状label 不展示
        valueSeries2.setPropValue("label", labelDataMap2);

        Map<String, Object> emphasisDataMap2 = new HashMap<String, Object>(1);
        Map<String, Object> emphasisLabeDatalMap2 = new HashMap<String, Object>(3);
        emphasisLabeDatalMap2.put("show", true);
        emphasisLabeDatalMap2.put("color", BLACK_COLOR);
        emphasisDataMap2.put("label", emphasisLabeDatalMap2);
        valueSeries2.setPropValue("emphasis", emphasisDataMap2);

        // In-progress bars, fed with the counts taken from the taskentry query in getAllMessage.
        BarSeries valueSeries5 = chart.createSeries(ResManager.loadKDString("进行中", "WorkBenchFormUtils_2", "fi-fcc-formplugin"));
        valueSeries5.setData(data3.toArray(new BigDecimal[0]));
        valueSeries5.setBarWidth("10%");
        valueSeries5.setColor(BLUE_COLOR);

        Map labelDataMap5 = new HashMap<String, Object>(1);
        labelDataMap5.put("show", false); // 柱状label 不展示
        valueSeries5.setPropValue("label", labelDataMap5);

        Map<String, Object> emphasisDataMap5 = new HashMap<String, Object>(1);
        Map<String, Object> emphasisLabeDatalMap5 = new HashMap<String, Object>(3);
        emphasisLabeDatalMap5.put("show", true);
        emphasisLabeDatalMap5.put("color", BLACK_COLOR);
        emphasisDataMap5.put("label", emphasisLabeDatalMap5);
        valueSeries5.setPropValue("emphasis", emphasisDataMap5);

        // Failed-task bars in red, with the same hidden label and hover behaviour.
        BarSeries valueSeries3 = chart.createSeries(ResManager.loadKDString("失败", "SubModuleFormPlugin_2", "fi-fcc-formplugin"));
        valueSeries3.setData(data4.toArray(new BigDecimal[0]));
        valueSeries3.setBarWidth("10%");
        valueSeries3.setColor(RED_COLOR);

        Map labelDataMap3 = new HashMap<String, Object>(1);
        labelDataMap3.put("show", false); // 柱状label 不展示
        valueSeries3.setPropValue("label", labelDataMap3);

        Map<String, Object> emphasisDataMap3 = new HashMap<String, Object>(1);
        Map<String, Object> emphasisLabeDatalMap3 = new HashMap<String, Object>(3);
        emphasisLabeDatalMap3.put("show", true);
        emphasisLabeDatalMap3.put("color", BLACK_COLOR);
        emphasisDataMap3.put("label", emphasisLabeDatalMap3);
        valueSeries3.setPropValue("emphasis", emphasisDataMap3);

        // Warning-count bars in yellow, the last of the five bar series.
        BarSeries valueSeries4 = chart.createSeries(ResManager.loadKDString("提示", "SubModuleFormPlugin_5", "fi-fcc-formplugin"));
        valueSeries4.setData(data5.toArray(new BigDecimal[0]));
        valueSeries4.setBarWidth("10%");
        valueSeries4.setColor(YELLOW_COLOR);

        Map labelDataMap4 = new HashMap<String, Object>(1);
        labelDataMap4.put("show", false); // 柱状label 不展示
        valueSeries4.setPropValue("label", labelDataMap4);

        Map<String, Object> emphasisDataMap4 = new HashMap<String, Object>(1);
        Map<String, Object> emphasisLabeDatalMap4 = new HashMap<String, Object>(3);
        emphasisLabeDatalMap4.put("show", true);
        emphasisLabeDatalMap4.put("color", BLACK_COLOR);
        emphasisDataMap4.put("label", emphasisLabeDatalMap4);
        valueSeries4.setPropValue("emphasis", emphasisDataMap4);

        // Created through createPieSeries, but its type property is overridden to "line" and bound
        // to the right percentage axis, so it draws as a line over the bars.
        PieSeries series = chart.createPieSeries(ResManager.loadKDString("实际完成率", "SubModuleFormPlugin_3", "fi-fcc-formplugin"));
        series.setPropValue("type", "line");
        series.setPropValue("yAxisIndex", 1);

        Map labelMap = new HashMap<String, Object>(1);
        labelMap.put("show", false); // 百分比label 不展示
        series.setPropValue("label", labelMap);

        Map<String, Object> emphasisMap = new HashMap<String, Object>(1);
        Map<String, Object> emphasisLabelMap = new HashMap<String, Object>(3);
        emphasisLabelMap.put("show", true);
        // On hover the point's value is shown with a percent sign, for example 67%.
        emphasisLabelMap.put("formatter", "{c}%");
        emphasisLabelMap.put("color", "green");
        emphasisMap.put("label", emphasisLabelMap);
        series.setPropValue("emphasis", emphasisMap);

        Map itemStyleMap = new HashMap<String, Object>(1);
        itemStyleMap.put("color", "green");
        series.setPropValue("itemStyle", itemStyleMap);

        Map lineStyleMap = new HashMap<String, Object>(1);
        lineStyleMap.put("color", "green");
        series.setPropValue("lineStyle", lineStyleMap);

        // The data is set as a raw property, in the same category order as the bars.
        series.setPropValue("data", lineData1.toArray(new Double[0]));

        Map legendMap = new HashMap();
        String[] legendData = {ResManager.loadKDString("实际完成率", "SubModuleFormPlugin_3", "fi-fcc-formplugin")};
        legendMap.put("data", legendData);
        legendMap.put("top", "10%");
        series.setPropValue("legend", legendMap);

        // Failure-rate line: red, dashed, on the same right axis. Its tooltip fires on the whole
        // axis rather than a single point.
        PieSeries series2 = chart.createPieSeries(ResManager.loadKDString("失败率", "SubModuleFormPlugin_4", "fi-fcc-formplugin"));
        series2.setPropValue("type", "line");
        series2.setPropValue("yAxisIndex", 1);

        Map labelMap2 = new HashMap<String, Object>(1);
        labelMap2.put("show", false); // 百分比label 不展示
        series2.setPropValue("label", labelMap2);

        Map<String, Object> emphasisMap2 = new HashMap<String, Object>(1);
        Map<String, Object> emphasisLabelMap2 = new HashMap<String, Object>(3);
        emphasisLabelMap2.put("show", true);
        emphasisLabelMap2.put("formatter", "{c}%");
        emphasisLabelMap2.put("color", "red");
        emphasisMap2.put("label", emphasisLabelMap2);
        series2.setPropValue("emphasis", emphasisMap2);

        Map tipMap2 = new HashMap<String, Object>(1);
        tipMap2.put("trigger", "axis");
        series2.setPropValue("tooltip", tipMap2);

        Map itemStyleMap2 = new HashMap<String, Object>(1);
        itemStyleMap2.put("color", "red");
        series2.setPropValue("itemStyle", itemStyleMap2);

        Map lineStyleMap2 = new HashMap<String, Object>(2);
        lineStyleMap2.put("color", "red");
        lineStyleMap2.put("type", "dashed");
        series2.setPropValue("lineStyle", lineStyleMap2);

        series2.setPropValue("data", lineData2.toArray(new Double[0]));

        Map legendMap2 = new HashMap();
        String[] legendData2 = {ResManager.loadKDString("失败率", "SubModuleFormPlugin_4", "fi-fcc-formplugin")};
        legendMap2.put("data", legendData2);
        legendMap2.put("top", "10%");
        series2.setPropValue("legend", legendMap2);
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
