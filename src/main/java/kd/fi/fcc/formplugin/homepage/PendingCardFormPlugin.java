/*
 * Fills the pending-tasks card on the home page with the current user's unfinished check tasks.
 * Every input comes from the parent view: its check plan, check method and selected date. Tasks
 * are taken from all the plan's check flows when the current user is the executor or one of the
 * planned executors, the task type differs from TASKSET and the status is not done. For day
 * checks, the stored start and end seconds-of-day are turned into real times on the chosen date.
 * Tasks are then split into delayed and normal groups. Each group is sorted by start time and
 * organisation name, and tasks starting after today are dropped. Delayed rows are written before
 * normal rows into the entry grid, each with a freshly generated id.
 */
package kd.fi.fcc.formplugin.homepage;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.DelayStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.util.HomePageCardUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

/**
 * 待办核算单元日历
 */

public class PendingCardFormPlugin extends AbstractFormPlugin {
    /**
     * This must match the key HomePageFormPlugin passes to refreshCard, or the card is never
     * refreshed.
     */
    private static final String PENDING_CARD = "fcc_apphome_pending_card";
    private static final String STARTDAYTIME = "startdaytime";
    private static final String ENDDAYTIME = "enddaytime";
    private static final String STARTTIME = "starttime";
    private static final String ENDTIME = "endtime";
    private static final String TASK_ENTRY = "entryentity";
    private static final String[] ENTRY_FIELDS = new String[] {"org", "tasknumber", "starttime", "endtime", "taskstatus", "isdelay"};
    private static final String EXECUTOR = "executor";
    private static final String PlanExecutionTor = "planexecutiontor";
    private static final String TASKTYPE = "tasknumber.tasktype";
    private static final String TASKSTATUS = "taskstatus";
    private static final String TASKSET = "1";
    private static final String CHECK_METHOD = "checkmethod";
    private static final String DAY_CHECK = "day_check";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String pageId = getView().getPageId();
        // The page id is stored in the parent's cache so the home page can look this view up and
        // refresh it later.
        getView().getParentView().getPageCache().put(PENDING_CARD, pageId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IFormView parentView = this.getView().getParentView();
        DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(parentView);
        // Emptying the grid here keeps rows from an earlier refresh from showing when there is now
        // no plan.
        if(null == checkoutPlan) {  // 无对应检查计划直接不显示数据
            getModel().deleteEntryData(TASK_ENTRY);
            return;
        }

        String checkMethod = (String)getView().getParentView().getModel().getValue("checkmethod");

        //按照年月值，查询当前用户的所有检查流水
        Map<DynamicObject, Date> delayTaskMap = new HashMap<>(10);
        Map<DynamicObject, Date> normalTaskMap = new HashMap<>(10);

        Map<DynamicObject, DynamicObject> taskToOrg = new HashMap<>(10);

        Map<Object, DynamicObject> checkoutFlows = HomePageCardUtil.getAllCheckFlows(checkoutPlan, parentView);
        if(checkoutFlows.isEmpty()) {  // 避免后面计算多余时间，无检查流水直接不显示数据
            getModel().deleteEntryData(TASK_ENTRY);
            return;
        }

        // The parent's date anchors the day-check times and is also passed to the delay check in
        // every mode.
        Date date = (Date)getView().getParentView().getModel().getValue("date");

        for(Map.Entry<Object, DynamicObject> checkoutFlowEntry : checkoutFlows.entrySet()) {
            DynamicObject checkoutFlow = checkoutFlowEntry.getValue();
            DynamicObject org = checkoutFlow.getDynamicObject("org");
            DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");

            // The id is turned into a string because the executor ids below are read with
            // getString and compared as text.
            String currentUserId = String.valueOf(UserServiceHelper.getCurrentUserId());


            for (DynamicObject checkDetail : checkDetails) {
                // The set gathers the single executor plus every planned executor, so the user
                // matches in either role.
                Set<String> userIds = new HashSet<>();
                DynamicObject taskUser = checkDetail.getDynamicObject(EXECUTOR);
                if(taskUser != null){
                    userIds.add(taskUser.getString("id"));
                }
                DynamicObjectCollection planExecutionTors =  checkDetail.getDynamicObjectCollection(PlanExecutionTor);
                for(DynamicObject planExecutionTor : planExecutionTors){
                    DynamicObject user =  planExecutionTor.getDynamicObject("fbasedataid");
                    if (user !=null){
                        userIds.add(user.getString("id"));
                    }

                }
                String taskType = checkDetail.getString(TASKTYPE);
                String taskStatus = checkDetail.getString(TASKSTATUS);

                if(!TASKSET.equals(taskType) && userIds.contains(currentUserId) && !(TaskStatusEnum.DONE.getType().equals(taskStatus))){

                    if (DAY_CHECK.equals(checkMethod)) {
                        //将表体日检查的开始时间和结束时间变成长时间格式
                        Date longstarttime = getLongTime(checkDetail, date, STARTDAYTIME);
                        Date longendtime = getLongTime(checkDetail, date, ENDDAYTIME);
                        // The start and end fields on the flow's own entry object are overwritten
                        // in memory, so the delay check, the map values and the copied row fields
                        // all see the concrete date-times.
                        checkDetail.set(STARTTIME, longstarttime);
                        checkDetail.set(ENDTIME, longendtime);
                    }

                    Boolean isDelay = WorkBenchFormUtils.checkIsDelay(checkDetail, date, checkMethod);
                    // A task goes into exactly one map depending on the delay result, and both
                    // branches record its org.
                    if(isDelay){  //按照是否延期放进不同map中
                        delayTaskMap.put(checkDetail, checkDetail.getDate(STARTTIME));
                        taskToOrg.put(checkDetail, org);
                    } else {
                        normalTaskMap.put(checkDetail, checkDetail.getDate(STARTTIME));
                        taskToOrg.put(checkDetail, org);
                    }
                }
            }
        }

        // Midnight today is the cutoff: a task is kept only if its start day is not after it.
        Date currentDate = convertDate(new Date());  //当前日期
        //按照从开始时间升序，核算单元中文升序的顺序添加数据
        List<DynamicObject> sortedDelayTask = getSortAndFilterTasks(currentDate, delayTaskMap);
        List<DynamicObject> sortedNormalTask = getSortAndFilterTasks(currentDate, normalTaskMap);

        getModel().deleteEntryData(TASK_ENTRY);
        List<String> entryFields = Arrays.asList(ENTRY_FIELDS);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        DynamicObjectType dt = entryEntity.getDynamicObjectType();
        int index = 0;
        // Ids are generated once for both groups. The index runs on through both loops, so delayed
        // rows take the first ids and normal rows the rest.
        long[] genIds = ORM.create().genLongIds(dt, sortedDelayTask.size() + sortedNormalTask.size());

        for(DynamicObject delayTask : sortedDelayTask) { //将所有延期task添加到页面中
            long rowId = genIds[index];
            DynamicObject task = new DynamicObject(dt);
            task.set("id", rowId);
            for(String field : entryFields){
                // The org column comes from the owning flow, isdelay comes from the group the task
                // is in, and every other column is copied by the same field name from the task
                // entry.
                if(field.equals("org")){
                    task.set(field, taskToOrg.get(delayTask));
                }
                else if (field.equals("isdelay")) {
                    task.set("isdelay", DelayStatusEnum.DELAY.getType());
                }
                else {
                    task.set(field, delayTask.get(field));
                }
            }
            entryEntity.add(task);
            index++;
        }

        //将所有正常task添加到页面中
        for(DynamicObject normalTask : sortedNormalTask) {
            long rowId = genIds[index];
            DynamicObject task = new DynamicObject(dt);
            task.set("id", rowId);
            for(String field : entryFields){
                if(field.equals("org")){
                    task.set(field, taskToOrg.get(normalTask));
                }
                else if (field.equals("isdelay")) {
                    task.set("isdelay", DelayStatusEnum.NORMAL.getType());
                }
                else {
                    task.set(field, normalTask.get(field));
                }
            }
            entryEntity.add(task);
            index++;
        }

        // The entry cache is updated before the view so the client re-renders from the new rows.
        this.getModel().updateEntryCache(entryEntity);
        this.getView().updateView(TASK_ENTRY);
    }

    /**
     * 获取日检查开始时间和结束时间的长时间
     */
    private Date getLongTime(DynamicObject checkDetail, Date date, String field) {
        // The field holds seconds since midnight. For example, 30600 gives 8 h, 30 min and 0 s, so
        // the result is 08:30:00 on the chosen date. A value of 86400 gives hour 24, which becomes
        // 0 on the next day, the end of the chosen date. A value of zero or less returns the date
        // unchanged.
        int totalSeconds = checkDetail.getInt(field);
        if(totalSeconds <= 0) {
            return date;
        }
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (24 == hours) {
            hours = 0;
        }
        LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        // Only the hour, minute and second are replaced, in the system default time zone, so any
        // sub-second part of the date is kept.
        LocalDateTime updatedDateTime = localDateTime.withHour(hours).withMinute(minutes).withSecond(seconds).plusDays(totalSeconds / 86400);
        return Date.from(updatedDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 日期剔除时分信息
     */
    private Date convertDate(Date date) {
        // The time is truncated in the default time zone, giving midnight of the same calendar
        // day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 从map中，按照日期进行排序，返回所有不晚于当前日期的检查任务
     */
    private List<DynamicObject> getSortAndFilterTasks(Date currentDate, Map<DynamicObject, Date> taskMap) {
        List<Map.Entry<DynamicObject, Date>> list = new LinkedList<>(taskMap.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<DynamicObject, Date>>() {
            @Override
            public int compare(Map.Entry<DynamicObject, Date> o1, Map.Entry<DynamicObject, Date> o2) {
                // Earlier start times come first. On ties, the entries are ordered by the "eorg"
                // name on the task entry, which is a different field from the flow "org" shown in
                // the row.
                int dateComparison = o1.getValue().compareTo(o2.getValue());
                if (dateComparison != 0) {
                    return dateComparison;
                }

                String orgName1 = o1.getKey().getDynamicObject("eorg").getString("name");
                String orgName2 = o2.getKey().getDynamicObject("eorg").getString("name");
                return orgName1.compareTo(orgName2);
            }
        });

        //过滤掉晚于当前日期的检查任务
        Iterator<Map.Entry<DynamicObject, Date> > iterator = list.iterator();
        while (iterator.hasNext()) {
            Map.Entry<DynamicObject, Date>  entry = iterator.next();
            Date date = entry.getValue();
            // Only whole days are compared: a task starting late today is kept, while one starting
            // early tomorrow is removed.
            if (convertDate(date).compareTo(currentDate) > 0) {  //任务日期晚于当前日期
                iterator.remove();
            }
        }

        // The list is sized to the unfiltered map and then filled in the sorted, filtered order.
        List<DynamicObject> sortedValues = new ArrayList<>(taskMap.size());
        for (Map.Entry<DynamicObject, Date>  entry : list) {
            sortedValues.add(entry.getKey());
        }

        return sortedValues;
    }
}
