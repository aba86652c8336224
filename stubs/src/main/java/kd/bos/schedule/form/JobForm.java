/* Stand-in for the host platform: runs a job's task in-process and hands its TaskInfo to the opener's close callback. */
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        Host.print("JOB " + jobFormInfo.getCaption() + " (" + jobInfo.getTaskClassname() + ")");
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(jobInfo.getId());
        try {
            // The task runs to its end before dispatch returns, unlike the platform, which hands
            // the job to the scheduler and shows a progress page.
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), jobInfo.getParams());
            taskInfo.setStatus("COMPLETED");
            taskInfo.setData(JSON.toJSONString(task.getCustomData()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        taskInfo.setTaskEnd(true);
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(taskInfo));
        Host.print("JOB END " + jobFormInfo.getCaption());
        if (jobFormInfo.getCloseCallBack() != null) {
            ((FormView) view).callBack(jobFormInfo.getCloseCallBack(), returnData);
        }
    }
}
