/* Stand-in for the host platform: the base of a job's task class; the task reports its result as custom data. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    private Map<String, Object> customData;

    public abstract void execute(RequestContext ctx, Map<String, Object> params);

    protected void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    /** Stand-in: what the task reported last, for the job's TaskInfo. */
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
