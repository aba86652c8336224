/*
 * Runs a task-transfer form: the user picks a checkout plan, a transferor, an accounting org when
 * the "recipientperm" app parameter is true, and a recipient, and the "transferentity" entry is
 * filled with the transferor's unfinished program and manual tasks. The fields form a chain, plan
 * → transferor → accountorg → recipient, and each is enabled only once the one before it has a
 * value. The "batchadd" operation queries checkout flow details and rebuilds the rows. The
 * "addrow" operation opens a selection dialog, and closedCallBack appends the rows it returns. The
 * page cache carries the parameter flag and the previous field ids between the change, confirm and
 * operation handlers.
 */
package kd.fi.fcc.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

/**
 * 任务转交插件
 */
public class TaskTransferFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    /**
     * Seeds plan and transferor from the opener's custom params. Then enables accountorg and
     * recipient only when the model holds a plan, leaving a preset transferor locked. A new,
     * unparameterised form therefore starts with everything after plan disabled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> curParam = param.getCustomParams();
        IDataModel model = this.getModel();
        if (curParam != null && curParam.size() > 0) {
            Object transferorObj = curParam.get("transferor");
            // plan is cast straight to Long. transferor is converted through its string form, so
            // it may arrive as any object whose toString is a long, such as 1001L or "1001".
            Long plan = (Long) curParam.get("plan");
            // Both values must be present and plan must be non-zero. Otherwise nothing is preset
            // or locked.
            if(transferorObj != null && plan != null && plan != 0L){
                Long transferor = Long.valueOf(transferorObj.toString());
                model.setValue("plan", plan);
                model.setValue("transferor", transferor);

                this.getView().setEnable(false, new String[]{"transferor", "plan"});
            }

        }
        // Read back from the model rather than from the param, so the check also covers a plan
        // already set at this point.
        Object plan = model.getValue("plan");
        // 结账计划为空时不可填写转出人、核算组织和接收人
        this.getView().setEnable(plan != null, plan != null ? new String[]{"accountorg", "recipient"} : new String[]{"transferor", "accountorg", "recipient"});

    }

    /**
     * Computes the "recipientperm" flag once and stores it as "true" or "false" in the page cache,
     * because later handlers read it back with Boolean.parseBoolean. A missing key parses as
     * false. With the flag on, accountorg is shown and required, and recipient waits for it. With
     * the flag off, accountorg is hidden and recipient follows transferor.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置核算组织字段是否隐藏
        Object accountOrgObj = this.getModel().getValue("accountorg");
        boolean userPermParam = getUserPermParam();
        this.getPageCache().put("userPermParam", String.valueOf(userPermParam));
        this.getView().setVisible(userPermParam, new String[]{"accountorg"});
        if (userPermParam) {
            this.getView().setEnable(accountOrgObj != null, new String[]{"recipient"});
        } else {
            Object transferorObj = this.getModel().getValue("transferor");
            this.getView().setEnable(transferorObj != null, new String[]{"recipient"});

        }
        // The required mark tracks the flag, so a hidden accounting org is never mandatory.
        BasedataEdit accountOrg = this.getControl("accountorg");
        accountOrg.setMustInput(userPermParam);
    }

    /**
     * The plan lookup gets its own anonymous listener. Transferor, recipient and accountorg share
     * this plugin's beforeF7Select, which branches on the property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 结账计划只允许选择发布、部分发布状态的数据
        BasedataEdit plan = this.getView().getControl("plan");
        plan.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Adds a status "in" filter for the two release states to the control's custom
                // filters, narrowing whatever else the lookup applies.
                QFilter statusFilter = new QFilter("planstatus", "in", new Object[]{CheckoutPlanStatusEnum.RELEASE.getType(),
                        CheckoutPlanStatusEnum.PARTRELEASE.getType()});
                List<QFilter> filters = beforeF7SelectEvent.getCustomQFilters();
                filters.add(statusFilter);
            }
        });

        BasedataEdit transferor = this.getView().getControl("transferor");
        transferor.addBeforeF7SelectListener(this);

        BasedataEdit recipient = this.getView().getControl("recipient");
        recipient.addBeforeF7SelectListener(this);

        BasedataEdit accountOrg = this.getView().getControl("accountorg");
        accountOrg.addBeforeF7SelectListener(this);
    }

    /**
     * 插件生命周期 -- 执行操作后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Handles two operation keys. "batchadd" rebuilds the entry only when the operation result
        // is successful. "addrow" prepares and opens the selection dialog.
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        IDataModel model = this.getModel();
        if ("batchadd".equals(key) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 自动检索流程明细与任务，根据任务执行人=任务转交人 and 流程明细 = 核算计划 and 流程状态 = 发布 数据
            DynamicObject plan = (DynamicObject)model.getValue("plan");
            Long transferor = (Long)model.getValue(FCCField.id_("transferor"));

            // Checks run in a fixed order: plan, then transferor, then accounting org. The first
            // missing value shows a tip and returns before the entry is cleared, so existing rows
            // survive a failed attempt.
            if (plan == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写结账计划。", "TaskTransferFormPlugin_0", "fi-fcc-formplugin", new Object[0]));
                return;
            }
            if(transferor == null || transferor == 0L){
                this.getView().showTipNotification(ResManager.loadKDString("请填写任务转出人。", "TaskTransferFormPlugin_1", "fi-fcc-formplugin", new Object[0]));
                return;
            }
            // planF collects every header-level condition. The status and task-type filters are
            // passed next to it in the same array, so all of them apply together.
            QFilter planF = new QFilter("plan", "=", plan.getLong("id"));
            // 核算组织为空不允许点击。
            String userPermParam = this.getPageCache().get("userPermParam");
            // The org condition applies only when the parameter flag is on. With it off, details
            // of every org under the plan are considered.
            if (Boolean.parseBoolean(userPermParam)) {
                Long accountOrgId = (Long)model.getValue(FCCField.id_("accountorg"));
                if (accountOrgId == null || accountOrgId == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写核算组织。", "TaskTransferFormPlugin_5", "fi-fcc-formplugin", new Object[0]));
                    return;
                }
                planF.and("org", "=", accountOrgId);
            }
            // Day-end plans match only the flow dated the form's creation day. createtime is
            // truncated to midnight in the default time zone, so 14:35:20.123 becomes 00:00:00.000
            // of the same day, and flowdate must equal it exactly. Other cycles instead use a
            // task-status condition.
            if(CheckoutCycleEnum.DAY_END.getValue().equals(plan.getString("method"))){
                Date createTime = (Date)model.getValue("createtime");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(createTime);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                planF.and(new QFilter("flowdate", "=", calendar.getTime()));
            }else{
                // This condition is on an entry field. The loop below re-checks each entry's
                // status anyway, so rows whose status is done are never copied.
                QFilter statusF = new QFilter("taskentry.taskstatus", "!=", TaskStatusEnum.DONE.getType());
                planF.and(statusF);
            }
            // 流程状态为发布
            QFilter flowStatusF = new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
            // 程序任务+手动任务
            QFilter taskTypeF = new QFilter("taskentry.tasknumber.tasktype", "in"
                    , new String[]{TaskTypeEnum.PROGRAM_TASK.getType(),TaskTypeEnum.MANUAL_TASKS.getType()});
            // Loads full detail objects with the field list from WorkBenchFormUtils.getFields
            // joined by commas, because nested task entries and their plan executors are read
            // below.
            DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load("fcc_checkout_flow_detail"
                    , String.join(",",WorkBenchFormUtils.getFields())
                    , new QFilter[]{planF, flowStatusF, taskTypeF});
            // Clears the entry first, so batchadd replaces every row, including rows added earlier
            // through addrow.
            model.deleteEntryData("transferentity");
            int count = 0;
            List<DynamicObject> currentPageDO = new ArrayList<>();
            // Target properties are resolved once from the form's entry type, so the loop can use
            // setValueFast instead of looking fields up by name for every row.
            DynamicObjectType treeEntryType = this.getView().getModel().getEntryEntity("transferentity").getDynamicObjectType();
            DynamicProperty taskProp = treeEntryType.getProperty("task");
            DynamicProperty eorgProp = treeEntryType.getProperty("eorg");
            DynamicProperty ebizorgProp = treeEntryType.getProperty("ebizorg");
            DynamicProperty typeProp = treeEntryType.getProperty("type");
            DynamicProperty bizbooktypeProp = treeEntryType.getProperty("bizbooktype");
            DynamicProperty taskstatusProp = treeEntryType.getProperty("taskstatus");
            DynamicProperty executorProp = treeEntryType.getProperty("executor");

            DynamicProperty flowentryidProp = treeEntryType.getProperty("flowentryid");
            DynamicProperty flowidProp = treeEntryType.getProperty("flowid");

            // With no details loaded, this block is skipped. The entry stays empty and count stays
            // 0, which triggers the tip below.
            if(checkoutFlowDetails.length > 0) {
                // Source property handles come from the first detail's type and are reused for
                // every loaded detail, since they all come from the same entity.
                DynamicObjectType dynamicObjectType = checkoutFlowDetails[0].getDynamicObjectType();
                DynamicProperty taskentryProp = dynamicObjectType.getProperty("taskentry");
                DynamicProperty detailIdProp = dynamicObjectType.getProperty("id");
                // taskentry is a tree entry, and its item type supplies the per-task properties
                // read below.
                DynamicObjectType dynamicCollectionItemPropertyType = ((TreeEntryProp) taskentryProp).getDynamicCollectionItemPropertyType();
                DynamicProperty taskNumberProp = dynamicCollectionItemPropertyType.getProperty("tasknumber");
                // 核算主组织,业务组织,账簿Id/业务账套类型,账簿类型,任务状态,执行人/任务转交人,程序任务或手动任务所关联的计划执行人,明细任务分录id
                DynamicProperty entry_eorgProp = dynamicCollectionItemPropertyType.getProperty("eorg");
                DynamicProperty entry_ebizorgProp = dynamicCollectionItemPropertyType.getProperty("ebizorg");
                DynamicProperty entry_typeProp = dynamicCollectionItemPropertyType.getProperty("type");
                DynamicProperty entry_bizbooktypeProp = dynamicCollectionItemPropertyType.getProperty("bizbooktype");
                DynamicProperty entry_taskstatusProp = dynamicCollectionItemPropertyType.getProperty("taskstatus");
                DynamicProperty entry_executorProp = dynamicCollectionItemPropertyType.getProperty("executor");
                DynamicProperty entry_planExecutionTorProp = dynamicCollectionItemPropertyType.getProperty("planexecutiontor");
                DynamicProperty entry_idProp = dynamicCollectionItemPropertyType.getProperty("id");


                for (DynamicObject flowDetail : checkoutFlowDetails) {
                    DynamicObjectCollection checkDetails = flowDetail.getDynamicObjectCollection("taskentry");
                    // Each task entry passes four checks in order before it is copied: not done,
                    // transferor among its executors, task present, and task type program or
                    // manual.
                    for (DynamicObject checkDetail : checkDetails) {
                        // 任务状态为未完成
                        String taskStatus = checkDetail.getString("taskstatus");
                        if(StringUtils.equals(TaskStatusEnum.DONE.getType(), taskStatus)){
                            continue;
                        }
                        // Collects the entry's executor pk plus each plan executor's user pk. For
                        // example, executor 101 with plan executors 205 and 206 gives [101, 205,
                        // 206], and transferor 205 then matches.
                        List<Object> executors = new ArrayList<>(16);
                        DynamicObject executor = (DynamicObject)entry_executorProp.getValueFast(checkDetail);
                        if(executor != null){
                            executors.add(executor.getPkValue());
                        }
                        DynamicObjectCollection planExecutionTors =  (DynamicObjectCollection)entry_planExecutionTorProp.getValueFast(checkDetail);
                        if(planExecutionTors.size() > 0){
                            for (DynamicObject planExecutionTor : planExecutionTors) {
                                DynamicObject planExecutionUser = planExecutionTor.getDynamicObject("fbasedataid");
                                // Plan-executor rows without a user are skipped, so they never add
                                // a null to the list.
                                if(planExecutionUser == null){
                                    continue;
                                }
                                executors.add(planExecutionUser.getPkValue());
                            }
                        }
                        //转交人= 执行人 or 计划执行人；
                        if(!executors.contains(transferor)){
                            continue;
                        }
                        // 程序任务或手动任务
                        DynamicObject taskInfo = (DynamicObject)taskNumberProp.getValueFast(checkDetail);
                        if(taskInfo == null ){
                            continue;
                        }
                        String tasktype = taskInfo.getString("tasktype");
                        // The task-type query filter works at header level, so each entry's own
                        // task type is checked again here.
                        if(!TaskTypeEnum.PROGRAM_TASK.getType().equals(tasktype) && !TaskTypeEnum.MANUAL_TASKS.getType().equals(tasktype)){
                            continue;
                        }
                        // Builds a detached row of the form's entry type. It only reaches the
                        // model when the whole batch is added after the loop.
                        DynamicObject entryObj = new DynamicObject(treeEntryType);
                        // Copies each plan executor into the row's multi-value field. addNew runs
                        // even when the source user is null, so the copy always has as many
                        // elements as the source.
                        if(planExecutionTors.size() > 0){
                            DynamicObjectCollection planExecutionUsers = entryObj.getDynamicObjectCollection("planexecutiontor");
                            for (DynamicObject planExecutionTor : planExecutionTors) {
                                DynamicObject planExecutionUser = planExecutionUsers.addNew();
                                DynamicObject user = planExecutionTor.getDynamicObject("fbasedataid");
                                if(user != null) {
                                    planExecutionUser.set("fbasedataid", user);
                                }
                            }
                        }
                        taskProp.setValueFast(entryObj, taskInfo);
                        eorgProp.setValueFast(entryObj, entry_eorgProp.getValueFast(checkDetail));
                        ebizorgProp.setValueFast(entryObj, entry_ebizorgProp.getValueFast(checkDetail));
                        String type = (String)entry_typeProp.getValueFast(checkDetail);
                        typeProp.setValueFast(entryObj, type);
                        // bizbooktype is copied only when type is non-empty; otherwise it keeps
                        // the row's default.
                        if(!kd.bos.ext.fi.util.StringUtils.isEmpty(type)){
                            bizbooktypeProp.setValueFast(entryObj, entry_bizbooktypeProp.getValueFast(checkDetail));
                        }
                        taskstatusProp.setValueFast(entryObj, entry_taskstatusProp.getValueFast(checkDetail));
                        // The row keeps the entry's own executor, which may differ from the
                        // transferor when the match came through a plan executor.
                        executorProp.setValueFast(entryObj, executor);
                        // flowentryid and flowid point back to the source task entry and its
                        // detail header. addrow sends the flowentryid values to the dialog as
                        // already chosen.
                        flowentryidProp.setValueFast(entryObj,entry_idProp.getValueFast(checkDetail));
                        flowidProp.setValueFast(entryObj,detailIdProp.getValueFast(flowDetail));
                        currentPageDO.add(entryObj);
                        count++;
                    }
                }
            }
            // Rows are added straight into the model's collection in one call, so the entry cache
            // and the grid are refreshed explicitly afterwards.
            DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity("transferentity");
            treeEntryColl.addAll(currentPageDO);
            this.getModel().updateEntryCache(treeEntryColl);
            this.getView().updateView("transferentity");
            // count equals the number of rows built. Zero means no unfinished program or manual
            // task of this transferor matched.
            if(count == 0){
                this.getView().showTipNotification(ResManager.loadKDString("任务转交人没有可转交的任务，请检查。", "TaskTransferFormPlugin_4", "fi-fcc-formplugin", new Object[0]));
            }

        } else if ("addrow".equals(key)) {
            // Opens "fcc_tasktransfer_select" modally, passing the context the dialog needs: rows
            // already present, plan, transferor, optional org and day.
            FormShowParameter param = new FormShowParameter();
            param.setFormId("fcc_tasktransfer_select");
            param.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> customParams = param.getCustomParams();
            DynamicObjectCollection entities = (DynamicObjectCollection)this.getModel().getValue("transferentity");
            List<Long> rowIds = new ArrayList<>(entities.size());
            // Collects flowentryid from every current row, whether it came from batchadd or an
            // earlier addrow. The list is built before the checks below.
            for (DynamicObject row : entities) {
                rowIds.add(row.getLong("flowentryid"));
            }
            // 将所有已选择的单据明细id传到弹窗页面
            customParams.put("curRowIds", rowIds);

            DynamicObject plan = (DynamicObject)model.getValue("plan");
            Long transferor = (Long)model.getValue(FCCField.id_("transferor"));

            // Same check order as batchadd. A missing value shows a tip and the dialog is not
            // opened.
            if (plan == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写结账计划。", "TaskTransferFormPlugin_0", "fi-fcc-formplugin", new Object[0]));
                return;
            }
            if(transferor == null || transferor == 0L){
                this.getView().showTipNotification(ResManager.loadKDString("请填写任务转出人。", "TaskTransferFormPlugin_1", "fi-fcc-formplugin", new Object[0]));
                return;
            }
            // 核算组织为空不允许点击。
            String userPermParam = this.getPageCache().get("userPermParam");
            if (Boolean.parseBoolean(userPermParam)) {
                Long accountOrgId = (Long)model.getValue(FCCField.id_("accountorg"));
                if (accountOrgId == null || accountOrgId == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写核算组织。", "TaskTransferFormPlugin_5", "fi-fcc-formplugin", new Object[0]));
                    return;
                }
                // The "accountOrg" key is set only when the flag is on; otherwise the dialog
                // receives no such key.
                customParams.put("accountOrg", accountOrgId);
            }

            customParams.put("plan", plan.getLong("id"));
            customParams.put("transferor", transferor);

            // Day-end plans send the creation day as a yyyy-MM-dd string, the same day batchadd
            // matches through flowdate. Other cycles send null under "createTime".
            String time = null;
            if(CheckoutCycleEnum.DAY_END.getValue().equals(plan.getString("method"))){
                Date createTime = (Date)model.getValue("createtime");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                time = sdf.format(createTime);
            }
            customParams.put("createTime", time);
            param.setCustomParams(customParams);
            // The callback id "addrow" routes the dialog's result back to closedCallBack.
            param.setCloseCallBack(new CloseCallBack(this, "addrow"));
            this.getView().showForm(param);
        }
    }

    /**
     * 插件生命周期 -- 弹窗关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Expects the dialog to return a map from detail header id to the task entry ids chosen
        // under it. Null means nothing was returned, and the entry is left unchanged. Loads only
        // the headers named by the keys and copies only the listed entries. These rows are
        // appended to the existing ones, not replacing them, and unlike batchadd they are not
        // re-filtered on status, executor or task type.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("addrow".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            Map<Long,List<Long>> rowIds = (Map)returnData;
            if (rowIds == null) {
                return;
            }
            DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load("fcc_checkout_flow_detail"
                    , String.join(",",WorkBenchFormUtils.getFields())
                    , new QFilter[]{new QFilter("id", "in", rowIds.keySet())});
            List<DynamicObject> currentPageDO = new ArrayList<>();
            DynamicObjectType treeEntryType = this.getView().getModel().getEntryEntity("transferentity").getDynamicObjectType();
            DynamicProperty taskProp = treeEntryType.getProperty("task");
            DynamicProperty eorgProp = treeEntryType.getProperty("eorg");
            DynamicProperty ebizorgProp = treeEntryType.getProperty("ebizorg");
            DynamicProperty typeProp = treeEntryType.getProperty("type");
            DynamicProperty bizbooktypeProp = treeEntryType.getProperty("bizbooktype");
            DynamicProperty taskstatusProp = treeEntryType.getProperty("taskstatus");
            DynamicProperty executorProp = treeEntryType.getProperty("executor");

            DynamicProperty flowentryidProp = treeEntryType.getProperty("flowentryid");
            DynamicProperty flowidProp = treeEntryType.getProperty("flowid");

            if(checkoutFlowDetails.length > 0) {
                DynamicObjectType dynamicObjectType = checkoutFlowDetails[0].getDynamicObjectType();
                DynamicProperty taskentryProp = dynamicObjectType.getProperty("taskentry");
                DynamicProperty detailIdProp = dynamicObjectType.getProperty("id");
                DynamicObjectType dynamicCollectionItemPropertyType = ((TreeEntryProp) taskentryProp).getDynamicCollectionItemPropertyType();
                DynamicProperty taskNumberProp = dynamicCollectionItemPropertyType.getProperty("tasknumber");
                // 核算主组织,业务组织,账簿Id/业务账套类型,账簿类型,任务状态,执行人/任务转交人,程序任务或手动任务所关联的计划执行人,明细任务分录id
                DynamicProperty entry_eorgProp = dynamicCollectionItemPropertyType.getProperty("eorg");
                DynamicProperty entry_ebizorgProp = dynamicCollectionItemPropertyType.getProperty("ebizorg");
                DynamicProperty entry_typeProp = dynamicCollectionItemPropertyType.getProperty("type");
                DynamicProperty entry_bizbooktypeProp = dynamicCollectionItemPropertyType.getProperty("bizbooktype");
                DynamicProperty entry_taskstatusProp = dynamicCollectionItemPropertyType.getProperty("taskstatus");
                DynamicProperty entry_executorProp = dynamicCollectionItemPropertyType.getProperty("executor");
                DynamicProperty entry_planExecutionTorProp = dynamicCollectionItemPropertyType.getProperty("planexecutiontor");
                DynamicProperty entry_idProp = dynamicCollectionItemPropertyType.getProperty("id");


                for (DynamicObject flowDetail : checkoutFlowDetails) {
                    DynamicObjectCollection checkDetails = flowDetail.getDynamicObjectCollection("taskentry");
                    Object flowDetailId = detailIdProp.getValueFast(flowDetail);
                    for (DynamicObject checkDetail : checkDetails) {
                        Object entryid = entry_idProp.getValueFast(checkDetail);
                        // Example: for the map {500: [11, 13]}, header 500 with entries 11, 12 and
                        // 13 gives rows for 11 and 13, and 12 is skipped.
                        if(!rowIds.get(flowDetailId).contains(entryid)) {
                            continue;
                        }
                        // Rows are built the same way as in batchadd, except that task and
                        // executor come straight from the entry with no null or executor check.
                        DynamicObject entryObj = new DynamicObject(treeEntryType);
                        DynamicObjectCollection planExecutionTors =  (DynamicObjectCollection)entry_planExecutionTorProp.getValueFast(checkDetail);
                        if(planExecutionTors.size() > 0){
                            DynamicObjectCollection planExecutionUsers = entryObj.getDynamicObjectCollection("planexecutiontor");
                            for (DynamicObject planExecutionTor : planExecutionTors) {
                                DynamicObject planExecutionUser = planExecutionUsers.addNew();
                                DynamicObject user = planExecutionTor.getDynamicObject("fbasedataid");
                                if(user != null) {
                                    planExecutionUser.set("fbasedataid", user);
                                }
                            }
                        }
                        taskProp.setValueFast(entryObj, taskNumberProp.getValueFast(checkDetail));
                        eorgProp.setValueFast(entryObj, entry_eorgProp.getValueFast(checkDetail));
                        ebizorgProp.setValueFast(entryObj, entry_ebizorgProp.getValueFast(checkDetail));
                        String type = (String) entry_typeProp.getValueFast(checkDetail);
                        typeProp.setValueFast(entryObj, type);
                        if(!kd.bos.ext.fi.util.StringUtils.isEmpty(type)){
                            bizbooktypeProp.setValueFast(entryObj, entry_bizbooktypeProp.getValueFast(checkDetail));
                        }
                        taskstatusProp.setValueFast(entryObj, entry_taskstatusProp.getValueFast(checkDetail));
                        executorProp.setValueFast(entryObj, entry_executorProp.getValueFast(checkDetail));
                        // Reuses the ids already read for the lookup, so each row links back to
                        // the exact entry and header the dialog returned.
                        flowentryidProp.setValueFast(entryObj,entryid);
                        flowidProp.setValueFast(entryObj,flowDetailId);
                        currentPageDO.add(entryObj);
                    }
                }
            }
            // Appends to the current rows, then refreshes the entry cache and grid as batchadd
            // does.
            DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity("transferentity");
            treeEntryColl.addAll(currentPageDO);
            this.getModel().updateEntryCache(treeEntryColl);
            this.getView().updateView("transferentity");
        }
    }


    /**
     * Reacts to changes of plan, transferor and accountorg and ignores other properties. The old
     * value's id is cached under the field name so a cancelled confirmation can restore it. If
     * anything further down the chain is filled, the user is asked to confirm under a callback id.
     * Otherwise the next field is simply enabled or disabled.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();
        Object transferor = this.getModel().getValue("transferor");
        Object accountOrg = this.getModel().getValue("accountorg");
        Object recipient = this.getModel().getValue("recipient");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("transferentity");
        String userPermParam = this.getPageCache().get("userPermParam");
        // 切换结账计划、转出人或核算组织时，若已有后续数据则提示确认清空
        if ("plan".equals(key)) {
            // On a first selection the old value is null and nothing is cached, so cancelling then
            // keeps the new value.
            if (oldValue != null) {
                this.getPageCache().put(key, String.valueOf(((DynamicObject) changeData[0].getOldValue()).getLong("id")));
            }
            // recipient counts as downstream data only when the flag is on. With the flag off, a
            // filled recipient alone does not trigger the confirmation.
            if (entryEntity.size() > 0 || transferor != null || accountOrg != null || (recipient != null && Boolean.parseBoolean(userPermParam))) {
                this.getView().showConfirm(ResManager.loadKDString("切换结账计划，将清空单据信息，是否确认切换？","TaskTransferFormPlugin_2","fi-fcc-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changePlan"));
            } else {
                // With nothing downstream, only transferor follows the new plan.
                this.getView().setEnable(newValue != null, new String[]{"transferor"});
            }

        } else if ("transferor".equals(key)) {
            if (oldValue != null) {
                this.getPageCache().put(key, String.valueOf(((DynamicObject) changeData[0].getOldValue()).getLong("id")));
            }
            // Plan is upstream of transferor and is not considered here.
            if (entryEntity.size() > 0 || accountOrg != null || (recipient != null && Boolean.parseBoolean(userPermParam))) {
                this.getView().showConfirm(ResManager.loadKDString("切换任务转出人，将清空单据信息，是否确认切换？", "TaskTransferFormPlugin_3", "fi-fcc-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeTransferor"));
            } else {
                // 判断是否启用核算组织
                this.getView().setEnable(newValue != null, new String[]{"accountorg"});
                // With the flag off, recipient follows transferor directly. With it on, recipient
                // waits for accountorg.
                if (!Boolean.parseBoolean(userPermParam)) {
                    this.getView().setEnable(newValue != null, new String[]{"recipient"});
                }
            }
        } else if ("accountorg".equals(key)) {
            if (oldValue != null) {
                this.getPageCache().put(key, String.valueOf(((DynamicObject) changeData[0].getOldValue()).getLong("id")));
            }
            // Only the rows and a recipient under the flag lie downstream of the accounting org.
            if (entryEntity.size() > 0 || (recipient != null && Boolean.parseBoolean(userPermParam))) {
                this.getView().showConfirm(ResManager.loadKDString("切换核算组织，将清空单据信息，是否确认切换？", "TaskTransferFormPlugin_6", "fi-fcc-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeAccountOrg"));
            } else if(Boolean.parseBoolean(userPermParam)){
                this.getView().setEnable(newValue != null, new String[]{"recipient"});
            }
        }

    }

    /**
     * 二次确认弹出框回调事件，确认则清空单据信息，取消则恢复上次选择的值
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Compares the result's enum name with "Yes" and "Cancel", and any other result does
        // nothing. Yes drops the cached old id, clears downstream fields and rows, and resets
        // their enabled state. Cancel puts the cached id back.
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        IDataModel model = this.getModel();
        String userPermParam = this.getPageCache().get("userPermParam");
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String name = result.name();
        if ("changePlan".equals(key)) {
            if ("Yes".equals(name)) {
                this.getPageCache().remove("plan");
                // transferor and accountorg are cleared between beginInit and endInit, so their
                // own propertyChanged handlers do not run and raise further confirmations. Their
                // views are then refreshed by hand.
                this.getModel().beginInit();
                this.getModel().setValue("transferor", null);
                this.getModel().setValue("accountorg", null);
                this.getModel().endInit();
                this.getView().updateView("transferor");
                this.getView().updateView("accountorg");
                Object plan = this.getModel().getValue("plan");
                this.getView().setEnable(plan != null, new String[]{"transferor"});
                // accountorg is disabled because the transferor it depends on has just been
                // cleared.
                this.getView().setEnable(false, new String[]{"accountorg"});
                // recipient is cleared only when the flag is on. With the flag off it is left as
                // is and enabled.
                if (Boolean.parseBoolean(userPermParam)) {
                    this.getView().setEnable(false, new String[]{"recipient"});
                    this.getModel().setValue("recipient", null);
                } else {
                    this.getView().setEnable(true, new String[]{"recipient"});
                }
                // Rows are removed last, after the header fields they were built from.
                this.getModel().deleteEntryData("transferentity");
            } else if ("Cancel".equals(name)) {
                // The cached id string is parsed back and set as the plan in init mode, so no new
                // confirmation is raised. A cached "1001" restores plan id 1001.
                String plan = this.getPageCache().get("plan");
                if (plan != null) {
                    model.beginInit();
                    model.setValue("plan", Long.valueOf(plan));
                    model.endInit();
                    this.getView().updateView("plan");
                }
            }
        } else if ("changeTransferor".equals(key)) {
            if ("Yes".equals(name)) {
                this.getPageCache().remove("transferor");
                // Only accountorg lies between transferor and recipient, so it is the only field
                // cleared in init mode here.
                this.getModel().beginInit();
                this.getModel().setValue("accountorg", null);
                this.getModel().endInit();
                this.getView().updateView("accountorg");
                Object transferor = this.getModel().getValue("transferor");
                // 判断是否启用核算组织
                this.getView().setEnable(transferor != null, new String[]{"accountorg"});
                if (Boolean.parseBoolean(userPermParam)) {
                    this.getView().setEnable(false, new String[]{"recipient"});
                    this.getModel().setValue("recipient", null);
                } else {
                    this.getView().setEnable(true, new String[]{"recipient"});
                }
                this.getModel().deleteEntryData("transferentity");
            } else if ("Cancel".equals(name)) {
                // Restores the previous transferor only when an id was cached in propertyChanged.
                String transferor = this.getPageCache().get("transferor");
                if (transferor != null) {
                    model.beginInit();
                    model.setValue("transferor", Long.valueOf(transferor));
                    model.endInit();
                    this.getView().updateView("transferor");
                }
            }
        } else if ("changeAccountOrg".equals(key)) {
            // Plan and transferor are untouched. With the flag on, recipient is cleared and
            // re-enabled to match the new org. The rows are removed in every case.
            if ("Yes".equals(name)) {
                this.getPageCache().remove("accountorg");
                Object accountOrg = this.getModel().getValue("accountorg");
                // 判断是否启用核算组织
                if (Boolean.parseBoolean(userPermParam)) {
                    this.getView().setEnable(accountOrg != null, new String[]{"recipient"});
                    this.getModel().setValue("recipient", null);
                }
                this.getModel().deleteEntryData("transferentity");
            } else if ("Cancel".equals(name)) {
                // Restores the previous org in init mode, so propertyChanged does not fire again.
                String accountOrg = this.getPageCache().get("accountorg");
                if (accountOrg != null) {
                    model.beginInit();
                    model.setValue("accountorg", Long.valueOf(accountOrg));
                    model.endInit();
                    this.getView().updateView("accountorg");
                }
            }
        }

    }

    /**
     * 基础资料字段过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {

        // Starts from an always-true "1=1" filter that each case narrows with and(). One filter is
        // always added, and it is a no-op for other properties.
        String name = arg.getProperty().getName();
        QFilter qFilter = QFilter.of("1=1");
        switch(name) {
            case "transferor":
                // 按结账计划的计划执行人过滤
                Object planObj = this.getModel().getValue("plan");
                // With no plan chosen, the transferor list is left unfiltered.
                if(planObj != null) {
                    DynamicObject plan = (DynamicObject)this.getModel().getValue("plan");
                    // Candidates are the plan's executors from CheckOutViewUtil. An empty set
                    // restricts to id 0 rather than leaving the list unfiltered.
                    Set<Long> planExecutors = CheckOutViewUtil.getPlanExecutorsByPlan(plan);
                    if(planExecutors.size() > 0){
                        qFilter.and("id", "in", planExecutors);
                    }else{
                        qFilter.and("id", "=", 0L);
                    }
                }
                break;
            case "recipient":
                Object accountOrgObj = this.getModel().getValue("accountorg");
                // With no accounting org chosen, including when the flag is off, the recipient
                // list is left unfiltered.
                if(accountOrgObj != null) {
                    DynamicObject accountOrg = (DynamicObject)this.getModel().getValue("accountorg");
                    List<Long> orgList = new ArrayList<>();
                    orgList.add(accountOrg.getLong("id"));
                    // The chosen org id is passed to OrgUnitServiceHelper.getAllSubordinateOrgs
                    // with the arguments as written. Recipients are then limited to those whose
                    // "entryentity.dpt.id" is in the returned list.
                    orgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("01"), orgList, true);
                    qFilter.and("entryentity.dpt.id", "in", orgList);
                }
                break;
            case "accountorg":
                Object transferorObj = this.getModel().getValue("transferor");
                if(transferorObj != null) {
                    DynamicObject transferor = (DynamicObject)this.getModel().getValue("transferor");
                    long transferorId = transferor.getLong("id");
                    // Permissions are queried for the transferor, not the current user, so the org
                    // list depends on whose tasks are being handed over.
                    HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(transferorId, "10", "fcc", "fcc_task_transfer", "47156aff000000ac");
                    // If the transferor has permission on all orgs, no restriction is added.
                    // Otherwise the list is limited to the permitted orgs, or to id 0 when there
                    // are none.
                    if(!result.hasAllOrgPerm()){
                        List<Long> hasPermOrgs = result.getHasPermOrgs();
                        if(hasPermOrgs.size() > 0){
                            qFilter.and("id", "in", hasPermOrgs);
                        }else{
                            qFilter.and("id", "=", 0L);
                        }
                    }
                }
                break;

            default:
                break;
        }
        arg.getCustomQFilters().add(qFilter);
    }


    /**
     * 获取应用参数 recipientperm 的值
     */
    private boolean getUserPermParam() {
        // Loads the cached parameters of app "fcc" at the root org. Returns false when
        // "recipientperm" is absent; otherwise the value is cast to Boolean.
        AppParam appParam = new AppParam(AppMetadataCache.getAppInfo("fcc").getId(), OrgUnitServiceHelper.getRootOrgId());
        Map<String, Object> cache = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Object userPerm = cache.get("recipientperm");
        if (userPerm == null) {
            return false;
        }
        return (Boolean)userPerm;
    }

}
