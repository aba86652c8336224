/*
 * Fills an entry grid with the failed close tasks of one business system that a given user is
 * responsible for. The opening view passes the user name and system name as custom parameters, and
 * the plan is read from the parent view's model. beforeBindData loads every checkout flow detail
 * of that plan and looks at each task entry. For each task that matches, it appends a grid row,
 * and setCheckFields copies the task's properties into that row. checkIsDelay works out the delay
 * flag instead of copying it, and getFields is the single property list used both for loading and
 * for copying.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.DelayStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;

public class FailedTaskFormPlugin extends AbstractFormPlugin {
    private static final String CHECKOUT_PLAN = "checkout_plan";
    private static final String ENTRY = "entryentity";
    private static final String DELAYSTATUS = "isdelay";
    private static final String TASKSTATUS = "taskstatus";
    private static final String PLANENDTIME = "endtime";
    private static final String TRUEENDTIME = "trueendtime";
    private static final String CHECKOUTFLOW_ID = "checkoutflowid";
    private static final String PID = "pid";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both parameters are needed; if either is missing the grid is left unfilled.
        if(customParams.containsKey("name") && customParams.containsKey("biztype")){
            String name = (String) customParams.get("name");
            String biztype = (String) customParams.get("biztype");
            DynamicObject plan = (DynamicObject) this.getView().getParentView().getModel().getValue(CHECKOUT_PLAN);
            QFilter planFilter = new QFilter("plan.number", "=", plan.get("number"));
            QFilter[] qFilters = new QFilter[]{planFilter};
            // The plan is matched by number, not by id. getFields joined with commas is the select
            // list, so only those properties are loaded.
            DynamicObject[] checkOuts = BusinessDataServiceHelper.load("fcc_checkout_flow_detail", String.join(",", this.getFields()), qFilters);
            if(null != checkOuts && checkOuts.length > 0){
                // row is the index of the next appended entry row, counted from 0, so it matches
                // the rows created only while the grid starts out empty.
                int row = 0;
                for(DynamicObject checkOut : checkOuts){
                    DynamicObjectCollection tasks = checkOut.getDynamicObjectCollection("taskentry");
                    for (DynamicObject task : tasks) {
                        // 收集所有执行人
                        Set<String> userNames = new HashSet<>();
                        // 系统
                        String  task_biztype= task.getString("tasknumber.bizsystem.name");
                        //执行人
                        String task_name =task.getString("executor.name");
                        if(StringUtils.isNotEmpty(task_name)){
                            userNames.add(task_name);
                        }
                        //取出排班，执行人
                        DynamicObjectCollection planExecutionTors = task.getDynamicObjectCollection("planexecutiontor");
                        for (DynamicObject planExecutionTor : planExecutionTors){
                            DynamicObject user = planExecutionTor.getDynamicObject("fbasedataid");
                            if(user != null){
                                userNames.add(user.getString("name"));
                            }
                        }
                        //任务状态
                        String task_status = task.getString("taskstatus");
                        // All three conditions must hold: the task's business system name must
                        // equal biztype, the user must be among its executors, and the task status
                        // must be FAILED.
                        boolean check = task_biztype.equals(biztype) &&
                                userNames.contains(name) &&
                                task_status.equals(TaskStatusEnum.FAILED.getType());
                        if(check){
                            // The row is created before setCheckFields runs because that method
                            // writes into an existing row at the given index.
                            this.getModel().createNewEntryRow("entryentity");
                            this.setCheckFields(task, row, checkOut.getLong("id"));
                            row = row + 1;
                        }
                    }
                }
            }
        }
    }

    public void setCheckFields(DynamicObject pretask, int row, Long checkOutId) {
        List<String> fields = getFields();

        for (String field : fields) {
            // The flow id and pid are written into the row on every pass through the loop, always
            // with the same values.
            this.getModel().setValue(CHECKOUTFLOW_ID, checkOutId, row);
            this.getModel().setValue(PID, pretask.getLong("pid"), row);
            // id and taskentry.pid are skipped here because the flow id and pid were already
            // written above under their own entry keys.
            if (!field.equals("id") && !field.equals("taskentry.pid") && !field.equals("org")) {
                // Keeps only the text after the last '.'; if there is none, lastIndexOf returns -1
                // and the whole name is kept.
                field = field.substring(field.lastIndexOf('.') + 1);
                // These three properties are loaded but never copied into the grid.
                if (!"startdaytime".equals(field) && !"enddaytime".equals(field) && !"planexecutiontor".equals(field)) {
                    if ("isdelay".equals(field)){
                        String isDelay = checkIsDelay(pretask)? DelayStatusEnum.DELAY.getType():DelayStatusEnum.NORMAL.getType();
                        this.getModel().setValue(field, isDelay, row);
                    }else {
                        this.getModel().setValue(field, pretask.get(field), row);
                    }
                }
            }
        }
    }

    /**
     * The planned end time is compared with the current time. For a task marked DONE that has an
     * actual end time, the actual end time is used instead. For example, a planned end on the 10th
     * is not late if the task finished on the 8th, but it is late if the task is still open on the
     * 12th. A task with no planned end time is never late.
     */
    public static boolean checkIsDelay(DynamicObject dynamicObject) {
        Date trueEndtime = dynamicObject.getDate("trueendtime");
        Date currentDate = new Date();
        if (dynamicObject.getString("taskstatus").equals(TaskStatusEnum.DONE.getType())
                && trueEndtime != null) {
            currentDate = trueEndtime;
        }
        Date planEndTime = dynamicObject.getDate("endtime");
        if (null != planEndTime) {
            return planEndTime.before(currentDate);
        }else {
            return false;
        }

    }

    /**
     * This list is both the select list for the load and the list of properties to copy, so adding
     * an entry changes both what is read and what is written to the grid.
     */
    private List<String> getFields() {
        List<String> fields = new ArrayList<>(17);
        fields.add("id");
        fields.add("taskentry.id");
        fields.add("taskentry.pid");
        fields.add("taskentry.eorg");
        fields.add("taskentry.ebizorg");
        fields.add("taskentry.type");
        fields.add("taskentry.bizbooktype");
        fields.add("taskentry.isdelay");
        fields.add("taskentry.tasknumber");
        fields.add("taskentry.taskstatus");
        fields.add("taskentry.starttime");
        fields.add("taskentry.endtime");
        fields.add("taskentry.startdaytime");
        fields.add("taskentry.enddaytime");
        fields.add("taskentry.trueendtime");
        fields.add("taskentry.checkoutexplain");
        fields.add("taskentry.executor");
        fields.add("taskentry.planexecutiontor");
        return fields;
    }
}
