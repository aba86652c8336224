/*
 * Builds the month-end close supervision overview for the plan selected in the "checkout_plan"
 * field. beforeBindData calls getAllOrgMessage, which reads the plan's leaf organisations and
 * their checkout flow detail rows. It returns closed and open organisation counts, the closed
 * rate, the total task count and the task completion percentage, and the page shows these in
 * labels and a progress bar. The closed and open organisation id sets go into the page cache as
 * JSON, and click reads them back to open the organisation workbench in a new tab. pageRelease
 * removes the shared "planId" app cache entry when this is the last supervision page left open.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * @Description 数据总览（结账监督）
 */
public class OverViewFormPlugin extends AbstractFormPlugin {

    /**
     * These keys name both the overview controls and the entries of the map returned by
     * getAllOrgMessage, so one string links a computed value to the control that shows it.
     */
    private static String CLOSEORGNUM = "closeorgnum";
    private static String NOTCLOSEORGNUM = "notcloseorgnum";
    private static String CLOSEORGRATE = "closeorgrate";
    private static String TOTALTASKNUM = "totaltasknum";
    private static String TASKRATE = "taskrate";

    /**
     * Keys for the organisation id sets. They are used in the getAllOrgMessage result and in the
     * page cache, which beforeBindData writes and click reads.
     */
    private static String CLOSEORGS = "closeOrgs";
    private static String NOTCLOSEORGS = "notCloseOrgs";

    private static final String CHECKOUT_PLAN = "checkout_plan";

    /**
     * Form id that pageRelease counts among the open pages to decide whether the shared plan cache
     * can be dropped.
     */
    private static String FCC_SUPERVISORY = "fcc_supervisory";

    /**
     * These hold the same strings as CLOSEORGNUM and NOTCLOSEORGNUM, so the count labels
     * themselves are the clickable controls.
     */
    private static final String LAB_CLOSEORGNUM = "closeorgnum";
    private static final String LAB_NOTCLOSEORGNUM = "notcloseorgnum";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] { LAB_CLOSEORGNUM, LAB_NOTCLOSEORGNUM });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject plan = (DynamicObject) getModel().getValue(CHECKOUT_PLAN);
        // With no plan, no labels are filled and nothing is cached, so later clicks on the count
        // labels return early.
        if (null == plan) {
            return;
        }

        // 组织全局数据
        Map<String, Object> orgMessage = getAllOrgMessage(plan);
        // 关闭组织数量
        Label closeOrgNum_label = this.getView().getControl(CLOSEORGNUM);
        closeOrgNum_label.setText((String) orgMessage.get(CLOSEORGNUM));
        // 未关闭组织数量
        Label notCloseOrgNum_label = this.getView().getControl(NOTCLOSEORGNUM);
        notCloseOrgNum_label.setText((String) orgMessage.get(NOTCLOSEORGNUM));
        // 关闭组织占比
        Label closeOrgRate_label = this.getView().getControl(CLOSEORGRATE);
        closeOrgRate_label.setText((String) orgMessage.get(CLOSEORGRATE));
        // 任务数
        Label totalTaskNum_label = this.getView().getControl(TOTALTASKNUM);
        totalTaskNum_label.setText((String) orgMessage.get(TOTALTASKNUM));
        // 任务完成率
        ProgressBar taskrate_barap = this.getView().getControl(TASKRATE);
        // TASKRATE is the only entry stored as a boxed Integer for the progress bar. The other
        // label values are Strings.
        taskrate_barap.setPercent((int) orgMessage.get(TASKRATE));

        // 存储关闭组织id
        Set<Long> closeOrgs = (Set<Long>) orgMessage.get(CLOSEORGS);
        // The page cache stores only strings, so the id set is saved as JSON for click to parse
        // again on a later request.
        getView().getPageCache().put(CLOSEORGS, SerializationUtils.toJsonString(closeOrgs));
        // 存储未关闭组织id
        Set<Long> notCloseOrgs = (Set<Long>) orgMessage.get(NOTCLOSEORGS);
        getView().getPageCache().put(NOTCLOSEORGS, SerializationUtils.toJsonString(notCloseOrgs));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (LAB_CLOSEORGNUM.equals(key)) {
            // 打开工作台，展示关闭组织
            // 取出关闭组织
            String closeOrgsStr = getView().getPageCache().get(CLOSEORGS);
            // The cache is empty when no plan was bound. In that case the click does nothing.
            if (StringUtils.isEmpty(closeOrgsStr)) {
                return;
            }
            Set<Long> closeOrgs = SerializationUtils.fromJsonString(closeOrgsStr, Set.class);
            // An empty set means there are no organisations in that group, so no workbench tab is
            // opened.
            if (closeOrgs.isEmpty()) {
                return;
            }
            showOrgForm(closeOrgs);
        } else if (LAB_NOTCLOSEORGNUM.equals(key)) {
            String notCloseOrgsStr = getView().getPageCache().get(NOTCLOSEORGS);
            if (StringUtils.isEmpty(notCloseOrgsStr)) {
                return;
            }
            Set<Long> notCloseOrgs = SerializationUtils.fromJsonString(notCloseOrgsStr, Set.class);
            if (notCloseOrgs.isEmpty()) {
                return;
            }
            showOrgForm(notCloseOrgs);
        }
    }

    /**
     * Opens "fcc_workbench_org" as a new main tab and passes it a fixed "month_check" method, the
     * plan's month and the chosen organisation ids. It reads the plan again from the model, which
     * is set whenever ids were cached.
     */
    private void showOrgForm(Set<Long> orgIds) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcc_workbench_org");
        // 传递关账方式
        showParameter.setCustomParam("checkmethod", "month_check");
        // 传递月份
        DynamicObject plan = (DynamicObject) this.getView().getModel().getValue(CHECKOUT_PLAN);
        showParameter.setCustomParam("month", plan.get("month"));
        // 传递组织id
        showParameter.setCustomParam("filterOrgIds", orgIds);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public void pageRelease(EventObject e) {
        // 当前页面关闭时，若只剩这一个监督页面，清除缓存
        super.pageRelease(e);
        // Gathers the form id of every live page. It walks each app tab in the main view's "tabap"
        // control, and within each one the pages in its "_submaintab_" control. Views the session
        // no longer has are skipped.
        List<String> formList = new ArrayList<>(10);
        Tab tab = getView().getMainView().getControl("tabap");
        List<Control> applist = tab.getItems();
        for (Control c : applist) {
            String appId = c.getKey();
            SessionManager sm = SessionManager.getCurrent();
            IFormView formView = sm.getView(appId);
            if (formView != null) {
                Tab subTab = formView.getControl("_submaintab_");
                List<Control> pagelist = subTab.getItems();
                for (Control con : pagelist) {
                    String pageId = con.getKey();
                    IFormView pageView = sm.getView(pageId);
                    if (pageView != null) {
                        FormShowParameter fpage = pageView.getFormShowParameter();
                        String form = fpage.getFormId();
                        formList.add(form);
                    }
                }
            }
        }
        // 统计已打开的监督页面数量
        int frequency = Collections.frequency(formList, FCC_SUPERVISORY);
        // When exactly one supervision page is counted, "planId" is removed from the shared app
        // cache. With two or more open it is kept for the other pages.
        if (1 == frequency) {
            IAppCache appCache = AppCache.get("fi_fcc_supervison");
            appCache.remove("planId");
        }

    }

    /**
     * Computes the overview figures from the plan's leaf organisations and their checkout flow
     * detail rows. Every detail row counts once toward the closed or the open count, while the
     * task totals use only released rows.
     */
    private Map<String, Object> getAllOrgMessage(DynamicObject plan) {
        Map<String, Object> allMessage = new HashMap<>(6);
        QFilter planFilter = new QFilter("plan.id", QCP.equals, plan.getPkValue());
        // 只取末级组织
        QFilter leafFilter = new QFilter("isleaf", QCP.equals, true);
        List<Object> leafOrgIds = new ArrayList<>(8);
        // Collects ids of leaf organisations in the plan's organisation structure. Only these
        // organisations are counted.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_org_structure", "org.id",
                new QFilter[] { planFilter, leafFilter }, null)) {
            for (Row row : ds) {
                leafOrgIds.add(row.get("org.id"));
            }
        }
        QFilter orgIdFilter = new QFilter("org.id", QCP.in, leafOrgIds);
        List<Map<String, Object>> checkFlowDts = new ArrayList<>(10);
        Set<Long> closeOrgs = new HashSet<>(10);
        Set<Long> notCloseOrgs = new HashSet<>(10);
        try (DataSet checkFlowDs = QueryServiceHelper.queryDataSet("DataOverviewFormPlugin.getAllOrgMessage",
                "fcc_checkout_flow_detail", "org,tasknum,successnum,flowstatus",
                new QFilter[] { planFilter, orgIdFilter }, "")) {

            // The closed test here is the same one used for the counts below. An organisation id
            // lands in the closed set only if a row for it passes both checks.
            for (Row row : checkFlowDs) {
                int tasknum = row.getInteger("tasknum");
                int successnum = row.getInteger("successnum");
                String flowstatus = row.getString("flowstatus");
                Map<String, Object> rowMap = new HashMap<>(3);
                rowMap.put("tasknum", tasknum);
                rowMap.put("successnum", successnum);
                rowMap.put("flowstatus", flowstatus);
                checkFlowDts.add(rowMap);
                if (tasknum == successnum && CheckoutFlowStatusEnum.release.getType().equals(flowstatus)) {
                    closeOrgs.add(row.getLong("org"));
                } else {
                    notCloseOrgs.add(row.getLong("org"));
                }
            }

        }

        // 存储关闭账和未关闭账组织
        allMessage.put(CLOSEORGS, closeOrgs);
        allMessage.put(NOTCLOSEORGS, notCloseOrgs);

        // The counts are taken over the detail rows that were kept, one per row, separately from
        // the id sets built above.
        int closeOrgNum = 0;
        int notCloseOrgNum = 0;
        int totalTaskNum = 0;
        int totalSuccessTaskNum = 0;
        for (Map<String, Object> checkFlow : checkFlowDts) {
            int tasknum = (int) checkFlow.get("tasknum");
            int successnum = (int) checkFlow.get("successnum");
            String flowstatus = (String) checkFlow.get("flowstatus");
            // 任务数量相同且实例状态是发布，才说明关闭账成功
            if (tasknum == successnum && CheckoutFlowStatusEnum.release.getType().equals(flowstatus)) {
                closeOrgNum++;
            }
            // 总任务数量和成功数量是在流程实例状态是发布的情况下
            if (CheckoutFlowStatusEnum.release.getType().equals(flowstatus)) {
                totalTaskNum += tasknum;
                totalSuccessTaskNum += successnum;
            }
        }
        // Every row that is not closed is counted as open, including rows whose flow is not yet
        // released.
        notCloseOrgNum = checkFlowDts.size() - closeOrgNum;
        allMessage.put(CLOSEORGNUM, String.valueOf(closeOrgNum));
        allMessage.put(NOTCLOSEORGNUM, String.valueOf(notCloseOrgNum));

        double percentage = 100.0;
        // With no detail rows the rate stays at 100. Otherwise, for example, 3 closed of 4 rows
        // gives 75.0.
        if (checkFlowDts.size() != 0) {
            percentage = ((double) closeOrgNum / checkFlowDts.size()) * 100;
        }

        // "#.#" keeps at most one decimal and drops a trailing zero. So 75.0 becomes "75%", and 2
        // of 3 rows (66.66…) becomes "66.7%".
        DecimalFormat df = new DecimalFormat("#.#");
        String formattedPercentage = df.format(percentage);
        allMessage.put(CLOSEORGRATE, formattedPercentage + "%");

        double taskpercent = 100.0;
        // Only released rows feed these totals. With none the bar shows 100. For example, 7
        // successes out of 9 tasks gives 77.78, which rounds to 78.
        if (totalTaskNum != 0) {
            taskpercent = ((double) totalSuccessTaskNum / totalTaskNum) * 100;
        }
        // 四舍五入
        int roundedTaskPercent = (int) Math.round(taskpercent);
        allMessage.put(TASKRATE, roundedTaskPercent);
        allMessage.put(TOTALTASKNUM, String.valueOf(totalTaskNum));

        return allMessage;
    }
}
