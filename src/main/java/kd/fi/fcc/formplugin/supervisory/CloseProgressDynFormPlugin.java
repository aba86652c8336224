/*
 * Shows month-end close progress for the current close plan as one row per second-level
 * organisation group. Each row holds the group name, its leaf org count, a task completion bar and
 * an org closed bar. getAllOrgMessage groups leaf orgs by the second segment of their full name
 * and computes both percentages from flow detail rows. createDynamicFlex and createSecondFlex turn
 * that into flex panel metadata and fill a label-key to percent map. loadCustomControlMetas sends
 * the layout to the client, beforeBindData rebuilds it as runtime controls and sets the values,
 * and click opens the org workbench for the clicked group.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.ProgressBarAp;
import kd.bos.org.model.OrgSeparation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.formplugin.util.SupervisoryUtil;

/**
 * Every row control key is a fixed prefix plus the row index, and the same keys are rebuilt on
 * every call, so the build methods, beforeBindData and click must agree on the prefixes.
 */
public class CloseProgressDynFormPlugin extends AbstractFormPlugin {

    /**
     * Key prefix for the task percent label; row 0 becomes task_label0, which is also its key in
     * the label-to-percent map.
     */
    private static String TASK_LABEL = "task_label";

    private static String TASK_PROCESS = "task_progress";

    private static String ORG_LABEL = "org_label";

    private static String ORG_PROCESS = "org_progress";

    /**
     * Field on the parent view's model that holds the plan used when a row is clicked.
     */
    private static final String CHECKOUT_PLAN = "checkout_plan";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Called without a view; when no plan is returned, no rows are sent to the client.
        DynamicObject plan = SupervisoryUtil.getCloseMonthPlan(null);
        if (null == plan) {
            return;
        }
        // 获取初始化 所有的组合组织数据
        Map<String, Map> orgMessage = getAllOrgMessage(plan);
        // 标签与进度值的映射
        Map<String, Integer> labelToNum = new HashMap<>(20);
        // 创建VAP标签
        FlexPanelAp dynamicFlex = createDynamicFlex(orgMessage, labelToNum);

        if (dynamicFlex != null) {
            Map<String, Object> mapFlex = new HashMap<>();
            mapFlex.put("id", "flexpanelap");
            // Only the generated items are sent, attached to the existing container id
            // flexpanelap, so the rows become its direct children rather than a nested dynamicflex
            // panel; the percent map is not used here.
            mapFlex.put("items", dynamicFlex.createControl().get("items"));
            e.getItems().add(mapFlex);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The count labels keyed progressnumN also match this prefix and get a click listener, but
        // click finds no cached name for them, because names are cached only under progressN.
        if (e.getKey().startsWith("progress")) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject plan = SupervisoryUtil.getCloseMonthPlan(this.getView());
        if (null == plan) {
            return;
        }
        // 获取初始化 所有的组合组织数据
        Map<String, Map> orgMessage = getAllOrgMessage(plan);
        // 标签与进度值的映射
        Map<String, Integer> labelToNum = new HashMap<>(20);
        // 创建VAP标签
        FlexPanelAp dynamicFlex = createDynamicFlex(orgMessage, labelToNum);
        if (dynamicFlex != null) {
            // The same layout is built again here as runtime controls, since the metadata sent in
            // loadCustomControlMetas does not give the server-side view control objects.
            Container dynamicAp = this.getControl("flexpanelap");
            dynamicAp.getItems().addAll(((Container) dynamicFlex.buildRuntimeControl()).getItems());
            // Indexing the new items lets getControl below resolve keys such as task_label0 and
            // task_progress0.
            this.getView().createControlIndex(dynamicAp.getItems());
        }

        Map<String, List> allOrgToLeafMap = orgMessage.get("allOrgToLeafMap");
        // Rows are numbered 0 to size-1 in createDynamicFlex, so this count covers every built
        // row.
        int allOrgCount = allOrgToLeafMap.size();
        for (int i = 0; i < allOrgCount; ++i) {
            Label taskLabel = this.getView().getControl(TASK_LABEL + i);
            ProgressBar taskProcessBar = this.getView().getControl(TASK_PROCESS + i);
            String taskPercentStr = taskLabel.getKey();
            // labelToNum was filled by createSecondFlex during this same call, so the label key
            // maps straight to its rounded percent.
            if (labelToNum.containsKey(taskPercentStr)) {
                taskProcessBar.setPercent(labelToNum.get(taskPercentStr));
                taskLabel.setText(labelToNum.get(taskPercentStr) + "%");
            }

            Label orgLabel = this.getView().getControl(ORG_LABEL + i);
            ProgressBar orgProcessBar = this.getView().getControl(ORG_PROCESS + i);
            String orgPercentStr = orgLabel.getKey();
            if (labelToNum.containsKey(orgPercentStr)) {
                orgProcessBar.setPercent(labelToNum.get(orgPercentStr));
                orgLabel.setText(labelToNum.get(orgPercentStr) + "%");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.startsWith("progress")) {
            // The plan comes from the parent view's model, not from getCloseMonthPlan, so a click
            // only works when this form sits inside a parent that has that field.
            DynamicObject plan = (DynamicObject)this.getView().getParentView().getModel().getValue(CHECKOUT_PLAN);
            if (null == plan) {
                return;
            }
            // This grouping is not filtered by flow detail rows, so a click can open more leaf
            // orgs than the count shown on the row.
            Map<String, List<Long>> listenerOrgs = getListenerOrgs(plan);
            // The group name was cached under the clicked label key in createSecondFlex.
            String orgName = this.getView().getPageCache().get(key);
            if (StringUtils.isNotEmpty(orgName)) {
                List<Long> listenerOrgIds = listenerOrgs.get(orgName);
                if (listenerOrgIds.size() > 0) {
                    // The HashSet removes leaf ids that occur more than once in the group.
                    showOrgForm(new HashSet<>(listenerOrgIds));
                }
            }
        }
    }

    private void showOrgForm(Set<Long> orgIds) {
        // Opens the org workbench in a new main tab in month check mode, limited to the given org
        // ids.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcc_workbench_org");
        showParameter.setCustomParam("checkmethod", "month_check");
        DynamicObject plan = (DynamicObject)this.getView().getParentView().getModel().getValue(CHECKOUT_PLAN);
        // The plan is read again from the parent model to pass its month value.
        showParameter.setCustomParam("month", plan.get("month"));
        showParameter.setCustomParam("filterOrgIds", orgIds);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }


    /**
     * 通过数据动态创建VAP控件
     */
    private FlexPanelAp createDynamicFlex(Map<String, Map> orgMessage, Map<String, Integer> labelToNum) {
        Map<String, List> allOrgToLeafMap = orgMessage.get("allOrgToLeafMap");
        Map<String, Integer> allOrgToTaskprocessMap = orgMessage.get("allOrgToTaskprocessMap");
        Map<String, Integer> allOrgToOrgprocessMap = orgMessage.get("allOrgToOrgprocessMap");

        FlexPanelAp dynamicFlex = new FlexPanelAp();
        Style flexStyle = new Style();
        Padding flexPadding = new Padding();
        flexPadding.setTop("10px");
        flexStyle.setPadding(flexPadding);
        dynamicFlex.setStyle(flexStyle);
        dynamicFlex.setKey("dynamicflex");
        // The index is taken from the map's iteration order and becomes the suffix of every key in
        // that row.
        int i = 0;
        for (Map.Entry<String, List> entry : allOrgToLeafMap.entrySet()) {
            // A group without a computed percent is shown as 0 rather than failing on unboxing
            // null.
            FlexPanelAp secondFlex = createSecondFlex(entry.getKey(), entry.getValue().size(), i,
                    (allOrgToTaskprocessMap.get(entry.getKey()) == null) ? 0 : allOrgToTaskprocessMap.get(entry.getKey()),
                    (allOrgToOrgprocessMap.get(entry.getKey()) == null) ? 0 : allOrgToOrgprocessMap.get(entry.getKey()),
                    labelToNum);
            dynamicFlex.getItems().add(secondFlex);
            i++;
        }
        return dynamicFlex;
    }

    /**
     * 创建二级组合
     * @param taskProcess 流程管理进度
     * @param orgProcess 组织小组进度
     */
    private FlexPanelAp createSecondFlex(String name, int orgCount, int i, int taskProcess, int orgProcess,
                                         Map<String, Integer> labelToNum) {
        // 最外层Flex
        FlexPanelAp flex = new FlexPanelAp();
        // The row is 50px high, and its four columns take 25%, 15%, 30% and 30% of its width.
        flex.setKey("flex_process" + i);
        flex.setAlignItems("center");
        flex.setJustifyContent("center");
        flex.setGrow(0);
        flex.setShrink(0);
        flex.setHeight(new LocaleString("50px"));
        flex.setWidth(new LocaleString("100%"));

        Style flexStyle = new Style();
        Padding flexPadding = new Padding();
        flexPadding.setRight("10px");
        flexStyle.setPadding(flexPadding);

        Style labelStyle = new Style();
        Padding labelPadding = new Padding();
        labelPadding.setBottom("5px");
        labelStyle.setPadding(labelPadding);

        // 组织的控件标题
        FlexPanelAp orgFlex = new FlexPanelAp();
        orgFlex.setKey("flex_org" + i);
        orgFlex.setAlignItems("center");
        orgFlex.setJustifyContent("flex-start");
        orgFlex.setWidth(new LocaleString("25%"));
        orgFlex.setStyle(flexStyle);

        LabelAp orgLab = new LabelAp();
        // The key progressN is what onGetControl and click match, and the group name is cached
        // under it.
        orgLab.setId("progress" + i);
        orgLab.setKey("progress" + i);
        orgLab.setClickable(true);
        orgLab.setName(new LocaleString(name));
        IFormView view = getView();
        // The name is cached only when a view exists; if it is not, a click on this label opens
        // nothing.
        if (null != view) {
            view.getPageCache().put("progress" + i, name);
        }
        orgFlex.getItems().add(orgLab);
        flex.getItems().add(orgFlex);

        // 组织的控件数量
        FlexPanelAp countFlex = new FlexPanelAp();
        countFlex.setKey("flex_count" + i);
        countFlex.setAlignItems("center");
        countFlex.setJustifyContent("flex-start");
        countFlex.setWidth(new LocaleString("15%"));
        countFlex.setStyle(flexStyle);

        LabelAp countLab = new LabelAp();
        countLab.setId("progressnum" + i);
        countLab.setKey("progressnum" + i);
        // 各组织的组织数量
        countLab.setName(new LocaleString(String.valueOf(orgCount)));
        countFlex.getItems().add(countLab);
        flex.getItems().add(countFlex);


        // 任务进度标题
        FlexPanelAp taskProgressFlex = new FlexPanelAp();
        taskProgressFlex.setKey("flex_task_progress" + i);
        taskProgressFlex.setAlignItems("center");
        taskProgressFlex.setJustifyContent("flex-end");
        taskProgressFlex.setWidth(new LocaleString("30%"));
        taskProgressFlex.setStyle(flexStyle);

        LabelAp taskProgressLab = new LabelAp();
        taskProgressLab.setId(TASK_LABEL + i);
        taskProgressLab.setKey(TASK_LABEL + i);
        taskProgressLab.setStyle(labelStyle);
        // This sets the initial text in metadata, and the value is also put in labelToNum so
        // beforeBindData can set the runtime label and the bar.
        taskProgressLab.setName(new LocaleString(taskProcess + "%"));
        taskProgressFlex.getItems().add(taskProgressLab);
        labelToNum.put(TASK_LABEL + i, taskProcess);

        // 各组织的 流程进度进度
        ProgressBarAp taskProgress = new ProgressBarAp();
        // No percent is set on the bar metadata; beforeBindData sets it from labelToNum.
        taskProgress.setId(TASK_PROCESS + i);
        taskProgress.setKey(TASK_PROCESS + i);
        taskProgress.setWidth(new LocaleString("100%"));
        taskProgressFlex.getItems().add(taskProgress);
        flex.getItems().add(taskProgressFlex);

        // 组织小组进度标题
        FlexPanelAp orgProgressFlex = new FlexPanelAp();
        orgProgressFlex.setKey("flex_org_progress" + i);
        orgProgressFlex.setAlignItems("center");
        orgProgressFlex.setJustifyContent("flex-end");
        // Unlike the other columns, this last column gets no right padding style.
        orgProgressFlex.setWidth(new LocaleString("30%"));

        LabelAp orgProgressLab = new LabelAp();
        orgProgressLab.setId(ORG_LABEL + i);
        orgProgressLab.setKey(ORG_LABEL + i);
        orgProgressLab.setStyle(labelStyle);
        orgProgressLab.setName(new LocaleString(orgProcess + "%"));
        orgProgressFlex.getItems().add(orgProgressLab);
        labelToNum.put(ORG_LABEL + i, orgProcess);

        // 各组织的组织进度
        ProgressBarAp orgProgress = new ProgressBarAp();
        orgProgress.setId(ORG_PROCESS + i);
        orgProgress.setKey(ORG_PROCESS + i);
        orgProgress.setWidth(new LocaleString("100%"));
        orgProgressFlex.getItems().add(orgProgress);

        flex.getItems().add(orgProgressFlex);

        return flex;
    }

    /**
     * 获取总数据
     * @return Map<String, Map>, 包含 allOrgToLeafMap(组合组织/叶子组织, 一对多)、allOrgToTaskprocessMap、allOrgToOrgprocessMap
     */
    private Map<String, Map> getAllOrgMessage(DynamicObject plan) {
        Map<String, Map> allMessage = new HashMap<>(3);
        // Both queries are limited to this plan.
        QFilter planFilter = new QFilter("plan.id", "=", plan.getPkValue());
        QFilter groupFilter = new QFilter("level", "=", 2);
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        // Returns leaf structure nodes keyed by primary key, each with its org reference.
        Map<Object, DynamicObject> leafOrgs = BusinessDataServiceHelper.loadFromCache("fcc_org_structure",
                "number,name,longnumber,fullname,org,level,isleaf", new QFilter[]{planFilter, leafFilter});
        // 初始化的固定容量，方便后面性能
        final int size = 8;
        List<Object> leafOrgIds = new ArrayList<>(size);
        for (Map.Entry<Object, DynamicObject> entry : leafOrgs.entrySet()) {
            leafOrgIds.add(entry.getValue().getDynamicObject("org").getPkValue());
        }

        // Flow detail rows are fetched only for these leaf orgs.
        QFilter orgIdFilter = new QFilter("org.id", "in", leafOrgIds);
        // The copy is iterated first to collect org ids, which leaves checkFlowDs for the second
        // pass below.
        try (DataSet checkFlowDs =
                     QueryServiceHelper.queryDataSet("CloseProgressDynFormPlugin.getAllOrgMessage",
                             "fcc_checkout_flow_detail",
                             "id,org,plan,flowstatus,tasknum,successnum",
                             new QFilter[]{planFilter, orgIdFilter}, ""); DataSet ds = checkFlowDs.copy()) {
            // Holds the org of every flow row, whatever its status, and may contain duplicates.
            List<Long> releaseOrgId = new ArrayList<>(10);
            for (Row row : ds) {
                Long orgId = row.getLong("org");
                // orgId可能重复
                releaseOrgId.add(orgId);
            }

            // 获取组合小组名分隔符
            OrgSeparation orgSeparation = OrgUnitServiceHelper.getOrgSeparation();
            String fullNameSep = orgSeparation.getFullNameSep();
            // The separator length is used to skip past the separator when cutting out the group
            // name.
            int length = fullNameSep.length();

            // 叶子组织 可能会重复
            Map<String, List<Long>> allOrgToLeafMap = new HashMap<>(size);
            for (Map.Entry<Object, DynamicObject> leafEntry : leafOrgs.entrySet()) {
                DynamicObject leafOrg = leafEntry.getValue();
                String longname = leafOrg.getString("fullname");
                String secondName = "";
                // With separator "_", "Root_GroupA_Leaf1" yields GroupA and "Root_GroupA" yields
                // GroupA, while "Root" has no separator and is skipped.
                int firstUnderscoreIndex = longname.indexOf(fullNameSep);
                int secondUnderscoreIndex = longname.indexOf(fullNameSep, firstUnderscoreIndex + length);
                if (firstUnderscoreIndex == -1) {
                    continue;
                }
                if (secondUnderscoreIndex == -1) {
                    secondName = longname.substring(firstUnderscoreIndex + length);
                } else {
                    secondName = longname.substring(firstUnderscoreIndex + length, secondUnderscoreIndex);
                }
                if (allOrgToLeafMap.containsKey(secondName)) {
                    allOrgToLeafMap.get(secondName).add(leafOrg.getDynamicObject("org").getLong("id"));
                } else {
                    // Each group maps to a list of leaf org ids; the same id can appear more than
                    // once.
                    List<Long> leafIds = new ArrayList<>(allOrgToLeafMap.size());
                    leafIds.add(leafOrg.getDynamicObject("org").getLong("id"));
                    allOrgToLeafMap.put(secondName, leafIds);
                }
            }

            // 将流程中没有值的组织过滤出去
            allOrgToLeafMap.entrySet().removeIf(orgEntry ->  {
                // Each group list is replaced by only the ids that have a flow row, and a group
                // left empty is removed, so it never gets a row.
                List filteredList = new ArrayList<>();
                for (Long id : orgEntry.getValue()) {
                    if (releaseOrgId.contains(id)) {
                        filteredList.add(id);
                    }
                }
                orgEntry.setValue(filteredList);
                return filteredList.isEmpty();
            });

            allMessage.put("allOrgToLeafMap", allOrgToLeafMap);

            // 组合组织->流程
            Map<String, List<Map<String, Object>>> allOrgToCheckFlowMap = new HashMap<>(size);
            // Each flow row is added to every group whose list holds its org, so an org under two
            // groups counts in both.
            for (Row row : checkFlowDs) {
                Long orgId = row.getLong("org");
                int tasknum = row.getInteger("tasknum");
                int successnum = row.getInteger("successnum");
                String flowstatus = row.getString("flowstatus");
                Map<String, Object> rowMap = new HashMap<>(3);
                rowMap.put("tasknum", tasknum);
                rowMap.put("successnum", successnum);
                rowMap.put("flowstatus", flowstatus);
                for (Map.Entry<String, List<Long>> entry : allOrgToLeafMap.entrySet()) {
                    if (entry.getValue().contains(orgId)) {
                        if (allOrgToCheckFlowMap.containsKey(entry.getKey())) {
                            allOrgToCheckFlowMap.get(entry.getKey()).add(rowMap);
                        } else {
                            List<Map<String, Object>> checkFlowDts = new ArrayList<>(allOrgToLeafMap.size());
                            checkFlowDts.add(rowMap);
                            allOrgToCheckFlowMap.put(entry.getKey(), checkFlowDts);
                        }
                    }
                }
            }

            Map<String, Integer> allOrgToTaskprocessMap = new HashMap<>(size);
            Map<String, Integer> allOrgToOrgprocessMap = new HashMap<>(size);
            for (Map.Entry<String, List<Map<String, Object>>> entry : allOrgToCheckFlowMap.entrySet()) {
                String secondName = entry.getKey();
                List<Map<String, Object>> checkFlowDtss = entry.getValue();
                // The task percent is taken as computed; the org percent is computed here from
                // closed rows over all rows of the group.
                Map<String, Integer> processMap = getProcessByCheckFlow(checkFlowDtss);
                allOrgToTaskprocessMap.put(secondName, processMap.get("taskpercent"));
                int closenum = processMap.get("orgclosenum");
                double orgpercent = 100;
                // Every group entry is created with at least one row, so the 100 fallback only
                // covers an empty list.
                if (checkFlowDtss.size() != 0) {
                    orgpercent = ((double) closenum / (double) checkFlowDtss.size()) * 100;
                }
                // Math.round returns a long here, which is narrowed to int; for example 1 closed
                // row out of 3 gives 33.33, which becomes 33.
                int roundedOrgPercent = (int) Math.round(orgpercent);
                allOrgToOrgprocessMap.put(secondName, roundedOrgPercent);
            }

            allMessage.put("allOrgToTaskprocessMap", allOrgToTaskprocessMap);
            allMessage.put("allOrgToOrgprocessMap", allOrgToOrgprocessMap);
        }

        return allMessage;
    }

    /**
     * 获取状全部父组织下映射的组织
     * @return 全部父组织下映射的组织
     */
    private Map<String, List<Long>> getListenerOrgs(DynamicObject plan) {
        // Uses the same filters and separator parsing as getAllOrgMessage, without the flow detail
        // filtering.
        QFilter planFilter = new QFilter("plan.id", "=", plan.getPkValue());
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        Map<String, List<Long>> allOrgToLeafMap = new HashMap<>(8);
        OrgSeparation orgSeparation = OrgUnitServiceHelper.getOrgSeparation();
        String fullNameSep = orgSeparation.getFullNameSep();
        int length = fullNameSep.length();
        // Fetches only the full name and org id of each leaf node for the plan.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "fcc_org_structure", "fullname,org.id", new QFilter[]{planFilter, leafFilter},
                null)) {
            for (Row leafOrg : ds) {
                String longname = leafOrg.getString("fullname");
                String secondName = "";
                int firstUnderscoreIndex = longname.indexOf(fullNameSep);
                int secondUnderscoreIndex = longname.indexOf(fullNameSep, firstUnderscoreIndex + length);
                if (firstUnderscoreIndex == -1) {
                    continue;
                }
                if (secondUnderscoreIndex == -1) {
                    secondName = longname.substring(firstUnderscoreIndex + length);
                } else {
                    secondName = longname.substring(firstUnderscoreIndex + length, secondUnderscoreIndex);
                }
                if (allOrgToLeafMap.containsKey(secondName)) {
                    allOrgToLeafMap.get(secondName).add(leafOrg.getLong("org.id"));
                } else {
                    List<Long> leafIds = new ArrayList<>(allOrgToLeafMap.size());
                    leafIds.add(leafOrg.getLong("org.id"));
                    allOrgToLeafMap.put(secondName, leafIds);
                }
            }
        }
        return allOrgToLeafMap;
    }

    /**
     * 获取进度， 主要是通过组织流程
     */
    private Map<String, Integer> getProcessByCheckFlow(List<Map<String, Object>> checkFlowDtss) {
        Map<String, Integer> processMap = new HashMap<>(2);
        // 总共任务数
        int total = 0;
        // 总共完成数
        int successTotal = 0;
        // 关闭的组织数
        int closenum = 0;
        for (Map<String, Object> checkFlow : checkFlowDtss) {
            int tasknum = (int)checkFlow.get("tasknum");
            int successnum = (int)checkFlow.get("successnum");
            String flowstatus = (String)checkFlow.get("flowstatus");
            // Only rows whose status equals the release type add to the task totals; rows with any
            // other status add nothing.
            if (CheckoutFlowStatusEnum.release.getType().equals(flowstatus)) {
                successTotal += successnum;
                total += tasknum;
            }
            // A row counts as closed when it is released and all of its tasks succeeded.
            if (tasknum == successnum && CheckoutFlowStatusEnum.release.getType().equals(flowstatus)) {
                ++closenum;
            }
        }
        // For released rows (10,7) and (5,5) plus an unreleased row (4,0), the result is 12/15 =
        // 80% with one closed row; if no task is released, the result is 100.
        double taskpercent = 100;
        if (total != 0) {
            taskpercent = ((double) successTotal/ (double)total) * 100;
        }
        int roundedTaskPercent = (int) Math.round(taskpercent);
        processMap.put("taskpercent", roundedTaskPercent);
        processMap.put("orgclosenum", closenum);
        return processMap;
    }

}
