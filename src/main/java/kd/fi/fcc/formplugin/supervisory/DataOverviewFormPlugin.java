/*
 * Builds a month-end close summary for the current close plan and shows it in four labels and a
 * progress bar. When the form is about to bind data, beforeBindData asks SupervisoryUtil for the
 * plan and then calls getAllOrgMessage. That method first collects the plan's leaf organizations,
 * then reads their released checkout flow rows and turns them into counts and percentages. The
 * results come back in a map whose keys are also the control keys.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.formplugin.util.SupervisoryUtil;

public class DataOverviewFormPlugin extends AbstractFormPlugin {
    /**
     * Each constant is used twice: as the key of a control on the form and as the key of the
     * matching value in the map from getAllOrgMessage, so both must stay the same.
     */
    private static String CLOSEORGNUM = "closeorgnum";
    private static String NOTCLOSEORGNUM = "notcloseorgnum";
    private static String CLOSEORGRATE = "closeorgrate";
    private static String TOTALTASKNUM = "totaltasknum";
    private static String TASKRATE = "taskrate";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e); // 必须执行父类方法

        // 获取当前管控计划
        DynamicObject plan = SupervisoryUtil.getCloseMonthPlan(this.getView());
        // With no current plan the method returns early, so the controls keep whatever text they
        // were designed with.
        if (null == plan) {
            return;
        }
        // 获取所有相关机构信息
        final Map<String,Object>orgMessage = getAllOrgMessage(plan);
        // 填充控件
        Label closeOrgNum_label = this.getView().getControl(CLOSEORGNUM);
        closeOrgNum_label.setText((String) orgMessage.get(CLOSEORGNUM));

        Label notCloseOrgNum_label = this.getView().getControl(NOTCLOSEORGNUM);
        notCloseOrgNum_label.setText((String) orgMessage.get(NOTCLOSEORGNUM));

        Label closeOrgRate_label = this.getView().getControl(CLOSEORGRATE);
        closeOrgRate_label.setText((String) orgMessage.get(CLOSEORGRATE));

        Label totalTaskNum_label = this.getView().getControl(TOTALTASKNUM);
        totalTaskNum_label.setText((String) orgMessage.get(TOTALTASKNUM));

        ProgressBar taskrate_barap = this.getView().getControl(TASKRATE);
        // TASKRATE is the one entry stored as an autoboxed int rather than a String, which is why
        // this cast differs from the label casts above.
        taskrate_barap.setPercent((Integer) orgMessage.get(TASKRATE));
    }

    /**
     * 获取相关的机构信息
     * @param plan  结账计划
     * @return  机构信息
     */
    private Map<String,Object> getAllOrgMessage(DynamicObject plan){
        Map<String,Object> allMessage = new HashMap<>(4);
        // 1.通过结账计划 查询 结账流程明细  > 每个组织 <
        QFilter planFilter = new QFilter("plan.id","=",plan.getPkValue());
        QFilter leafFilter = new QFilter("isleaf","=",true);
        // These are the organization ids of the plan's leaf nodes in fcc_org_structure; only these
        // organizations are counted below.
        List<Object> leafOrgs = new ArrayList<>(2);
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "fcc_org_structure", "org.id",
                new QFilter[]{planFilter,leafFilter}, null)){
            while (ds.hasNext()){
                Row leafOrg = ds.next();
                leafOrgs.add(leafOrg.get("org.id"));
            }
        }
        // 过滤矩阵下 底层的所有节点
        QFilter orgIdFilter = new QFilter("org.id","in",leafOrgs);
        // Only released checkout flow rows that belong to this plan and to a leaf organization are
        // read. Each row returned counts as one organization in the totals.
        QFilter releaseStatusFilter = new QFilter("flowstatus","=", CheckoutFlowStatusEnum.release.getType());
        List<Map<String,Integer>> checkFlowDts = new ArrayList<>(10);
        try(DataSet checkFlowDs = QueryServiceHelper.queryDataSet("DataOverviewFormPlugin.getAllOrgMessage",
                "fcc_checkout_flow_detail",
                "tasknum,successnum",
                new QFilter[]{planFilter,orgIdFilter,releaseStatusFilter},"")){
            while (checkFlowDs.hasNext()){
                Row row = checkFlowDs.next();
                int tasknum = row.getInteger("tasknum");
                int successnum = row.getInteger("successnum");
                Map<String,Integer> rowMap = new HashMap<>(2);
                rowMap.put("tasknum",tasknum);
                rowMap.put("successnum",successnum);
                checkFlowDts.add(rowMap);
            }
        }

        int closeOrgNum=0,notCloseOrgNum =0,totalTaskNum=0,totalSuccessTaskNum=0;
        // 2.根据 结账流程明细 计算 各个机构关账完成数据
        for (Map<String,Integer> checkFlow:checkFlowDts) {
            int tasknum = checkFlow.get("tasknum");
            int successnum = checkFlow.get("successnum");
            //完成机构数
            if(tasknum == successnum){
                closeOrgNum ++;
            }
            //总任务数、成功任务数
            totalTaskNum += tasknum;
            totalSuccessTaskNum += successnum;
        }
        // 未完成机构数
        notCloseOrgNum = checkFlowDts.size() - closeOrgNum;
        allMessage.put(CLOSEORGNUM,String.valueOf(closeOrgNum));
        allMessage.put(NOTCLOSEORGNUM,String.valueOf(notCloseOrgNum));

        // With no rows the rate stays at 100. Otherwise, for example, 2 closed out of 3 gives
        // 66.666…, which the "#.#" pattern shows as "66.7%"; a whole number such as 50.0 shows as
        // "50%".
        double percentage = 100;
        if(checkFlowDts.size() != 0){
            percentage = (closeOrgNum * 1.0 / checkFlowDts.size()) * 100;
        }
        DecimalFormat df = new DecimalFormat("#.#");
        String formattedPercentage = df.format(percentage);
        allMessage.put(CLOSEORGRATE,formattedPercentage + "%");

        // The task rate is pooled over all tasks rather than averaged per organization; for
        // example, 7 successes out of 9 tasks gives 77.78, which rounds to 78 for the progress
        // bar. With no tasks it stays at 100.
        double taskpercent = 100;
        if(totalTaskNum != 0){
            taskpercent = (totalSuccessTaskNum * 1.0 / totalTaskNum) * 100;
        }
        // 四舍五入取整数
        int roundedTaskPercent = (int)Math.round(taskpercent);
        allMessage.put(TASKRATE,roundedTaskPercent);
        allMessage.put(TOTALTASKNUM,String.valueOf(totalTaskNum));
        return allMessage;
    }
}
