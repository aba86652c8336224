/*
 * Runs checkout tasks of type "2" from an entry grid as one background job. beforeItemClick checks
 * the plan and the raw selection. itemClick narrows the selection through getSelectRows and
 * checkPreTaskStatus, and doProgramTaskBusiness turns each remaining row into a parameter map that
 * dispatch sends to a realtime job with a progress form. When that form closes, closedCallBack
 * passes the job's TaskInfo to refreshStatusRows, which writes statuses, times and executors back
 * into the grid, then refreshes parent task sets and dependent tasks' pre-task status and sends
 * completion messages. The page cache entries "taskSetRow", "parentToChild" and "taskToPretasks"
 * are only read here, so they must already be filled when the callback runs.
 */
package kd.fi.fcc.formplugin;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.business.task.ProgramTask;
import kd.fi.fcc.common.enums.CheckOutNumStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.FccUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;
import kd.fi.fcc.formplugin.view.model.ProgramReturnResultData;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Checkout tasks: executes program tasks.
 */
public class ProgramTaskDispatchFormPlugin extends AbstractFormPlugin {

    /**
     * Entries from this plugin are written under the ProgramTask class's logger name, not under
     * this class's name.
     */
    private static final Log log = LogFactory.getLog(ProgramTask.class);

    /**
     * Toolbar item key that both beforeItemClick and itemClick react to.
     */
    private static final String BTNPROGRAM = "execute";
    private static final String ENTRYENTITY = "treeentryentity";
    /**
     * Read by row index through the model. TASKTYPE below reaches the same value through the row's
     * referenced tasknumber object, which is how getSelectRows reads it from a row entity.
     */
    private static final String TASK_TYPE = "tasktype";
    private static final String TASKSTATUS = "taskstatus";
    private static final String TASKTYPE = "tasknumber.tasktype";
    /**
     * A row's combined pre-task status. refreshPreTaskStatus writes it and checkPreTaskStatus
     * tests it against DONE.
     */
    private static final String PRETASKSTATUS = "pretaskstatus";
    private static final String TRUESTARTTIME = "truestarttime";
    private static final String TRUEENDTIME = "trueendtime";
    private static final String CHECKOUTPLAN = "checkoutplan";

    /**
     * Callback id that links the multi-row confirmation to confirmCallBack, where it is compared
     * case-insensitively.
     */
    private static final String CALL_BACK_SAVE = "saveTaskCallBack";

    /**
     * Pre-task relation entity
     */
    private static final String FCC_CHECKOUT_PRETASKS = "fcc_checkout_pretasks";

    /**
     * Personal workbench form
     */
    private static final String PERSON_WORKBENCH = "fcc_workbench_person";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration on "toolbarap", neither beforeItemClick nor itemClick would
        // fire for the execute button.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Runs only when beforeItemClick did not cancel the click. With more than one grid row
     * selected, it always asks for confirmation, with any pre-task messages placed before the
     * prompt text, and the actual dispatch then happens in confirmCallBack. With a single row
     * selected, any pre-task message blocks the run at once and nothing is dispatched.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        if (StringUtils.equalsIgnoreCase(BTNPROGRAM, evt.getItemKey())) {
            // getSelectRows on the next line calls checkPreTaskStatus again to drop blocked rows,
            // so the pre-task query runs twice per click.
            Map<Integer, String> msgMap = this.checkPreTaskStatus();
            Map<Integer, DynamicObject> selectRows = this.getSelectRows(Boolean.TRUE, Boolean.TRUE);
            // Counts every selected grid row, while selectRows is already filtered. For example, 5
            // selected rows, of which 1 is DONE, 1 has another type and 1 is blocked, give
            // taskTotal 5 and executTaskTotal 2.
            int selectRowLength = selectRowLength();
            StringBuilder message = new StringBuilder();
            if(selectRowLength>1){
                int taskTotal=selectRowLength;
                int executeTaskTotal=selectRows.size();
                if (null != msgMap && msgMap.size() > 0) {
                    for (Map.Entry<Integer, String> row : msgMap.entrySet()) {
                        message.append(row.getValue());
                    }
                }
                // The two placeholders receive the raw selection count and the count of rows that
                // will run.
                String info=String.format(ResManager.loadKDString("\u53ea\u6709\u4e0d\u662f\u201c\u5df2\u5b8c\u6210\u201d\u72b6\u6001\u7684\u7a0b\u5e8f\u4efb\u52a1\u624d\u80fd\u6267\u884c\u3002\u9009\u4e2d\u7684%1$s\u6761\u4efb\u52a1\u5c06\u6267\u884c%2$s\u6761\uff0c\u786e\u5b9a\u8981\u6267\u884c\u5417\uff1f",
                    "ProgramTaskDispatchFormPlugin_9", "fi-fcc-formplugin", new Object[0]),taskTotal,executeTaskTotal);
                message.append(info);
                // The prompt is shown even when executTaskTotal is 0. Answering Yes then
                // dispatches a job with an empty row list.
                getView().showConfirm(message.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALL_BACK_SAVE));
            }else{
                if (null != msgMap && msgMap.size() > 0) {
                    for (Map.Entry<Integer, String> row : msgMap.entrySet()) {
                        message.append(row.getValue());
                    }
                    // A blocked single row would already be missing from selectRows, so the
                    // messages are shown instead of dispatching an empty job.
                    this.getView().showTipNotification(message.toString());
                    return;
                }
                // beforeItemClick already rejected a single row that is DONE or not of type "2",
                // so selectRows normally holds exactly this row.
                this.doProgramTaskBusiness(selectRows);
            }
        }
    }
    /**
     * Returns the unfiltered count of selected grid rows. It is used only to choose between the
     * confirmation path and the direct path.
     */
    private int selectRowLength(){
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        return selectRows.length;
    }

    /**
     * Builds blocking messages for selected rows of type "2" whose pre-tasks are not finished. It
     * indexes the status of every grid row by id and loads the pre-task links for the selected
     * rows' checkout flows from fcc_checkout_pretasks. A row is blocked when its own pretaskstatus
     * is set and not DONE and at least one linked pre-task is neither DONE in the grid nor
     * selected in the same batch. Map keys are grid row indexes, so callers can drop blocked rows
     * by index. An empty map means nothing is blocked.
     */
    private Map<Integer, String> checkPreTaskStatus() {

        Map<Integer, String> msgMap = new HashMap<Integer, String>(1);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // ids of the selected program tasks
        List<Long> taskIdList = new ArrayList<>(1);
        // checkout flow ids
        Set<Long> flowIdSet = new HashSet<>(1);
        // task id to its pre-task ids
        Map<Long, List<Long>> preTaskMap = new HashMap<>(1);
        // task id to task status
        Map<Long, String> taskStatusMap = new HashMap<>(1);
        // row indexes of the selected program tasks
        List<Integer> taskIndexList = new ArrayList<>(1);
        // Only rows of type "2" take part in the pre-task check. Other selected rows never get a
        // message.
        for (int selectRow : selectRows) {
            String taskType = (String)this.getModel().getValue(TASK_TYPE, selectRow);
            if (StringUtils.equals(TaskTypeEnum.PROGRAM_TASK.getType(),taskType)) {
                taskIndexList.add(selectRow);
            }
        }
        int[] newRows = new int[taskIndexList.size()];

        for(int i=0;i<taskIndexList.size();i++){
            newRows[i] = taskIndexList.get(i);
        }
        // Statuses are collected from all grid rows, not only the selected ones, because a
        // pre-task is usually another, unselected row. A pre-task id missing from the grid maps to
        // null, which is not DONE.
        DynamicObjectCollection allTasks = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject task : allTasks) {
            Long id = task.getLong("id");
            String taskStatus = task.getString(TASKSTATUS);
            taskStatusMap.put(id, taskStatus);
        }
        // The entry id "eid" is the value that pre-task links refer to through taskrowid and
        // othertaskid.
        for (int selectRow : newRows) {
            Long checkoutFlowId = (Long)this.getModel().getValue("checkoutflowid", selectRow);
            flowIdSet.add(checkoutFlowId);
            Long taskEnId = (Long)this.getModel().getValue("eid", selectRow);
            taskIdList.add(taskEnId);
        }
        // load the pre-tasks of the selected tasks
        QFilter qFilter = new QFilter("flowid", "in", flowIdSet);
        // The query filters only by flow, so it also returns links of unselected tasks in the same
        // flows. The taskIdList test below skips those.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), FCC_CHECKOUT_PRETASKS,
            "taskrowid, entryentity, entryentity.othertaskid", new QFilter[] {qFilter}, "taskrowid")) {

            for (Row row : ds) {
                Long taskRowId = row.getLong("taskrowid");
                if (!taskIdList.contains(taskRowId)) {
                    continue;
                }
                Long otherTaskId = row.getLong("entryentity.othertaskid");
                // A null or zero othertaskid means the relation row links no pre-task, so it is
                // ignored.
                if (null != otherTaskId && otherTaskId != 0) {
                    preTaskMap.computeIfAbsent(taskRowId, k -> new ArrayList<>()).add(otherTaskId);
                }
            }
        }
        // If no selected task has any linked pre-task, no message is produced.
        if (null != preTaskMap && preTaskMap.size() > 0) {
            for (int selectRow : newRows) {
                String preTaskStatus =(String) this.getModel().getValue(PRETASKSTATUS, selectRow);
                DynamicObject task =(DynamicObject) this.getModel().getValue("tasknumber", selectRow);
                Long taskEnId = (Long)this.getModel().getValue("eid", selectRow);
                String taskType = (String)this.getModel().getValue(TASK_TYPE, selectRow);
                if(null!=task&&StringUtils.equals(TaskTypeEnum.PROGRAM_TASK.getType(),taskType)){
                    String taskName = task.getString("name");
                    List<Long> preTaskEnIds = preTaskMap.get(taskEnId);
                    // A row whose pretaskstatus is null is never blocked here, even if it has
                    // unfinished pre-tasks.
                    if (null != preTaskStatus && !StringUtils.equals(TaskStatusEnum.DONE.getType(), preTaskStatus) && null != preTaskEnIds
                        && preTaskEnIds.size() > 0) {
                        for(Long preTaskEnId:preTaskEnIds){
                            String preStatus = taskStatusMap.get(preTaskEnId);
                            // A pre-task selected in the same batch does not block. If A is a
                            // pre-task of B and both are selected while A is not done, B is still
                            // allowed, and the job receives both rows.
                            if (!StringUtils.equals(TaskStatusEnum.DONE.getType(), preStatus)&&!taskIdList.contains(preTaskEnId)) {
                                String message=String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\uff1a\u7ed3\u8d26\u4efb\u52a1\u201c%2$s\u201d\u7684\u524d\u7f6e\u4efb\u52a1\u672a\u5b8c\u6210\uff0c\u4e0d\u5141\u8bb8\u6267\u884c\u3002\n",
                                    "ProgramTaskDispatchFormPlugin_10", "fi-fcc-formplugin", new Object[0]),selectRow+1,taskName);
                                // Several unfinished pre-tasks write the same key with the same
                                // text, so each row gets one message. The placeholders take the
                                // 1-based row number and the task name.
                                msgMap.put(selectRow, message);
                            }
                        }
                    }
                }
            }

        }
        return msgMap;
    }

    /**
     * Computes one period shared by every row, builds a parameter map per row, and passes the list
     * to dispatch. "day_check" makes start and end the selected day, with the period as that day's
     * year and month. "month_check" spans the selected month's first to last day, with
     * lengthOfMonth accounting for a leap-year February having 29 days. Any other method value
     * leaves all three strings empty.
     */
    private void doProgramTaskBusiness(Map<Integer, DynamicObject> selectRows) {
        String checkMethod = (String)this.getModel().getValue("checkmethod");
        Date month = (Date)this.getView().getModel().getValue("month");
        Date date = (Date)this.getView().getModel().getValue("date");
        String startDate = "";
        String endDate = "";
        String periodName = "";

        if (checkMethod.equals("day_check")) {
            startDate = DateUtils.formatString(date, "yyyy-MM-dd");
            endDate = startDate;
            periodName = DateUtils.formatString(date, "yyyy-MM");
        } else if (checkMethod.equals("month_check")) {
            // The month value is converted in the system default time zone before its first and
            // last days are taken.
            LocalDate monthLocal = month.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate firstDay = monthLocal.withDayOfMonth(1);
            LocalDate lastDay = monthLocal.withDayOfMonth(monthLocal.lengthOfMonth());
            startDate = firstDay.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            endDate = lastDay.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            periodName = DateUtils.formatString(month, "yyyy-MM");
        }

        // Effectively final copies so the lambda below can capture the period strings.
        String finalStartDate = startDate;
        String finalPeriodName = periodName;
        String finalEndDate = endDate;
        // refreshStatusRows treats the row numbers in the job result as grid row indexes. "rowNum"
        // carries that index for each map.
        List<Map<String, Object>> collect = selectRows.entrySet().stream().map(r -> {
            Map<String, Object> map = new HashMap<>(16);
            DynamicObject value = r.getValue();
            map.put("entryId", value.get("eid"));
            map.put("taskId", value.getDynamicObject("tasknumber").get("id"));
            map.put("rowNum", r.getKey());
            map.put("eorg", value.getDynamicObject("eorg").getString("number"));
            map.put("ebizorg", value.getDynamicObject("ebizorg").getString("number"));
            String bizNumber = value.getDynamicObject("tasknumber.bizsystem").getString("number");
            // The biz system is looked up by number through the cache once per row. kdbizid falls
            // back to the biz system number when the system has no bizapp.
            DynamicObject bizSystem = BusinessDataServiceHelper.loadSingleFromCache("fcc_bizsystem",
                "bizapp,bizapp.number", new QFilter[] {new QFilter("number", "=", bizNumber)});
            DynamicObject bizApp = bizSystem.getDynamicObject("bizapp");
            if (null == bizApp) {
                map.put("kdbizid", bizNumber);
            } else {
                map.put("kdbizid", bizApp.getString("number"));
            }
            map.put("bizid", bizNumber);
            // bizbooktype is optional. When it is absent, both its id and its number are stored as
            // null.
            map.put("bizbooktype",
                value.get("bizbooktype") != null ? String.valueOf(value.getDynamicObject("bizbooktype").getLong("id"))
                    : null);
            map.put("bizbooktypenumber", value.get("bizbooktype") != null
                ? String.valueOf(value.getDynamicObject("bizbooktype").getString("number")) : null);

            // The "group" key is added only when the task has a group, so the map may lack that
            // key entirely.
            if (value.getDynamicObject("tasknumber.group") != null) {
                map.put("group", value.getDynamicObject("tasknumber.group").getString("number"));
            }
            map.put("checkoutflowid", value.getLong("checkoutflowid"));
            map.put("truestarttime", value.get("truestarttime"));
            map.put("ebizorgid", value.getDynamicObject("ebizorg").getLong("id"));
            map.put("eorgid", value.getDynamicObject("eorg").getLong("id"));
            map.put("type", value.getString("type"));
            // Every map gets the same start date, end date and period name.
            map.put("startdate", finalStartDate);
            map.put("enddate", finalEndDate);
            map.put("periodname", finalPeriodName);
            return map;
        }).collect(Collectors.toList());

        dispatch(collect);
    }

    /**
     * Cancels the execute click before itemClick runs when the checkout plan check fails or the
     * raw selection is unusable.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        if (BTNPROGRAM.equals(itemKey)) {
            boolean flag = checkPlanStatus();
            if (!flag) {
                evt.setCancel(true);
                return;
            }
            // Passing FALSE twice takes the selection unfiltered and skips the pre-task query.
            // This lets isSelectRowsInvalid report a wrong type or a DONE status for a single row
            // itself.
            Map<Integer, DynamicObject> selectRows = this.getSelectRows(Boolean.FALSE, Boolean.FALSE);
            boolean isInvalid = this.isSelectRowsInvalid(view, selectRows);
            if (isInvalid) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * Returns the selected entry rows.
     *
     * @param isFilter keep only program tasks that are not done
     * @param isContainPreTask drop rows whose pre-tasks are not done
     * @return selected rows by row index
     */
    private Map<Integer, DynamicObject> getSelectRows(Boolean isFilter, Boolean isContainPreTask) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        Map<Integer, DynamicObject> dynamicObjects = new HashMap<>(10);
        IDataModel model = this.getModel();
        // A null or empty grid selection leaves the map empty.
        if (selectRows != null && selectRows.length > 0) {
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = model.getEntryRowEntity(ENTRYENTITY, selectRow);
                if (isFilter) {
                    String taskType = entryRowEntity.getString(TASKTYPE);
                    String taskStatus = entryRowEntity.getString(TASKSTATUS);
                    // With isFilter, rows of other types and DONE rows are dropped silently, which
                    // is why they are excluded from the confirmation's second count.
                    if (TaskTypeEnum.PROGRAM_TASK.getType().equals(taskType) && !taskStatus.equals(TaskStatusEnum.DONE.getType())) {
                        dynamicObjects.put(selectRow, entryRowEntity);
                    }
                } else {
                    dynamicObjects.put(selectRow, entryRowEntity);
                }
            }
        }

        // The pre-task check runs over the whole selection. Removing an index that was already
        // filtered out has no effect.
        if (isContainPreTask) {
            Map<Integer, String> msgMap = this.checkPreTaskStatus();
            if (null != msgMap && msgMap.size() > 0) {
                for (Integer row : msgMap.keySet()) {
                    dynamicObjects.remove(row);
                }
            }

        }
        return dynamicObjects;
    }

    /**
     * Checks whether the selected rows can not be executed.
     *
     * @param view
     * @param dynamicObjects
     * @return true if the selection is invalid
     */
    private boolean isSelectRowsInvalid(IFormView view, Map<Integer, DynamicObject> dynamicObjects) {
        int size = dynamicObjects.size();
        // An empty selection shows a tip and counts as invalid.
        if (size == 0) {
            view.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "ProgramTaskDispatchFormPlugin_0",
                "fi-fcc-formplugin", new Object[0]));
            return true;
        }
        // Only a single-row selection is inspected further here. Larger selections pass and are
        // filtered later in itemClick.
        if (size == 1) {
            DynamicObject dynamicObject = dynamicObjects.values().stream().findFirst().get();
            DynamicObject tasknumber = dynamicObject.getDynamicObject("tasknumber");
            // Here the type comes from the referenced task as an int, unlike the string
            // comparisons elsewhere in the file.
            Integer taskType = tasknumber.getInt("tasktype");
            if (taskType != 2) {
                view.showTipNotification(ResManager.loadKDString("\u7a0b\u5e8f\u4efb\u52a1\u624d\u80fd\u6267\u884c\u3002", "ProgramTaskDispatchFormPlugin_1", "fi-fcc-formplugin", new Object[0]));
                return true;
            }
            String taskStatus = dynamicObject.getString(TASKSTATUS);
            Long taskId = dynamicObject.getLong("eid");
            // The status is read again from the database for the row's entry id, so a run that
            // finished after the grid was loaded is still caught. If no row comes back, the grid's
            // status is kept. If several come back, the last one wins.
            StringBuilder querySQL = new StringBuilder(
                "select ftaskstatus from t_fcc_checkflow_det_entry where fentryid =");
            querySQL.append(taskId);
            try (DataSet dataSet =
                DB.queryDataSet("ProgramTaskDispatchFormPlugin.isSelectRowsInvalid", DBRoute.of("fi"),
                    querySQL.toString())) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    taskStatus = next.getString(0);
                }
            }
            if (taskStatus.equals(TaskStatusEnum.DONE.getType())) {
                view.showTipNotification(
                        ResManager.loadKDString("\u5df2\u5b8c\u6210\u7684\u7a0b\u5e8f\u4efb\u52a1\u4e0d\u6267\u884c\uff0c\u5982\u9700\u518d\u6b21\u6267\u884c\uff0c\u8bf7\u5148\u91cd\u7f6e\u4efb\u52a1\u72b6\u6001\u3002", "ProgramTaskDispatchFormPlugin_2", "fi-fcc-formplugin", new Object[0]));
                return true;
            }
        }

        return false;
    }

    /**
     * On Yes, the filtered selection is rebuilt at answer time instead of reusing the rows counted
     * in the prompt, so the pre-task check runs again before dispatch. Any other answer does
     * nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (CALL_BACK_SAVE.equalsIgnoreCase(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                Map<Integer, DynamicObject> selectRows = this.getSelectRows(Boolean.TRUE,Boolean.TRUE);
                this.doProgramTaskBusiness(selectRows);
            }
        }
    }

    /**
     * Builds a realtime job in app "fcc" that runs ProgramTask as the current user and language.
     * The row maps go under "dynamicObjects", next to the fixed "time" parameter. The progress
     * form can move to the background or be stopped. Its close callback id "taskcloseback" is what
     * closedCallBack listens for, and ProgramTaskClick is set as its click class.
     */
    private void dispatch(List<Map<String, Object>> dynamicObjects) {
        log.info("ProgramTaskDispatchFormPlugin.dispatch...\u6784\u5efa\u4efb\u52a1\u76ee\u6807...\u5f00\u59cb");

        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("fcc");
        jobInfo.setJobType(JobType.REALTIME);
        String name = ResManager.loadKDString("\u6267\u884c\u7a0b\u5e8f\u4efb\u52a1\u8fdb\u5ea6", "ProgramTaskDispatchFormPlugin_7", "fi-fcc-formplugin",
            new Object[0]);
        jobInfo.setName(name);
        // A fresh random id per call means repeated clicks create separate jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setTaskClassname("kd.fi.fcc.business.task.ProgramTask");
        jobInfo.setRunByLang(Lang.get());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 80);
        params.put("dynamicObjects", dynamicObjects);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        String caption =
            ResManager.loadKDString("\u6267\u884c\u7a0b\u5e8f\u4efb\u52a1", "ProgramTaskDispatchFormPlugin_8", "fi-fcc-formplugin", new Object[0]);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.fi.fcc.business.task.ProgramTaskClick");

        log.info("ProgramTaskDispatchFormPlugin.dispatch...\u6784\u5efa\u4efb\u52a1\u76ee\u6807...\u5b8c\u6210");
        // Shows the progress form on the current view. Results arrive only later, through
        // closedCallBack.
        JobForm.dispatch(jobFormInfo, this.getView());

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the progress form's close is handled. An IOException from parsing or refreshing is
        // logged with its stack trace and otherwise swallowed, so the user sees no message.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            try {
                taskCallBack(closedCallBackEvent.getReturnData());
            } catch (IOException e) {
                logError(
                    "ProgramTaskDispatchFormPlugin closedCallBack occur exception:" + ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Writes only when error logging is enabled for the shared logger.
     */
    private void logError(String errorLog) {
        if (log.isErrorEnabled()) {
            log.error(errorLog);
        }
    }

    /**
     * Expects a map whose "taskinfo" entry is a TaskInfo JSON string. Rows are refreshed and the
     * summary is shown only when the task has ended. A null, non-map, missing or blank value, or a
     * job that is still running when the form closes, leaves the grid unchanged.
     */
    private void taskCallBack(Object returnData) throws IOException {
        if (returnData == null) {
            return;
        }
        // refresh rows once the job has ended
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>)returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String)result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        String summary = refreshStatusRows(data);
                        this.getView().showMessage(summary);

                    }
                }
            }
        }
    }

    /**
     * Updates the status and related fields of the executed task rows.
     * 
     * @param data job result
     * @return summary message
     * @throws IOException
     */
    private String refreshStatusRows(String data) throws IOException {
        // Parses the job data with fastjson. A non-empty error message is returned as the summary,
        // and no row is touched.
        ProgramReturnResultData resultData = JSON.parseObject(data, ProgramReturnResultData.class);
        if(StringUtils.isNotEmpty(resultData.getErrorMessage())){
            return resultData.getErrorMessage();
        }
        List<Integer> successRows = resultData.getSuccessRows();
        List<Integer> failedRows = resultData.getFailedRows();
        List<Integer> warnRows = resultData.getWarnRows();
        List<Integer> notStartRows = resultData.getNotStartRows();
        List<Integer> doingRows = resultData.getDoingRows();
        // dateMap is keyed by grid row index and may hold "startTime", "endTime" and
        // "syncTaskStatus" for each row.
        Map<Integer, Map<String, Object>> dateMap = resultData.getDateMap();
        Map<Integer, String> syncTaskStatusMap = new HashMap<>(8);
        // statuses reported by synchronous tasks
        for (Map.Entry<Integer, Map<String, Object>> entry : dateMap.entrySet()) {
            // A reported sync status replaces DONE for success rows only. Rows of other outcomes
            // ignore it.
            if (entry.getValue().containsKey("syncTaskStatus")) {
                syncTaskStatusMap.put(entry.getKey(), (String)entry.getValue().get("syncTaskStatus"));
            }
        }
        // These sets record success rows that leave FAILED or WARN, so the flow counters for those
        // states can be adjusted. The failedRows size only sizes the sets.
        Set<Integer> failedToSuccessRows = new HashSet<>(failedRows.size());
        Set<Integer> warnToSuccessRows = new HashSet<>(failedRows.size());
        // Entry ids of success, failed, warn and doing rows are collected for one executor lookup.
        // Not-started rows are excluded because their executor is cleared instead.
        List<Long> taskIds = new ArrayList<>(16);
        // collect task ids to load their executors
        for(Integer successRow : resultData.getSuccessRows()){
            Long taskId = (Long)this.getModel().getValue("eid", successRow);
            taskIds.add(taskId);
        }
        for(Integer failedRow : resultData.getFailedRows()){
            Long taskId = (Long)this.getModel().getValue("eid", failedRow);
            taskIds.add(taskId);
        }
        for(Integer warnRow : resultData.getWarnRows()){
            Long taskId = (Long)this.getModel().getValue("eid", warnRow);
            taskIds.add(taskId);
        }
        for(Integer doingRow : resultData.getDoingRows()){
            Long taskId = (Long)this.getModel().getValue("eid", doingRow);
            taskIds.add(taskId);
        }
        Map<Long,Long> executorMap = new HashMap<>(16);
        // The lookup is skipped when there are no ids, so the IN list is never empty. Three ids
        // produce "fentryid in (?,?,?)" bound to taskIds.
        if(taskIds.size()>0){
            StringBuilder querySQL = new StringBuilder(
                "select fentryid,fexecutorid from t_fcc_checkflow_det_entry where fentryid in (")
                .append(appendPlaceholder(taskIds.size())).append(")");
            try (DataSet dataSet =
                     DB.queryDataSet("ProgramTaskDispatchFormPlugin.refreshStatusRows", DBRoute.of("fi"),
                         querySQL.toString(), taskIds.toArray())) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    long taskId = next.getLong(0);
                    long executor = next.getLong(1);
                    // Each entry id maps to its current executor. An id with no result leaves the
                    // grid's executor unchanged below.
                    executorMap.put(taskId, executor);
                }
            }
        }
        // successful rows
        for (Integer successRow : resultData.getSuccessRows()) {
            Long taskId = (Long)this.getModel().getValue("eid", successRow);
            Long executor = executorMap.get(taskId);
            if(executor!=null){
                this.getModel().setValue("executor",executor,successRow);
            }
            // The old status must be read before it is overwritten a few lines later. Otherwise
            // the FAILED or WARN to success transitions could not be detected.
            if (TaskStatusEnum.FAILED.getType().equals(this.getModel().getValue(TASKSTATUS, successRow))) {
                failedToSuccessRows.add(successRow);
            }
            if (TaskStatusEnum.WARN.getType().equals(this.getModel().getValue(TASKSTATUS, successRow))) {
                warnToSuccessRows.add(successRow);
            }
            if(syncTaskStatusMap.containsKey(successRow)){
                this.getModel().setValue(TASKSTATUS, syncTaskStatusMap.get(successRow), successRow);
            }else{
                this.getModel().setValue(TASKSTATUS, TaskStatusEnum.DONE.getType(), successRow);
            }
            // Only the time keys present for the row are copied. A missing key keeps the value
            // already in the grid.
            Map<String, Object> startAndEndTime = dateMap.get(successRow);
            if (startAndEndTime.containsKey("startTime")) {
                this.getModel().setValue(TRUESTARTTIME, startAndEndTime.get("startTime"), successRow);
            }
            if (startAndEndTime.containsKey("endTime")) {
                this.getModel().setValue(TRUEENDTIME, startAndEndTime.get("endTime"), successRow);
            }
        }
        // update the task counts of the checkout flows
        WorkBenchFormUtils.updateCheckFlowSuccessNum(new HashSet<>(successRows), true, CheckOutNumStatusEnum.SUCCESS_NUM,
            this.getModel());
        // For each status, the flag is true for the set entering that state and false for the sets
        // leaving FAILED or WARN.
        WorkBenchFormUtils.updateCheckFlowSuccessNum(failedToSuccessRows, false, CheckOutNumStatusEnum.FAIL_NUM,
            this.getModel());
        WorkBenchFormUtils.updateCheckFlowSuccessNum(warnToSuccessRows, false, CheckOutNumStatusEnum.WARN_NUM,
            this.getModel());
        // failed rows
        Set<Integer> failedExecuteRows = new HashSet<>(failedRows.size());
        Set<Integer> warnToFailExecuteRows = new HashSet<>(failedRows.size());
        for (Integer failedRow : resultData.getFailedRows()) {
            // Only rows that were not FAILED before count as new failures. A row moving from WARN
            // to FAILED is also recorded as leaving WARN. For example, rows 3 (WARN) and 4
            // (FAILED) yield failedExcuteRows {3} and warnToFailExcuteRows {3}.
            if (!TaskStatusEnum.FAILED.getType().equals(this.getModel().getValue(TASKSTATUS, failedRow))) {
                if (TaskStatusEnum.WARN.getType().equals(this.getModel().getValue(TASKSTATUS, failedRow))) {
                    warnToFailExecuteRows.add(failedRow);
                }
                failedExecuteRows.add(failedRow);
            }
            // The status is set only after the transition test above has read the old value.
            this.getModel().setValue(TASKSTATUS, TaskStatusEnum.FAILED.getType(), failedRow);
            Long taskId = (Long)this.getModel().getValue("eid", failedRow);
            Long executor = executorMap.get(taskId);
            if(executor!=null){
                this.getModel().setValue("executor",executor,failedRow);
            }
            Map<String, Object> startAndEndTime = dateMap.get(failedRow);
            if (startAndEndTime.containsKey("startTime")) {
                this.getModel().setValue(TRUESTARTTIME, startAndEndTime.get("startTime"), failedRow);
            }
            if (startAndEndTime.containsKey("endTime")) {
                this.getModel().setValue(TRUEENDTIME, startAndEndTime.get("endTime"), failedRow);
            }

        }
        // These counter updates use the failure transition sets, following the same true and false
        // pattern as the success updates.
        WorkBenchFormUtils.updateCheckFlowSuccessNum(failedExecuteRows, true, CheckOutNumStatusEnum.FAIL_NUM,
            this.getModel());
        WorkBenchFormUtils.updateCheckFlowSuccessNum(warnToFailExecuteRows, false, CheckOutNumStatusEnum.WARN_NUM,
            this.getModel());
        // warning rows
        Set<Integer> warnExecuteRows = new HashSet<>(failedRows.size());
        Set<Integer> failToWarnExecuteRows = new HashSet<>(failedRows.size());
        for (Integer warnRow : resultData.getWarnRows()) {
            // Mirrors the failed branch. Rows not already WARN count as new warnings, and a row
            // coming from FAILED is also recorded as leaving FAILED.
            if (!TaskStatusEnum.WARN.getType().equals(this.getModel().getValue(TASKSTATUS, warnRow))) {
                if (TaskStatusEnum.FAILED.getType().equals(this.getModel().getValue(TASKSTATUS, warnRow))) {
                    failToWarnExecuteRows.add(warnRow);
                }
                warnExecuteRows.add(warnRow);
            }
            this.getModel().setValue(TASKSTATUS, TaskStatusEnum.WARN.getType(), warnRow);
            Long taskId = (Long)this.getModel().getValue("eid", warnRow);
            Long executor = executorMap.get(taskId);
            if(executor!=null){
                this.getModel().setValue("executor",executor,warnRow);
            }
            Map<String, Object> startAndEndTime = dateMap.get(warnRow);
            if (startAndEndTime.containsKey("startTime")) {
                this.getModel().setValue(TRUESTARTTIME, startAndEndTime.get("startTime"), warnRow);
            }
            if (startAndEndTime.containsKey("endTime")) {
                this.getModel().setValue(TRUEENDTIME, startAndEndTime.get("endTime"), warnRow);
            }
        }
        // These counter updates use the warning transition sets.
        WorkBenchFormUtils.updateCheckFlowSuccessNum(warnExecuteRows, true, CheckOutNumStatusEnum.WARN_NUM,
            this.getModel());
        WorkBenchFormUtils.updateCheckFlowSuccessNum(failToWarnExecuteRows, false, CheckOutNumStatusEnum.FAIL_NUM,
            this.getModel());
        // not started rows
        for (Integer notStartRow : resultData.getNotStartRows()) {
            // Not-started rows are reset completely: both times and the executor are cleared.
            this.getModel().setValue(TASKSTATUS, TaskStatusEnum.NOT_START.getType(), notStartRow);
            this.getModel().setValue(TRUESTARTTIME, null, notStartRow);
            this.getModel().setValue(TRUEENDTIME, null, notStartRow);
            this.getModel().setValue("executor",null,notStartRow);
        }
        // rows still in progress
        for (Integer doingRow : resultData.getDoingRows()) {
            // A running row never keeps an end time. Its start time comes from dateMap when
            // present and is cleared otherwise, and unlike the branches above it tolerates a
            // missing dateMap entry.
            this.getModel().setValue(TASKSTATUS, TaskStatusEnum.DOING.getType(), doingRow);
            this.getModel().setValue(TRUEENDTIME, null, doingRow);
            Long taskId = (Long)this.getModel().getValue("eid", doingRow);
            Long executor = executorMap.get(taskId);
            if(executor!=null){
                this.getModel().setValue("executor",executor,doingRow);
            }
            Map<String, Object> startAndEndTime = dateMap.get(doingRow);
            if (null != startAndEndTime && startAndEndTime.containsKey("startTime")) {
                this.getModel().setValue(TRUESTARTTIME, startAndEndTime.get("startTime"), doingRow);
            } else {
                this.getModel().setValue(TRUESTARTTIME, null, doingRow);
            }
        }
        // refresh task sets recursively, they may be nested on several levels
        Set<Integer> totalRows =
            Stream.of(successRows, failedRows, warnRows, notStartRows, doingRows).flatMap(Collection::stream).collect(
                Collectors.toSet());
        // refreshTaskParentStatus writes task-set statuses to the database first, so the database
        // reads in checkSendMessage see those updates.
        this.refreshTaskParentStatus(totalRows);

        this.refreshPreTaskStatus(totalRows);

        this.checkSendMessage(totalRows);
        // The summary's five placeholders take the success, failed, warn, not-started and doing
        // counts, in that order.
        String desc = String.format(ResManager.loadKDString(
            "\u4efb\u52a1\u6267\u884c\u6210\u529f%1$s\u4e2a\uff0c\u5931\u8d25%2$s\u4e2a\uff0c\u63d0\u793a%3$s\u4e2a\uff0c\u672a\u5f00\u59cb%4$s\u4e2a\uff0c\u8fdb\u884c\u4e2d%5$s\u4e2a\u3002", "ProgramTaskDispatchFormPlugin_17",
            "fi-fcc-formplugin", new Object[0]), successRows.size(), failedRows.size(), warnRows.size(),
            notStartRows.size(), doingRows.size());
        // Pushes the model changes made above to the grid before the business data is refreshed.
        this.getView().updateView(ENTRYENTITY);
        WorkBenchFormUtils.refreshBizData(this.getView());
        return desc;
    }

    /**
     * Refreshes the status of the task sets containing the given rows.
     * 
     * @param totalRows
     */
    private void refreshTaskParentStatus(Set<Integer> totalRows) {
        // An empty set ends the recursion below.
        if (totalRows.size() == 0) {
            return;
        }
        // "epid" holds each row's parent task-set id. Those ids are looked up as strings in the
        // cached maps because JSON map keys are strings.
        Set<Long> taskSetRows = new HashSet<>(totalRows.size());
        for (int row : totalRows) {
            taskSetRows.add((Long)this.getModel().getValue("epid", row));
        }
        // Both cache entries are needed. If either is missing, parents are left unchanged and the
        // method returns quietly.
        String taskSetRowStr = this.getPageCache().get("taskSetRow");
        String parentToChildStr = this.getPageCache().get("parentToChild");
        if (kd.bos.util.StringUtils.isEmpty(taskSetRowStr) || kd.bos.util.StringUtils.isEmpty(parentToChildStr)) {
            return;
        }
        Map<String, Integer> taskSetRowMap = SerializationUtils.fromJsonString(this.getPageCache().get("taskSetRow"), Map.class);
        Map<String, List<Long>> parentToChildMap = SerializationUtils.fromJsonString(this.getPageCache().get("parentToChild"), Map.class);

        // task set rows updated in this pass
        Set<Integer> successParentRows = new HashSet<>(totalRows.size());

        for (Long taskSetRow : taskSetRows) {
            // A parent id with no cached row index is skipped, so only task sets shown in the grid
            // are refreshed.
            if(!taskSetRowMap.containsKey(taskSetRow.toString())){
                continue;
            }
            int taskSetRowNum=taskSetRowMap.get(taskSetRow.toString());
            List<Long> childRows = parentToChildMap.get(taskSetRow.toString());
            if (null != childRows) {
                List<String> childStatus = new ArrayList<>(childRows.size());
                List<Date> childStartDates = new ArrayList<>(childRows.size());
                List<Date> childEndDates = new ArrayList<>(childRows.size());
                // Child statuses and times are read from the database instead of the grid, so
                // children not shown in the grid still count.
                QFilter qFilter = new QFilter("taskentry.id", "in", childRows);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "fcc_checkout_flow_detail", "taskentry.taskstatus,taskentry.truestarttime,taskentry.trueendtime",
                    qFilter.toArray(), "")) {

                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        String taskstatus = row.getString("taskentry.taskstatus");
                        Date childStartTime = row.getDate("taskentry.truestarttime");
                        Date childEndTime = row.getDate("taskentry.trueendtime");
                        childStatus.add(taskstatus);
                        if (null !=childStartTime) {
                            childStartDates.add(childStartTime);
                        }
                        if (null != childEndTime) {
                            childEndDates.add(childEndTime);
                        }
                    }
                }
                // The set's status is derived from all children's statuses by
                // WorkBenchFormUtils.getTaskSetStatus.
                String status = WorkBenchFormUtils.getTaskSetStatus(childStatus);
                Long taskId = (Long)this.getModel().getValue("eid", taskSetRowNum);
                Date startTime = (Date)this.getModel().getValue(TRUESTARTTIME, taskSetRowNum);
                Date endTime = null;
                this.getModel().setValue(TASKSTATUS, status, taskSetRowNum);
                // the task set starts with its earliest child
                Date taskSetStartTime =(Date)this.getModel().getValue(TRUESTARTTIME, taskSetRowNum);
                // An existing start time is kept. Only an empty one is filled, with the earliest
                // child start after sorting.
                if ( null == taskSetStartTime&&!childStartDates.isEmpty()) {
                    Collections.sort(childStartDates);
                    this.getModel().setValue(TRUESTARTTIME, childStartDates.get(0), taskSetRowNum);
                    startTime = childStartDates.get(0);
                }
                // the task set ends with its latest child once all children are done
                if (childStatus.stream().allMatch(element -> element.equals(TaskStatusEnum.DONE.getType()))
                    && (!childEndDates.isEmpty())) {
                    // The end time is the latest child end only when every child is DONE and at
                    // least one child has an end time. Otherwise it is cleared. With no children
                    // at all, allMatch is true but no end date exists, so the end is cleared.
                    Collections.sort(childEndDates);
                    this.getModel().setValue(TRUEENDTIME, childEndDates.get(childEndDates.size() - 1), taskSetRowNum);
                    endTime = childEndDates.get(childEndDates.size() - 1);
                } else {
                    this.getModel().setValue(TRUEENDTIME, null, taskSetRowNum);
                }
                String sql =
                    "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ?, ftruestarttime = ?, ftrueendtime = ? WHERE fentryid=?;";
                // The same status and times are written to the set's own row in the database.
                // startTime is either the grid value or the earliest child start filled in above.
                DB.update(DBRoute.of("fi"), sql, new Object[] {status, startTime, endTime, taskId});
                successParentRows.add(taskSetRowNum);
            }

        }
        // The set rows updated at this level become the next input, so each pass moves one level
        // up. For a task in set S1 inside set S2, pass one updates S1, pass two updates S2, and
        // pass three finds S2's parent not cached and ends with an empty set.
        this.refreshTaskParentStatus(successParentRows);
    }

    /**
     * For each processed row, finds every task whose cached pre-task list contains that row's
     * entry id, and recomputes that task's pretaskstatus from the statuses of all its pre-tasks. A
     * missing "taskToPretasks" entry returns quietly. A missing "taskSetRow" entry shows an error
     * notification, because it is needed to turn a task id into a grid row.
     */
    private void refreshPreTaskStatus(Set<Integer> totalRows) {
        if (totalRows.size() == 0) {
            return;
        }
        String taskSetRowStr = this.getView().getPageCache().get("taskSetRow");
        String taskToPretasksStr = this.getView().getPageCache().get("taskToPretasks");
        if (StringUtils.isEmpty(taskToPretasksStr)) {
            return;
        }
        if (StringUtils.isEmpty(taskSetRowStr)) {
            this.getView()
                .showErrorNotification(String.format(
                    ResManager.loadKDString("\u9875\u9762\u7f13\u5b58\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u6267\u884c\u3002", "ProgramTaskDispatchFormPlugin_13", "fi-fcc-formplugin",
                        new Object[0])));
            return;
        }
        Map<String, Integer> taskSetRowMap = SerializationUtils.fromJsonString(taskSetRowStr, Map.class);
        Map<String, List<Long>> taskToPretasksMap = SerializationUtils.fromJsonString(taskToPretasksStr, Map.class);
        for (int row : totalRows) {
            Long pretaskId = (Long)this.getModel().getValue("eid", row);
            for (Map.Entry<String, List<Long>> entry : taskToPretasksMap.entrySet()) {
                List<Long> pretasks = entry.getValue();
                if (pretasks.contains(pretaskId)) {
                    String taskId = entry.getKey();
                    // A dependent task with no cached row index is skipped, since it has no grid
                    // row to update.
                    if (null != taskSetRowMap.get(taskId)) {
                        int taskRow = taskSetRowMap.get(taskId);
                        List<String> preTaskStatus = WorkBenchFormUtils.getTaskStatus(new HashSet<>(pretasks));
                        String parentPreTaskStatus = WorkBenchFormUtils.getTaskSetStatus(preTaskStatus);
                        IFormView view = this.getView();
                        view.getModel().setValue(PRETASKSTATUS, parentPreTaskStatus, taskRow);
                        // Only the changed cell is redrawn, once per dependent task found.
                        view.updateView(PRETASKSTATUS, taskRow);
                    }

                }
            }
        }
    }

    /**
     * When a processed row is a pre-task of some task and all of that task's pre-tasks are DONE in
     * the database, a completion message is sent for that task. It goes to the task's executor and
     * to each plan execution user, but only if the task itself is not yet DONE. If two processed
     * rows are pre-tasks of the same task, this block runs once for that task.
     */
    private void checkSendMessage(Set<Integer> totalRows) {
        if (totalRows.size() == 0) {
            return;
        }
        List<Long> selectTaskIds = new ArrayList<>(totalRows.size());
        for (int i : totalRows) {
            selectTaskIds.add((Long)this.getModel().getValue("eid", i));
        }
        String taskToPretasksStr = this.getView().getPageCache().get("taskToPretasks");
        Map<String, List<Long>> taskToPretasksMap = SerializationUtils.fromJsonString(taskToPretasksStr, Map.class);
        for (Map.Entry<String, List<Long>> taskToPretasks : taskToPretasksMap.entrySet()) {
            Long taskId = Long.valueOf(taskToPretasks.getKey());
            List<Long> pretaskIds = taskToPretasks.getValue();
            for (Long selectId : selectTaskIds) {
                if (pretaskIds.contains(selectId)) {
                    // once all pre-tasks are done, notify the executors of the dependent task
                    List<String> pretaskStatus = new ArrayList<>(pretaskIds.size());
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("(");
                    for (Long id : pretaskIds) {
                        stringBuilder.append(id).append(",");
                    }
                    // Builds a literal id list. For example, pre-task ids 11 and 12 give
                    // "(11,12)". The list is never empty here because contains already matched one
                    // id.
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1).append(")");
                    String sql = "SELECT ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid in" + stringBuilder;
                    try (DataSet statusData =
                        DB.queryDataSet("ProgramTaskDispatchFormPlugin.getTaskStatus", DBRoute.of("fi"), sql)) {
                        for (Row data : statusData) {
                            pretaskStatus.add(data.getString(0));
                        }
                    }
                    // An empty result also passes, since allMatch on an empty stream returns true.
                    if (pretaskStatus.stream().allMatch(TaskStatusEnum.DONE.getType()::equals)) {
                        // entry id to the plan's execution users
                        Map<Long, List<Long>> userMap = new HashMap<>(16);
                        // Groups execution users by entry id. Because the query filters on a
                        // single entry id, at most one key is filled.
                        String userSql = "SELECT fentryid,fbasedataid FROM t_fcc_planexecutionuserid WHERE fentryid = ?";
                        try (DataSet userData =
                                 DB.queryDataSet("ProgramTaskDispatchFormPlugin.getTaskMessage", DBRoute.of("fi"), userSql, new Object[] {taskId})){
                            for (Row data : userData) {
                                Long entryId = data.getLong(0);
                                Long userId = data.getLong(1);
                                List<Long> userList = userMap.get(entryId);
                                if(userList == null){
                                    userList = new ArrayList<>(16);
                                }
                                userList.add(userId);
                                userMap.put(entryId,userList);
                            }
                        }

                        // The plan name is taken from the grid's plan field and used in every
                        // message.
                        String planName = ((DynamicObject)this.getModel().getValue(CHECKOUTPLAN)).getString("name");
                        String taskSql =
                            "SELECT ftaskid,fexecutorid,feorgid,ftaskstatus,fentryid FROM t_fcc_checkflow_det_entry WHERE fentryid = ?";
                        try (DataSet taskData =
                            DB.queryDataSet("ProgramTaskDispatchFormPlugin.getTaskMessage", DBRoute.of("fi"), taskSql,
                                new Object[] {taskId})) {
                            for (Row data : taskData) {
                                Long ftaskid = data.getLong(0);
                                Long fexecutorid = data.getLong(1);
                                Long feorgid = data.getLong(2);
                                String ftaskstatus = data.getString(3);
                                // Messages are sent only while the dependent task is not DONE. The
                                // executor is notified first, then each plan execution user of
                                // that entry.
                                if (!TaskStatusEnum.DONE.getType().equals(ftaskstatus)) {
                                    WorkBenchFormUtils.sendCompleteMessageWithBusiness(planName, ftaskid, fexecutorid,
                                        feorgid);
                                    Long entryId = data.getLong(4);
                                    List<Long> planExecutionTors = userMap.get(entryId);
                                    if (planExecutionTors != null){
                                        for(Long planExecutionTor : planExecutionTors){
                                            WorkBenchFormUtils.sendCompleteMessageWithBusiness(planName, ftaskid, planExecutionTor,
                                                    feorgid);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns false and shows a tip when there is no checkout plan or its planstatus is neither
     * "B" nor "E". Both tips use the same text, filled with the period label.
     */
    private Boolean checkPlanStatus() {

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject checkoutPlan = (DynamicObject)this.getModel().getValue(CHECKOUTPLAN);
        String checkMethod = (String)model.getValue("checkmethod");
        String message=null;
        // monthly checkout
        if("month_check".equals(checkMethod)){
            Date month = (Date)model.getValue("month");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            message = sdf.format(month);
        }else{
            Date date = (Date)model.getValue("date");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            message = sdf.format(date);
        }
        if (null == checkoutPlan) {
            this.getView().showTipNotification(String.format(
                ResManager.loadKDString("\u201c%s\u201d\u4e0d\u5b58\u5728\u201c\u5df2\u53d1\u5e03\u201d\u7684\u7ed3\u8d26\u8ba1\u5212\u3002", "ProgramTaskDispatchFormPlugin_14", "fi-fcc-formplugin", new Object[0]),
                message));

            return false;
        }
        String planStatus = checkoutPlan.getString("planstatus");
        if(!"B".equals(planStatus) && !"E".equals(planStatus)){
            this.getView().showTipNotification(String.format(
                ResManager.loadKDString("\u201c%s\u201d\u4e0d\u5b58\u5728\u201c\u5df2\u53d1\u5e03\u201d\u7684\u7ed3\u8d26\u8ba1\u5212\u3002", "ProgramTaskDispatchFormPlugin_15", "fi-fcc-formplugin", new Object[0]),
                    message));
            return false;
        }

        return true;
    }

    /**
     * Handles only a successful "tasktransfer" operation. If FccUtil.today rejects the selected
     * date, a tip is shown. Otherwise the transfer form opens in a new main tab, with the current
     * user as transferor and the plan id as custom parameters.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        IDataModel model = this.getModel();
        // task transfer
        if ("tasktransfer".equals(key) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Date date = (Date)this.getModel().getValue("date");
            if(!FccUtil.today(date)){
                this.getView().showTipNotification(
                    ResManager.loadKDString("\u4ec5\u5141\u8bb8\u8f6c\u4ea4\u5f53\u5929\u7684\u7ed3\u8d26\u4efb\u52a1\u3002", "FCC-W-856370", "fi-fcc-opplugin", new Object[0]));
                return;
            }

            BillShowParameter billParam = new BillShowParameter();
            billParam.setFormId("fcc_task_transfer");
            billParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The page id is a random UUID without dashes followed by "1", so each opening gets
            // its own page.
            String pageId = UUID.randomUUID().toString().replace("-", "") + "1";
            billParam.setPageId(pageId);
            Map<String, Object> cusParams = billParam.getCustomParams();
            DynamicObject checkoutPlan = (DynamicObject) this.getModel().getValue(CHECKOUTPLAN);
            // transferring user
            Long transferor = RequestContext.get().getCurrUserId();
            // A missing plan or a plan id of 0 shows the period-labelled tip instead of opening
            // the form.
            if(checkoutPlan == null || checkoutPlan.getLong("id") == 0){
                String checkMethod = (String)model.getValue("checkmethod");
                String message=null;
                // monthly checkout
                if("month_check".equals(checkMethod)){
                    Date month = (Date)model.getValue("month");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                    message = sdf.format(month);
                }else{
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    message = sdf.format(date);
                }
                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("\u201c%s\u201d\u4e0d\u5b58\u5728\u201c\u5df2\u53d1\u5e03\u201d\u7684\u7ed3\u8d26\u8ba1\u5212\u3002", "ProgramTaskDispatchFormPlugin_16", "fi-fcc-formplugin", new Object[0]),
                    message));
                return;
            }
            cusParams.put("transferor", transferor);
            cusParams.put("plan", checkoutPlan.getLong("id"));
            this.getView().showForm(billParam);
        }
    }

    /**
     * Builds a comma-separated list of JDBC placeholders for an IN clause. For example, size 3
     * gives "?,?,?" and size 0 gives an empty string. refreshStatusRows calls it only with a
     * positive size.
     */
    private String appendPlaceholder(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i ++) {
            sb.append("?");
            if(i < size -1){
                sb.append(",");
            }
        }
        return sb.toString();
    }

}
