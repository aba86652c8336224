/* Stand-in for the host platform: a background job (its task class and the parameters given to it). */
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/**
 * The job runs at once, in the shell's session as its user and language, so app, name, type, user
 * and language are not kept.
 */
public class JobInfo {

    private String id;

    private String taskClassname;

    private Map<String, Object> params = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAppId(String appId) {
    }

    public void setName(String name) {
    }

    public void setJobType(JobType jobType) {
    }

    public void setRunByUserId(long runByUserId) {
    }

    public void setRunByLang(Lang runByLang) {
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
