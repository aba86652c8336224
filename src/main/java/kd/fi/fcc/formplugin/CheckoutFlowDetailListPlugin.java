/*
 * Lists checkout flow detail records for one checkout plan, limited to the enabled leaf
 * organizations of the plan's organization view and to the organizations the user may access.
 * filterContainerInit stores the source flag and the plan id in the page cache. When the list is
 * opened from a plan or flow page this happens only once per page; otherwise the plan id is taken
 * from the plan.id control filter. setFilter, the organization F7 picker and the confirm checks
 * all read that cached planId, so filterContainerInit must run first. setFilter also narrows the
 * rows to a single flow date, chosen by the plan's cycle method, and any operation other than
 * refresh triggers a refresh.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

/**
 * 结账流程明细列表
 */
public class CheckoutFlowDetailListPlugin extends AbstractListPlugin {

    // 计划单据标识
    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    // 结账明细标识
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";
    // 结账流程标识
    private static final String FCC_CHECKOUT_FLOW = "fcc_checkout_flow";

    /**
     * Adds restrictions only when sourceFlag starts with fcc_checkout_plan or equals
     * fcc_checkout_flow. The plan picker then offers only plans with planstatus A. The
     * organization picker offers only organizations returned by getCheckoutViewOrgIds for the
     * cached plan.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 获取上个界面需要传递的参数
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        // 获取来源标识，有数据，说明是结账计划界面过来的
        Object sourceFlag = params.get("sourceFlag");
        // 结账计划和结账流程明细都是同一个列表条件，需要过滤字段 给出相应限制
        if (sourceFlag != null && (sourceFlag.toString().startsWith(FCC_CHECKOUT_PLAN)
                || FCC_CHECKOUT_FLOW.equals(sourceFlag.toString()))) {
            // 获取当前的字段，通过字段，决定具体限制
            String fieldName = args.getFieldName();
            // 计划只能选择状态为 A 的单据
            if ("plan.id".equals(fieldName)) {
                QFilter qfilter = new QFilter("planstatus", QCP.equals, "A");
                args.addCustomQFilter(qfilter);
            } else if ("org.id".equals(fieldName)) {
                // 对于组织，选择引用模型看到的组织需要和 结账计划单含选择的引用模型里查询到的一致
                args.getCustomParams().put("isIncludeAllSub", true);
                // The value comes from the page cache written in filterContainerInit; if nothing
                // was cached, Long.parseLong throws NumberFormatException.
                String planId = getPageCache().get("planId");
                List<Long> viewOrgIds = getCheckoutViewOrgIds(Long.parseLong(planId));
                QFilter qFilter = new QFilter("id", QCP.in, viewOrgIds);
                args.addCustomQFilter(qFilter);
            }
        }

        super.filterContainerBeforeF7Select(args);
    }

    /**
     * 根据引用模型过滤组织(最底层，启用状态组织)
     * 
     * @param planId
     */
    private Map<Object, DynamicObject> getEnableLeafOrgByView(long planId) {
        // Stays null unless the plan has an fcc_org_structure record whose view is set; in that
        // case the default view is used below.
        Long viewid = null;
        long userId = ContextUtil.getUserId();
        // The result of the view permission check decides whether the organization
        // filter further down is needed.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "fcc", "fcc_checkout_flow_detail",
            OrgPermissionEnum.VIEW.getValue());
        // A plan id of 0 skips the plan lookup, so the default view and bos_org_structure are
        // used.
        if (planId != 0L) {
            DynamicObject fccOrgStr = BusinessDataServiceHelper.loadSingleFromCache("fcc_org_structure",
                new QFilter[] {new QFilter("plan", QCP.equals, planId)});
            // 如果根据计划找不到参照模型了，那就找默认视图
            if (null != fccOrgStr) {
                DynamicObject view = fccOrgStr.getDynamicObject("view");
                if (null != view) {
                    viewid = view.getLong("id");
                }
            }
        }

        String orgStrucEntity = "bos_org_structure";

        // The view and the entity are chosen together. A view taken from the plan is read from
        // fcc_org_structure; the default view is read from bos_org_structure.
        if (viewid == null) {
            viewid = CheckOutViewUtil.getDefaultView();
        } else {
            // 计划存在参照模型时，从 fcc_org_structure 查询
            orgStrucEntity = "fcc_org_structure";
        }

        QFilter qFilter = new QFilter("view", QCP.equals, viewid);
        qFilter.and("isleaf", QCP.equals, "1");// 叶子节点
        qFilter.and("org.enable", QCP.equals, "1");// 启用的组织
        // 没有管理范围组织，filter追加管理组织
        if (!permOrgs.hasAllOrgPerm()) {
            qFilter.and("org", QCP.in, permOrgs.getHasPermOrgs());
        }
        String selectProperties = "id,org.id,org.name,org.number,parent.id,isleaf,longnumber";
        // The map is keyed by the structure row, so getCheckoutViewOrgIds reads org.id from the
        // values rather than using the keys.
        return BusinessDataServiceHelper.loadFromCache(orgStrucEntity, selectProperties, new QFilter[] {qFilter});
    }

    /**
     * Like the F7 and setFilter paths, this reads the plan id from the page cache. A list opened
     * without a plan has none cached and gets the default view's organizations (plan id 0).
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // 组织视图过滤组织
        if ("org.id".equals(fieldName)) {
            String planid = getPageCache().get("planId");
            List<Long> viewOrgIds = getCheckoutViewOrgIds(planid == null ? 0L : Long.parseLong(planid));
            QFilter qFilter = new QFilter("id", QCP.in, viewOrgIds);
            args.addCustomQFilter(qFilter);
        }
    }

    /**
     * 根据结账计划找会计主视图，再根据会计主视图找 最底层组织
     * 
     * @param planid
     * @return
     */
    public List<Long> getCheckoutViewOrgIds(long planid) {
        // Turns the structure rows of getEnableLeafOrgByView into a list of organization ids, used
        // in both the F7 filters and the list filter.
        Map<Object, DynamicObject> orgStructures = getEnableLeafOrgByView(planid);
        return orgStructures.values().stream().map(dynamicObject -> dynamicObject.getLong("org.id")).collect(Collectors.toList());
    }

    /**
     * 初始化过滤
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        Object sourceFlag = params.get("sourceFlag");
        // The cast requires planid to be a Long when present.
        Long planid = (Long) params.get("planid");
        // 简单控件过滤，在不退出界面反复进入时，不能重新获取
        String paramStr = this.getPageCache().get("sourceFlag");
        // Checking the cached flag makes the defaults apply only on first entry. Re-entering
        // without leaving the page falls to the else branch, which keeps the plan the user chose.
        if (StringUtils.isEmpty(paramStr) && sourceFlag != null
                && (sourceFlag.toString().startsWith(FCC_CHECKOUT_PLAN) || sourceFlag.toString().equals(FCC_CHECKOUT_FLOW))) {
            // 缓存来源标识
            this.getPageCache().put("sourceFlag", sourceFlag.toString());
            // Requires planid in the parameters; a missing value makes toString throw.
            this.getPageCache().put("planId", params.get("planid").toString());
            // 计划设置默认值
            FilterColumn planidFilter = args.getFilterColumn("plan.id");
            planidFilter.setDefaultValue(String.valueOf(planid));
            // 结账状态
            FilterColumn flowstatusFilter = args.getFilterColumn("flowstatus");
            // 来源为结账计划字段时，使用传入的结账状态
            if (sourceFlag.equals("fcc_checkout_plan_field")) {
                String flowstatus = params.get("flowstatus").toString();
                flowstatusFilter.setDefaultValues(new Object[] {flowstatus});
            } else {
                List<Object> defaultParams = new ArrayList<>(2);
                defaultParams.add("1");
                defaultParams.add("2");
                flowstatusFilter.setDefaultValues(defaultParams);
            }
            // 组织
            FilterColumn orgidFilter = args.getFilterColumn("org.id");
            // Clearing the default lets setFilter's view restriction decide which organizations
            // are shown.
            orgidFilter.setDefaultValue(null);

        } else {
            // 计划条件
            final FilterColumn filterColumn = args.getFilterColumn("plan.id");
            // 获取上下文及过滤条件
            ControlFilters controlFilters = filterColumn.getContext().getControlFilters();
            // Takes the first plan.id value from the current control filters, caches it and reuses
            // it as the default. This keeps the page cache in line with the plan being filtered.
            // It assumes plan.id is among the filters whenever the map is not empty.
            if (controlFilters != null) {
                final Map<String, ControlFilter> filters = controlFilters.getFilters();
                if (!filters.isEmpty()) {
                    ControlFilter controlFilter = filters.get("plan.id");
                    String planId = controlFilter.getValue().get(0).toString();
                    // 缓存计划id
                    getPageCache().put("planId", planId);
                    filterColumn.setDefaultValue(controlFilter.getValue().get(0).toString());
                }
            }
        }
    }

    /**
     * For confirm and canconfirm, reads planstatus fresh from the database, not from the cache.
     * The operation is cancelled with a tip if the plan no longer exists or its status is B.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("confirm".equals(operateKey)
                || "canconfirm".equals(operateKey)) {
            String planId = this.getPageCache().get("planId");
            // 查询计划状态
            String planStatus = null;
            // Try-with-resources closes the DataSet; only the first row is read, since the id
            // matches a single plan.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_plan",
                    "planstatus", new QFilter[] {new QFilter("id", QCP.equals, Long.parseLong(planId))}, null)) {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    planStatus = row.getString("planstatus");
                }
            }

            if (planStatus == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("未查询到计划，请刷新后重试。", "CheckoutFlowDetailListPlugin_0", "fi-fcc-formplugin"));
                args.setCancel(true);
                return;
            } else if ("B".equals(planStatus)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("计划已发布，请刷新后重试。", "CheckoutFlowDetailListPlugin_1", "fi-fcc-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Excluding refresh stops the refresh triggered here from setting off another one.
        if (!"refresh".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Restricts rows to the view organizations and the cached plan, then to one flow date. For a
     * month-end plan that date is the plan month. Otherwise, a start date after today is used as
     * is; if the start date is today or earlier, the latest flow date on or before today is used.
     * For example, with details on the 1st, 5th and 12th and today the 10th, only the 5th is
     * shown.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String planId = getPageCache().get("planId");
        // 维护组织过滤条件
        List<Long> viewOrgIds = getCheckoutViewOrgIds(Long.parseLong(planId));
        QFilter qFilter = new QFilter("org.id", QCP.in, viewOrgIds);
        qFilter.and("plan", QCP.equals, Long.valueOf(planId));

        // 根据计划结账周期，对流程数据过滤

        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, FCC_CHECKOUT_PLAN);
        
        String method = plan.getString("method");
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
            qFilter.and(new QFilter("flowdate", QCP.equals, plan.getDate("month")));
        } else {
            Date startDate = plan.getDate("startdate");
            Date currentDate = DateUtils.getCurrentDate();
            // 开始时间大于当前时间
            if (startDate.after(currentDate)) {
                qFilter.and(new QFilter("flowdate", QCP.equals, startDate));
            } else {
                // 小于等于当前时间，找比当前时间小的最大时间
                QFilter qFilterBeforeNow =
                    new QFilter("flowdate", "<=", DateUtils.getCurrentDate());

                // 获取日期明细,取最大时间
                DynamicObject[] flowDateDescs = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL, "id,flowdate",
                        new QFilter[] {qFilter, qFilterBeforeNow}, "flowdate desc", 1);
                // If no detail falls on or before today, no date condition is added, and every
                // date of the plan stays visible.
                if (flowDateDescs.length > 0) {
                    DynamicObject flowdateDesc = flowDateDescs[0];
                    qFilter.and(new QFilter("flowdate", QCP.equals, flowdateDesc.getDate("flowdate")));
                }
            }
        }
        e.addCustomQFilter(qFilter);
    }
}
