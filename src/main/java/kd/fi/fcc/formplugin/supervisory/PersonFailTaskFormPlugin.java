/*
 * Lists, for the plan in "checkout_plan", the executors whose tasks in the plan's leaf
 * organisations have status "d". Each entry row is one executor and business system pair.
 * getAllMessage queries those tasks, groups them by executor id and business system id, and keeps
 * the 20 largest groups. beforeBindData resolves the names, fills one entry row per group, and
 * stores a per-group random uuid together with that group's task ids in a distributed cache under
 * the plan number. Clicking a row's business system link opens the failed task form as a modal
 * window, passing it that row's name and business system.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 失败任务统计人
 * 
 */
public class PersonFailTaskFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String CHECKOUT_PLAN = "checkout_plan";
    private static final String TASK_ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin so that hyperlink clicks in the entry grid reach hyperLinkClick.
        EntryGrid entryGrid = this.getControl(TASK_ENTRY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject plan = (DynamicObject) getModel().getValue(CHECKOUT_PLAN);
        if (null == plan) {
            return;
        }
        // 按照执行人分组

        // 失败任务按照人来统计
        List<List<Map<String, Long>>> allMessage = getAllMessage(plan);
        Set<Long> executorIds = new HashSet<>(10);
        Set<Long> bizsystemIds = new HashSet<>(10);
        // 跳转的时候传递任务id
        Map<String, Set<Long>> uuidToTaskIdMap = new HashMap<>(10);
        // 人员加业务系统对应的uuid
        Map<String, String> executorAndbizsystemToUUID = new HashMap<>(10);
        // 组装数据
        for (List<Map<String, Long>> list : allMessage) {
            if (list == null || list.size() == 0) {
                continue;
            }
            executorIds.add(list.get(0).get("executorId"));
            bizsystemIds.add(list.get(0).get("bizsystemId"));
            // 组装uuid
            String uuid = UUID.randomUUID().toString();
            executorAndbizsystemToUUID.put(list.get(0).get("executorId") + "-" + list.get(0).get("bizsystemId"), uuid);
            // 组装任务id
            Set<Long> taskIds = new HashSet<>(10);
            for (Map<String, Long> message : list) {
                taskIds.add(message.get("taskId"));
            }
            uuidToTaskIdMap.put(uuid, taskIds);
        }

        // All names are resolved in one batched load per entity. An id with no record gives a null
        // name in the row.
        Map<Long, String> executorIDToName = getIdToName(new QFilter("id", QCP.in, executorIds), "bos_user");

        Map<Long, String> bizsystemIDToName = getIdToName(new QFilter("id", QCP.in, bizsystemIds), "fcc_bizsystem");

        for (List<Map<String, Long>> list : allMessage) {
            if (list == null || list.size() == 0) {
                continue;
            }
            // 组装面板
            int row = getModel().createNewEntryRow(TASK_ENTRY);
            getModel().setValue("name", executorIDToName.get(list.get(0).get("executorId")), row);
            getModel().setValue("number", list.size(), row);
            getModel().setValue("biztype", bizsystemIDToName.get(list.get(0).get("bizsystemId")), row);
            // 组装uuid
            getModel().setValue("uuid",
                    executorAndbizsystemToUUID.get(list.get(0).get("executorId") + "-" + list.get(0).get("bizsystemId")),
                    row);
        }
        // 缓存uuid对应的任务id
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("fcc_supervisory");
        // The cache is keyed by the plan number and not by session, so each bind replaces the map
        // stored for that plan.
        cache.put(plan.getString("number"), SerializationUtils.toJsonString(uuidToTaskIdMap));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String key = hyperLinkClickEvent.getFieldName();
        // The row comes from the entry's current row index, not from the event itself.
        int clickRow = getModel().getEntryCurrentRowIndex(TASK_ENTRY);
        if ("biztype".equals(key)) {
            // 跳转到失败任务
            showFailedTaskForm(clickRow);
        }

    }

    /**
     * 展示失败任务
     * 
     * @param clickRow 被点击的单元格行号
     */
    private void showFailedTaskForm(int clickRow) {
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setFormId("fcc_failed_tasks");
        // The failed task form gets the displayed names, not ids or the cached uuid, and opens as
        // a modal window.
        formShowParam.getOpenStyle().setShowType(ShowType.Modal);
        formShowParam.setCustomParam("name", this.getModel().getValue("name", clickRow));
        formShowParam.setCustomParam("biztype", this.getModel().getValue("biztype", clickRow));
        this.getView().showForm(formShowParam);
    }

    /**
     * 查询当前方案 各末级组织下的失败任务
     * 
     * @param plan 方案
     * @return 按执行人id和业务系统id分组的任务，按组内任务数降序取前20组
     */
    private List<List<Map<String, Long>>> getAllMessage(DynamicObject plan) {
        List<Object> leafOrgIds = new ArrayList<>(2);
        QFilter planFilter = new QFilter("plan.id", QCP.equals, plan.getPkValue());
        QFilter leafFilter = new QFilter("isleaf", QCP.equals, true);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_org_structure", "org.id",
                new QFilter[] { planFilter, leafFilter }, null)) {
            for (Row leafOrg : ds) {
                leafOrgIds.add(leafOrg.get("org.id"));
            }
        }

        // Limits the tasks to the leaf organisations of the plan, collected in the query above.
        QFilter orgIdFilter = new QFilter("org.id", QCP.in, leafOrgIds);
        // 只查询状态是D的任务
        QFilter statusFilter = new QFilter("taskentry.taskstatus", QCP.equals, "d");
        List<Map<String, Long>> checkFlowDts = new ArrayList<>(10);
        try (DataSet taskEntryDs = QueryServiceHelper.queryDataSet("PersonFailTaskFormPlugin.getAllMessage",
                "fcc_checkout_flow_detail", "taskentry.id,taskentry.executor,taskentry.tasknumber.bizsystem",
                new QFilter[] { planFilter, orgIdFilter, statusFilter }, "")) {

            for (Row row : taskEntryDs) {
                Long taskId = row.getLong("taskentry.id");
                Long executorId = row.getLong("taskentry.executor");
                Long bizsystemId = row.getLong("taskentry.tasknumber.bizsystem");
                Map<String, Long> rowMap = new HashMap<>(3);
                rowMap.put("taskId", taskId);
                rowMap.put("executorId", executorId);
                rowMap.put("bizsystemId", bizsystemId);
                checkFlowDts.add(rowMap);
            }

        }
        // 将查询到的数据按照执行人ID和业务系统ID进行分组
        Map<String, List<Map<String, Long>>> groupedMap = new HashMap<>();
        for (Map<String, Long> item : checkFlowDts) {
            // Ids are joined as text, for example executor 101 with business system 7 gives
            // "101-7". A null id appears as "null".
            String key = item.get("executorId") + "-" + item.get("bizsystemId");
            groupedMap.putIfAbsent(key, new ArrayList<>());
            groupedMap.get(key).add(item);
        }

        // 将分组后的数据放入一个列表中
        List<List<Map<String, Long>>> groupedList = new ArrayList<>(groupedMap.values());

        // 按组内任务数量降序排序
        groupedList.sort((list1, list2) -> Integer.compare(list2.size(), list1.size()));

        // 取前20组数据
        return groupedList.size() > 20 ? groupedList.subList(0, 20) : groupedList;
    }

    /**
     * 基础资料ID对应名称
     * 
     * @param qFilter 过滤条件
     * @param dtKey 实体类型名称
     * @return ID对应名称的Map
     */
    private Map<Long, String> getIdToName(QFilter qFilter, String dtKey) {
        Map<Long, String> idToName = new HashMap<>(10);
        // Loads the matching records through the business data cache, reading only the id and name
        // fields. The map is keyed by primary key, but the code reads the id from each record.
        Map<Object, DynamicObject> dts = BusinessDataServiceHelper.loadFromCache(dtKey, "id,name", qFilter.toArray());
        for (Map.Entry<Object, DynamicObject> dtMap : dts.entrySet()) {
            DynamicObject dt = dtMap.getValue();
            idToName.put(dt.getLong("id"), dt.getString("name"));
        }
        return idToName;
    }
}
