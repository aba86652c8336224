/*
 * The background job that runs program tasks for the workbench (ProgramTaskDispatchFormPlugin
 * dispatches it). Each map in params "dynamicObjects" is one grid row: its task entry (entryId),
 * grid row (rowNum), orgs, business system (kdbizid: its app, else its number), book type and
 * period (periodname yyyy-MM, startdate, enddate). For each row the task entry is marked in
 * progress, started now by the current user; the row's business system is asked for the check's
 * outcome; the entry then takes the status it answered (c done, d failed, e warned, b still
 * running, a not started), with its end time once finished. A call that fails counts as failed.
 * The job reports a ProgramReturnResultData: the grid rows by outcome and their times, or an
 * error message when the run as a whole failed.
 */
package kd.fi.fcc.business.task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.view.model.ProgramReturnResultData;

/**
 * 执行程序任务
 */
public class ProgramTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ProgramTask.class);

    /**
     * The check service that each business system offers.
     */
    private static final String CHECK_SERVICE = "FccCheckService";
    private static final String CHECK_METHOD = "check";

    private static final String UPDATE_ENTRY = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ?, "
        + "ftruestarttime = ?, ftrueendtime = ?, fexecutorid = ? WHERE fentryid = ?";

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext ctx, Map<String, Object> params) {
        ProgramReturnResultData result = new ProgramReturnResultData();
        try {
            List<Map<String, Object>> rows = (List<Map<String, Object>>)params.get("dynamicObjects");
            for (Map<String, Object> row : rows) {
                runTask(row, ctx.getCurrUserId(), result);
            }
        } catch (RuntimeException e) {
            log.error("ProgramTask.execute failed", e);
            result = new ProgramReturnResultData();
            result.setErrorMessage(String.format(
                ResManager.loadKDString("执行程序任务失败：%s", "ProgramTask_0", "fi-fcc-business", new Object[0]),
                e.getMessage()));
        }
        feedbackCustomdata((Map<String, Object>)JSON.toJSON(result));
    }

    /**
     * Runs one row's check and records its outcome in the store and in the result.
     */
    private void runTask(Map<String, Object> row, long userId, ProgramReturnResultData result) {
        Long entryId = ((Number)row.get("entryId")).longValue();
        int rowNum = ((Number)row.get("rowNum")).intValue();
        Date startTime = new Date();
        DB.update(DBRoute.of("fi"), UPDATE_ENTRY,
            new Object[] {TaskStatusEnum.DOING.getType(), startTime, null, userId, entryId});
        String status = check(row);
        Map<String, Object> times = new HashMap<>(4);
        times.put("startTime", startTime);
        if (TaskStatusEnum.NOT_START.getType().equals(status)) {
            DB.update(DBRoute.of("fi"), UPDATE_ENTRY, new Object[] {status, null, null, null, entryId});
            result.getNotStartRows().add(rowNum);
        } else if (TaskStatusEnum.DOING.getType().equals(status)) {
            result.getDoingRows().add(rowNum);
        } else {
            Date endTime = new Date();
            times.put("endTime", endTime);
            DB.update(DBRoute.of("fi"), UPDATE_ENTRY, new Object[] {status, startTime, endTime, userId, entryId});
            if (TaskStatusEnum.DONE.getType().equals(status)) {
                times.put("syncTaskStatus", status);
                result.getSuccessRows().add(rowNum);
            } else if (TaskStatusEnum.WARN.getType().equals(status)) {
                result.getWarnRows().add(rowNum);
            } else {
                result.getFailedRows().add(rowNum);
            }
        }
        result.getDateMap().put(rowNum, times);
    }

    /**
     * The status that the row's business system answers for the check of its business org in the
     * period; a failed call, or an answer that is no status, gives failed.
     */
    private String check(Map<String, Object> row) {
        try {
            Map<String, Object> outcome = DispatchServiceHelper.invokeBizService("fi", (String)row.get("kdbizid"),
                CHECK_SERVICE, CHECK_METHOD, row.get("ebizorgid"), row.get("periodname"), row.get("startdate"),
                row.get("enddate"), row.get("bizbooktype"), row.get("taskId"));
            String status = outcome == null ? null : (String)outcome.get("status");
            for (TaskStatusEnum taskStatus : TaskStatusEnum.values()) {
                if (taskStatus.getType().equals(status)) {
                    return status;
                }
            }
            log.info("ProgramTask.check: no status for entry " + row.get("entryId") + ": " + outcome);
        } catch (RuntimeException e) {
            log.error("ProgramTask.check failed for entry " + row.get("entryId"), e);
        }
        return TaskStatusEnum.FAILED.getType();
    }
}
