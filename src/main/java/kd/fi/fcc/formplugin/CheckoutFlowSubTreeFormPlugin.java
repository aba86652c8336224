/*
 * Shows, in a tree entry grid, the task entries of the checkout flow details of one organization
 * and all its descendants under a plan. On every data bind, fillSubTree clears the grid and shows
 * the time columns that suit the cycle method. It then gets the sub-organization ids from the
 * plan's organization tree and loads the matching flow details. Each detail's taskentry rows are
 * copied into the form's own taskentry by matching field names. The expand and collapse labels act
 * on the selected rows or on the whole grid, and the count label is refreshed on every path
 * through fillSubTree.
 */
package kd.fi.fcc.formplugin;

import java.text.ParseException;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;
import kd.fi.fcc.formplugin.util.WorkBenchTreeUtils;

/**
 * 结账工作台-结账明细-列表查询子单据条目（树分录）
 */
public class CheckoutFlowSubTreeFormPlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Used only to log plandate values that cannot be parsed.
     */
    private static final Log logger = LogFactory.getLog(CheckoutFlowSubTreeFormPlugin.class);

    private static final String TASK_ENTRY = "taskentry";
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";
    /**
     * Label that shows the number of task rows, set by setTaskEntryLabel.
     */
    private static final String KEY_LABEL = "labelap4";
    private static final String LAB_EXPAND = "expand";
    private static final String LAB_COLLAPSE = "collapse";

    /**
     * Routes the expand and collapse labels to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册按钮监听事件
        this.addClickListeners(new String[] {LAB_EXPAND, LAB_COLLAPSE});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        fillSubTree();
    }

    /**
     * 填充子分录的任务条目及其他字段
     */
    private void fillSubTree() {
        final IDataModel model = this.getModel();
        // Clearing first stops repeated binds from adding the same rows twice. Every early return
        // below still refreshes the grid and the label, so an empty grid shows a count of 0.
        model.deleteEntryData(TASK_ENTRY);// 先清空子分录
        // 选择行填充子分录
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // 处理时间字段显隐：按日结账单控制汇报开始时间、汇报结束时间日期控件
        String method = params.get("method") == null ? null : params.get("method").toString();
        applyTimeColumnVisible(method);
        // 将条目数据填充到子分录中
        Long planId = toLong(params.get("planId"));
        Long orgId = toLong(params.get("orgId"));
        // Without a non-zero plan and an organization, the grid is left empty.
        if (planId == null || planId.longValue() == 0L || orgId == null) {
            this.getView().updateView(TASK_ENTRY);
            setTaskEntryLabel();
            return;
        }

        // 以当前组织为根，查询整棵子树的结账流程明细
        Set<Long> subOrgIds = collectSubOrgIds(planId, orgId);
        if (subOrgIds.isEmpty()) {
            this.getView().updateView(TASK_ENTRY);
            setTaskEntryLabel();
            return;
        }

        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", QCP.in, subOrgIds));
        qFilters.add(new QFilter("plan", QCP.equals, planId));
        // Leaves out flow details that have no task entries.
        qFilters.add(new QFilter("taskentry.id", "!=", 0L));

        Object checkbox = params.get("checkbox");
        // Only a real Boolean true limits the rows to unconfirmed flows; a string such as "true"
        // is ignored.
        if (checkbox instanceof Boolean && (Boolean) checkbox) {
            qFilters.add(new QFilter("flowstatus", QCP.equals, CheckoutFlowStatusEnum.unconfirm.getType()));
        }

        if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) {
            Date planDate = toDate(params.get("plandate"));
            // A missing or unreadable plandate adds no date condition, so flows on every date are
            // loaded.
            if (planDate != null) {
                qFilters.add(new QFilter("flowdate", QCP.equals, planDate));
            }
        }

        // Sorting by org.number keeps each organization's task rows together in the grid.
        DynamicObject[] flowDetails =
            BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL, String.join(",", WorkBenchFormUtils.getFields()),
                qFilters.toArray(new QFilter[0]), "org.number");
         if (flowDetails == null || flowDetails.length == 0) {
             this.getView().updateView(TASK_ENTRY);
             setTaskEntryLabel();
             return;
         }

         fillTaskEntry(flowDetails);

         // 默认展开树（设置为false表示展开）
         TreeEntryGrid taskEntryGrid = this.getView().getControl(TASK_ENTRY);
         if (taskEntryGrid != null) {
             // Passing false expands every node of the tree.
             taskEntryGrid.setCollapse(false);
         }

        this.getView().updateView(TASK_ENTRY);
        setTaskEntryLabel();
    }

    /**
     * 根据周期方式控制汇报开始时间、汇报结束时间字段的显隐
     * <ul>
     *   <li>按日结账单：隐藏 starttime/endtime，显示 startdaytime/enddaytime</li>
     *   <li>其他：显示 starttime/endtime，隐藏 startdaytime/enddaytime</li>
     * </ul>
     *
     * @param method 周期方式
     */
    private void applyTimeColumnVisible(String method) {
        if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"starttime", "endtime"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"startdaytime", "enddaytime"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"startdaytime", "enddaytime"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"starttime", "endtime"});
        }
    }

    /**
     * 将结账流程明细中的任务条目填充到子分录中（按字段名自动适配）
     *
     * @param flowDetails 结账流程明细
     */
    private void fillTaskEntry(DynamicObject[] flowDetails) {
        final IDataModel model = this.getModel();
        final DynamicObjectCollection targetEntry = model.getEntryEntity(TASK_ENTRY);
        final DynamicObjectType targetType = targetEntry.getDynamicObjectType();
        final DataEntityPropertyCollection targetProps = targetType.getProperties();

        final boolean hasEid = targetProps.containsKey("eid");
        final boolean hasEpid = targetProps.containsKey("epid");

        final List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject flowDetail : flowDetails) {
            final DynamicObjectCollection srcEntries = flowDetail.getDynamicObjectCollection(TASK_ENTRY);
            for (DynamicObject src : srcEntries) {
                DynamicObject row = new DynamicObject(targetType);
                final DataEntityPropertyCollection srcProps = src.getDynamicObjectType().getProperties();

                // 按字段名自动复制（源/目标都包含该字段名即复制非空值）
                for (IDataEntityProperty targetProp : targetProps) {
                    final String name = targetProp.getName();
                    if (!srcProps.containsKey(name)) {
                        continue;
                    }
                    final IDataEntityProperty srcProp = srcProps.get(name);
                    final Object value = srcProp.getValueFast(src);
                    if (value != null) {
                        targetProp.setValueFast(row, value);
                    }
                }

                // 填充 eid/epid
                Long srcId = src.getLong("id");
                Long srcPid = src.getLong("pid");
                if (hasEid) {
                    targetProps.get("eid").setValueFast(row, srcId);
                }
                if (hasEpid) {
                    targetProps.get("epid").setValueFast(row, srcPid);
                }
                rows.add(row);
            }
        }
        // The rows are added to the model collection and the entry cache is updated. updateView in
        // fillSubTree then sends them to the client.
        targetEntry.addAll(rows);
        model.updateEntryCache(targetEntry);
    }

    /**
     * 以当前组织为根，计算其下级组织 id 集合（包括自身）
     *
     * @param planId 结账计划
     * @param orgId 组织id（根组织）
     * @return 组织id集合
     */
    private Set<Long> collectSubOrgIds(Long planId, Long orgId) {
        Set<Long> result = new HashSet<>();
        // Builds the whole organization tree of the plan and looks up the organization by its
        // string id. The node and all nodes below it are collected.
        TreeNode rootTreeNode = WorkBenchTreeUtils.getTreeNode(planId, new HashMap<>(), null);
        if (rootTreeNode == null) {
            return result;
        }
        TreeNode focusNode = rootTreeNode.getTreeNode(orgId.toString());
        if (focusNode == null) {
            return result;
        }
        collectNodeIds(focusNode, result);
        return result;
    }

    /**
     * 递归收集节点及其所有子节点的id
     *
     * @param node 树节点
     * @param result 结果集
     */
    private void collectNodeIds(TreeNode node, Set<Long> result) {
        // A node whose id is not numeric is skipped, but its children are still visited. The
        // recursion goes as deep as the tree.
        if (node == null) {
            return;
        }
        try {
            result.add(Long.parseLong(node.getId()));
        } catch (NumberFormatException ignore) {
        }
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                collectNodeIds(child, result);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // 树分录：有选中行时按行展开/收起，否则整体展开/收起
        TreeEntryGrid grid = this.getView().getControl(TASK_ENTRY);
        // With selected rows, only those rows are expanded or collapsed; with none selected, the
        // whole grid is.
        if (grid == null) {
            return;
        }
        int[] rows = grid.getSelectRows();
        if (LAB_EXPAND.equals(key)) {
            if (rows.length == 0) {
                grid.setCollapse(false);
            } else {
                grid.expand(rows);
            }
        }
        if (LAB_COLLAPSE.equals(key)) {
            if (rows.length == 0) {
                grid.setCollapse(true);
            } else {
                grid.collapse(rows);
            }
        }
    }

    /**
     * 设置任务条目标签
     */
    private void setTaskEntryLabel() {
        Label label = this.getView().getControl(KEY_LABEL);
        // Forms without the label skip the count.
        if(label == null) {
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        label.setText(String.format(ResManager.loadKDString("共%s条", "CheckoutFlowSubTreeFormPlugin_0", "fi-fcc-formplugin"),
                entryEntity.size()));
    }

    /**
     * A Long is returned as is; any other Number is cut by longValue, so 12.7 gives 12. Other
     * values are parsed from text, and a parse failure gives null, which fillSubTree treats as
     * missing.
     */
    private Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long)value;
        }
        if (value instanceof Number) {
            return ((Number)value).longValue();
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    /**
     * 将传入参数转换为 Date（兼容 Date/Number/String）
     *
     * @param value 入参
     * @return Date（解析失败或为空返回 null）
     */
    private Date toDate(Object value) {
        // A Number is taken as epoch milliseconds. Text is tried as a full timestamp first and
        // then as a date only, so a date-only string fails the first pattern and parses to
        // midnight with the second.
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date)value;
        }
        if (value instanceof Number) {
            return new Date(((Number)value).longValue());
        }
        String text = value.toString();
        // 兼容常见格式：yyyy-MM-dd HH:mm:ss / yyyy-MM-dd
        String[] patterns = new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException ignore) {
            }
        }
        // After both patterns fail, the value is logged and null is returned, so no flow date
        // condition is applied.
        logger.warn("【fcc】子表单 plandate 解析失败：{}", text);
        return null;
    }
 }
