/*
 * The result a program task job reports (ProgramTask) and the workbench reads back when the job's
 * progress page closes (ProgramTaskDispatchFormPlugin.refreshStatusRows). Rows are the workbench
 * grid's row indexes, grouped by the outcome of their check; dateMap holds, per row, "startTime",
 * "endTime" and, for a synchronous task, "syncTaskStatus" (the status it ended in). errorMessage is
 * set instead when the whole run failed. The result travels as JSON.
 */
package kd.fi.fcc.formplugin.view.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 程序任务执行结果
 */
public class ProgramReturnResultData {

    private List<Integer> successRows = new ArrayList<>();
    private List<Integer> failedRows = new ArrayList<>();
    private List<Integer> warnRows = new ArrayList<>();
    private List<Integer> notStartRows = new ArrayList<>();
    private List<Integer> doingRows = new ArrayList<>();
    private Map<Integer, Map<String, Object>> dateMap = new HashMap<>();
    private String errorMessage;

    public List<Integer> getSuccessRows() {
        return successRows;
    }

    public void setSuccessRows(List<Integer> successRows) {
        this.successRows = successRows;
    }

    public List<Integer> getFailedRows() {
        return failedRows;
    }

    public void setFailedRows(List<Integer> failedRows) {
        this.failedRows = failedRows;
    }

    public List<Integer> getWarnRows() {
        return warnRows;
    }

    public void setWarnRows(List<Integer> warnRows) {
        this.warnRows = warnRows;
    }

    public List<Integer> getNotStartRows() {
        return notStartRows;
    }

    public void setNotStartRows(List<Integer> notStartRows) {
        this.notStartRows = notStartRows;
    }

    public List<Integer> getDoingRows() {
        return doingRows;
    }

    public void setDoingRows(List<Integer> doingRows) {
        this.doingRows = doingRows;
    }

    public Map<Integer, Map<String, Object>> getDateMap() {
        return dateMap;
    }

    /**
     * JSON carries a time as its milliseconds; they are turned back into dates here, so the grid's
     * time fields receive dates.
     */
    public void setDateMap(Map<Integer, Map<String, Object>> dateMap) {
        for (Map<String, Object> times : dateMap.values()) {
            times.replaceAll((key, value) -> value instanceof Number ? new Date(((Number)value).longValue()) : value);
        }
        this.dateMap = dateMap;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
