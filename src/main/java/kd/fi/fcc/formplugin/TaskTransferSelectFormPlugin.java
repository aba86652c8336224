/*
 * Builds a pick list of open checkout tasks of one plan that a given transferor executes, for a
 * transfer form to add. The custom parameters set the plan, the transferor, an optional accounting
 * org, an optional flow date and the entry ids the caller already holds. afterCreateNewData loads
 * the matching released flow details and keeps eligible task entries as grid rows. It also caches
 * two lists, the flow ids and the flow entry ids, in row order. click uses those lists to turn the
 * selected row indexes into a map from flow id to entry ids for the parent.
 */
package kd.fi.fcc.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

/**
 * @description 结账任务所在流程选单插件
 */
public class TaskTransferSelectFormPlugin extends AbstractFormPlugin {
    /**
     * Page-cache key for the JSON list of flow ids; position i belongs to grid row i.
     */
    public static final String FLOW_IDS = "flowIds";
    /**
     * Page-cache key for the JSON list of flow entry ids, kept parallel to FLOW_IDS.
     */
    public static final String FLOW_ENTRY_IDS = "flowEntryIds";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        FormShowParameter param = view.getFormShowParameter();
        Map<String, Object> curParam = param.getCustomParams();
        Long plan = (Long) curParam.get("plan");
        // Going through toString lets the transferor arrive as either a number or a numeric
        // string.
        Long transferor = Long.valueOf(curParam.get("transferor").toString());
        String createTime = (String) curParam.get("createTime");
        // The caller must supply curRowIds as a list. The set lets entries already chosen on the
        // parent be skipped without adding them again.
        Set<Long> curRowIds =new HashSet<Long>((List<Long>)curParam.get("curRowIds"));
        QFilter planF = new QFilter("plan", QCP.equals, plan);
        Object accountOrg = curParam.get("accountOrg");
        // Only when an accounting org is given is the query restricted to that org.
        if (accountOrg != null){
            Long accountOrgId = Long.valueOf(curParam.get("accountOrg").toString());
            planF.and("org", QCP.equals, accountOrgId);
        }
        // A createTime such as "2024-03-31" filters on that exact flow date. If parsing fails, the
        // exception is swallowed and no date condition is added.
        if (createTime != null){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date createTimeDate = sdf.parse(createTime);
                planF.and(new QFilter("flowdate", QCP.equals, createTimeDate));
            } catch (Exception ex) {
            }
        } else {
            QFilter statusF = new QFilter("taskentry.taskstatus", QCP.not_equals, TaskStatusEnum.DONE.getType());
            planF.and(statusF);
        }
        QFilter flowStatusF = new QFilter("flowstatus", QCP.equals, CheckoutFlowStatusEnum.release.getType());
        // Only program and manual tasks are wanted, and the loop below checks the same rule again
        // for each entry.
        QFilter taskTypeF = new QFilter("taskentry.tasknumber.tasktype", "in", new String[]{TaskTypeEnum.PROGRAM_TASK.getType(),TaskTypeEnum.MANUAL_TASKS.getType()});
        DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load(
                "fcc_checkout_flow_detail",
                String.join(",", WorkBenchFormUtils.getFields()), new QFilter[] {planF,flowStatusF,taskTypeF}
        );
        // The entry is cleared first so rebuilt rows never stack on earlier ones.
        this.getModel().deleteEntryData("entryentity");
        List<DynamicObject> currentPageDO = new ArrayList<>();
        List<Long> flowIds = new ArrayList<>();
        List<Long> flowEntryIds = new ArrayList<>();
        // Property handles are fetched once so the loops can use getValueFast instead of looking
        // up names per row.
        DynamicObjectType treeEntryType = this.getView().getModel().getEntryEntity("entryentity").getDynamicObjectType();
        DynamicProperty taskProp = treeEntryType.getProperty("task");
        DynamicProperty eorgProp = treeEntryType.getProperty("eorg");
        DynamicProperty ebizorgProp = treeEntryType.getProperty("ebizorg");
        DynamicProperty typeProp = treeEntryType.getProperty("type");
        DynamicProperty bizbooktypeProp = treeEntryType.getProperty("bizbooktype");
        DynamicProperty taskstatusProp = treeEntryType.getProperty("taskstatus");
        DynamicProperty executorProp = treeEntryType.getProperty("executor");
        DynamicProperty planExecutorProp = treeEntryType.getProperty("planexecutiontor");
        DynamicProperty flowentryidProp = treeEntryType.getProperty("flowentryid");
        DynamicProperty flowidProp = treeEntryType.getProperty("flowid");
        if (checkoutFlowDetails.length > 0){
            // The first detail's type stands for all details, because they are all loaded from the
            // same entity with the same fields.
            DynamicObjectType dynamicObjectType = checkoutFlowDetails[0].getDynamicObjectType();
            DynamicProperty taskentryProp = dynamicObjectType.getProperty("taskentry");
            DynamicProperty detailIdProp = dynamicObjectType.getProperty("id");
            DynamicObjectType dynamicCollectionItemPropertyType = ((TreeEntryProp)taskentryProp).getDynamicCollectionItemPropertyType();
            DynamicProperty taskNumberProp = dynamicCollectionItemPropertyType.getProperty("tasknumber");
            DynamicProperty entry_eorgProp = dynamicCollectionItemPropertyType.getProperty("eorg");
            DynamicProperty entry_ebizorgProp = dynamicCollectionItemPropertyType.getProperty("ebizorg");
            DynamicProperty entry_typeProp = dynamicCollectionItemPropertyType.getProperty("type");
            DynamicProperty entry_bizbooktypeProp = dynamicCollectionItemPropertyType.getProperty("bizbooktype");
            DynamicProperty entry_taskstatusProp = dynamicCollectionItemPropertyType.getProperty("taskstatus");
            DynamicProperty entry_executorProp = dynamicCollectionItemPropertyType.getProperty("executor");
            DynamicProperty entry_planexecutiontorProp = dynamicCollectionItemPropertyType.getProperty("planexecutiontor");
            DynamicProperty entry_idProp = dynamicCollectionItemPropertyType.getProperty("id");
            for (DynamicObject flowDetail : checkoutFlowDetails) {
                DynamicObjectCollection checkDetails = flowDetail.getDynamicObjectCollection("taskentry");
                Object id = detailIdProp.getValueFast(flowDetail);
                // Each entry is filtered again here, so entries already on the parent and done
                // entries are dropped whichever query path was taken.
                for (DynamicObject checkDetail : checkDetails) {
                    Object entryId = entry_idProp.getValueFast(checkDetail);
                    if (curRowIds.contains(entryId)) continue;
                    String taskStatus = checkDetail.getString("taskstatus");
                    if (StringUtils.equals(TaskStatusEnum.DONE.getType(), taskStatus)) continue;
                    // Executors are the entry's own executor plus every planned executor user.
                    // Null users are skipped, so a row qualifies only when the transferor's id is
                    // among them.
                    List<Object> executors = new ArrayList<>(16);
                    DynamicObject executor = (DynamicObject) entry_executorProp.getValueFast(checkDetail);
                    if (executor != null){
                        executors.add(executor.getPkValue());
                    }
                    DynamicObjectCollection planExecutionTors = (DynamicObjectCollection)entry_planexecutiontorProp.getValueFast(checkDetail);
                    if (planExecutionTors.size() > 0){
                        for (DynamicObject planExecutionTor : planExecutionTors) {
                            DynamicObject planExecutionUser = planExecutionTor.getDynamicObject("fbasedataid");
                            if (planExecutionUser == null) continue;
                            executors.add(planExecutionUser.getPkValue());
                        }
                    }
                    if (!executors.contains(transferor)){
                        continue;
                    }
                    DynamicObject taskInfo = (DynamicObject)taskNumberProp.getValueFast(checkDetail);
                    if (taskInfo == null) continue;
                    String tasktype = taskInfo.getString("tasktype");
                    if (!TaskTypeEnum.PROGRAM_TASK.getType().equals(tasktype) &&
                        !TaskTypeEnum.MANUAL_TASKS.getType().equals(tasktype)) continue;
                    DynamicObject entryObj = new DynamicObject(treeEntryType);
                    taskProp.setValueFast(entryObj,taskInfo);
                    eorgProp.setValueFast(entryObj,entry_eorgProp.getValueFast(checkDetail));
                    ebizorgProp.setValueFast(entryObj,entry_ebizorgProp.getValueFast(checkDetail));
                    String type = (String) entry_typeProp.getValueFast(checkDetail);
                    typeProp.setValueFast(entryObj,type);
                    // The bizbooktype value is copied only when the entry has a type; otherwise it
                    // stays empty on the row.
                    if (!kd.bos.ext.fi.util.StringUtils.isEmpty(type)) {
                        bizbooktypeProp.setValueFast(entryObj,entry_bizbooktypeProp.getValueFast(checkDetail));
                    }
                    taskstatusProp.setValueFast(entryObj,entry_taskstatusProp.getValueFast(checkDetail));
                    executorProp.setValueFast(entryObj,executor);
                    planExecutorProp.setValueFast(entryObj,planExecutionTors);
                    flowentryidProp.setValueFast(entryObj,entryId);
                    flowidProp.setValueFast(entryObj,id);
                    // The row, its flow id and its entry id are appended together, which keeps the
                    // three lists index-aligned. For example, rows (flow 100, entry 1), (100, 2)
                    // and (200, 5) give flowIds [100,100,200] and flowEntryIds [1,2,5].
                    currentPageDO.add(entryObj);
                    flowIds.add((Long) id);
                    flowEntryIds.add((Long) entryId);
                }
            }
        }
        DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity("entryentity");
        // The rows are added straight into the collection, so the entry cache and the view must be
        // refreshed for the grid to show them.
        treeEntryColl.addAll(currentPageDO);
        this.getModel().updateEntryCache(treeEntryColl);
        this.getView().updateView("entryentity");
        // Both lists are cached as JSON because click runs in a later request and needs them to
        // decode the selected indexes.
        this.getPageCache().put(FLOW_IDS, SerializationUtils.toJsonString(flowIds));
        this.getPageCache().put(FLOW_ENTRY_IDS, SerializationUtils.toJsonString(flowEntryIds));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Object obj = evt.getSource();
        // Only button sources are handled, and of those only btnok does anything.
        if (obj instanceof Button) {
            Button button = (Button)obj;
            String key = button.getKey();
            Map<Long,List<Long>> rows = new HashMap<>(8);
            if ("btnok".equals(key)){
                EntryGrid entry = this.getControl("entryentity");
                int[] selectRows = entry.getSelectRows();
                String flowIdsStr = this.getPageCache().get(FLOW_IDS);
                // If either cached list is missing, the click returns without answering the parent
                // or closing the form.
                if (kd.bos.ext.fi.util.StringUtils.isEmpty(flowIdsStr)) return;
                List<Long> flowIds = SerializationUtils.fromJsonString(flowIdsStr, List.class);
                String flowEntryIdsStr = this.getPageCache().get(FLOW_ENTRY_IDS);
                if (kd.bos.ext.fi.util.StringUtils.isEmpty(flowEntryIdsStr)) return;
                List<Long> flowEntryIds = SerializationUtils.fromJsonString(flowEntryIdsStr, List.class);
                // This relies on each grid row index still matching its list position. Continuing
                // the example, selecting rows 0 and 2 yields {100=[1], 200=[5]}.
                for (int rowIndex : selectRows) {
                    Long id = flowIds.get(rowIndex);
                    Long entryid = flowEntryIds.get(rowIndex);
                    rows.computeIfAbsent(id, k -> new ArrayList<>()).add(entryid);
                }
                // The parent receives the map from flow id to selected entry ids, and the form
                // closes afterwards.
                this.getView().returnDataToParent(rows);
                this.getView().close();
            }
        }
    }
}
