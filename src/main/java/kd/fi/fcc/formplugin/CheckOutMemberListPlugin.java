/*
 * Drives the list of fcc_checkout_user records and its org filter. When the filter panel loads,
 * the org column's choices become the leaf orgs of the default view with tree type "10" that the
 * current user may view, unless the user holds permission on all orgs. When the org F7 lookup
 * opens, that permission check runs again and the lookup is narrowed to the same leaf orgs, or to
 * enabled leaf orgs of structure view 10. Listed rows are always limited to orgs that are enabled
 * leaves in view 10, and the list's default order is turned off.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fcc.common.enums.OrgPermissionEnum;

/**
 * 结账用户列表插件
 */
public class CheckOutMemberListPlugin extends AbstractListPlugin {
    /**
     * Used only by getLeafOrgs to log when its query starts and ends and which org ids it returns.
     */
    private static final Log log = LogFactory.getLog(CheckOutMemberListPlugin.class);
    
    /** 实体ID **/
    private static final String ENTITY = "fcc_checkout_user";

    /** 组织ID字段 **/
    private static final String ORG_ID = "org.id";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 过滤条件容器加载
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 遍历公共部分字段
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn column = iterator.next();
            // The cast assumes every common filter column is a CommonFilterColumn; any other kind
            // would throw here.
            CommonFilterColumn commFilter = (CommonFilterColumn) column;
            String columnName = column.getFieldName();
            // 组织过滤字段
            if (ORG_ID.equals(columnName)) {
                // 当前用户
                Long userId = RequestContext.get().getCurrUserId();
                // 当前用户具有查看权限的组织
                HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "10", "fcc", 
                        "fcc_checkout_user", OrgPermissionEnum.VIEW.getValue());
                // 是否预设了全部组织权限
                boolean isAllPermission = allPermOrgs.hasAllOrgPerm();
                // With permission on all orgs, the column keeps its configured choices and only
                // its default value is reset below.
                if (!isAllPermission) {
                    List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
                    List<Long> leafOrgs = getLeafOrgs(hasPermOrgs);

                    // 有权限的叶子组织下拉项
                    List<ComboItem> leafOrgCombos = getLeafOrgCombos(leafOrgs);
                    // Replaces the column's choices outright, so a user without any permitted leaf
                    // org gets an empty choice list.
                    commFilter.setComboItems(leafOrgCombos);
                }
                 // 选中值,默认为空
                column.setDefaultValue("");
            }
        }
    }

    /**
     * Repeats the permission lookup on every F7 open instead of reusing the result from
     * filterContainerInit. Either branch adds a filter only when the lookup belongs to the org.id
     * field.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 当前用户
        Long userId = RequestContext.get().getCurrUserId();
        // 当前用户具有查看权限的组织
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "10", "fcc",
                "fcc_checkout_user", OrgPermissionEnum.VIEW.getValue());
        // 是否预设了全部组织权限
        boolean isAllPermission = allPermOrgs.hasAllOrgPerm();
        if (!isAllPermission) {
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            List<Long> leafOrgs = getLeafOrgs(hasPermOrgs);

            // 获取界面注册的控件名称
            String fieldName = args.getFieldName();
            if (ORG_ID.equals(fieldName)) {
                args.addCustomQFilter(new QFilter("id", "in", leafOrgs));
            }
        } else {
            // 获取界面注册的控件名称
            String fieldName = args.getFieldName();
            if (ORG_ID.equals(fieldName)) {
                // With permission on all orgs, the choice still stays limited to enabled leaf orgs
                // in structure view 10.
                QFilter leafOrgFilter = new QFilter("structure.view.id", "=", 10L);
                leafOrgFilter.and(new QFilter("structure.isleaf", "=", true)).and(new QFilter("enable", "=", "1"));
                args.addCustomQFilter(leafOrgFilter);
            }
        }

        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The row filter comes from the org structure alone, so it applies the same way for every
        // user, whatever their permissions.
        e.getQFilters().add(new QFilter("org.id", "in", getOrgInfoByViewId(10L, null)));
        final ListView listView = (ListView) this.getView();
        IListModel model = listView.getListModel();
        model.setDefaultOrder(false);
    }

    /**
     * 根据视图获取组织
     *
     * @return 组织ID集合
     */
    private Set<Long> getOrgInfoByViewId(Long viewId, QFilter qFilter) {
        // A null filter selects enabled leaf orgs of the given view. The set removes orgs that
        // appear on several structure rows.
        if (null == qFilter) {
            QFilter leafOrgFilter = new QFilter("view", "=", viewId);
            leafOrgFilter.and(new QFilter("isleaf", "=", true)).and(new QFilter("org.enable", "=", "1"));
            // 视图下已启用的叶子组织ID
            Set<Long> orgs =new HashSet <>(32);
            try(DataSet orgDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org_structure",
                    "org,isleaf,org.enable", new QFilter[]{leafOrgFilter}, null)){
                for (Row r : orgDs) {
                    orgs.add(r.getLong("org"));
                }
                return orgs;
            }
        } else {
            // Otherwise the filter's value is read as a list of org ids and expanded to all their
            // sub-orgs under "10". A null or empty list yields an empty set.
            Set<Long> set = new HashSet <>(16);
            List<Long> orgIds = (List<Long>) qFilter.getValue();
            if (CollectionUtils.isNotEmpty(orgIds)) {
                for (Long orgId : orgIds) {
                    List<Long> orgs = OrgServiceHelper.getOrgAllSubIds(orgId, "10", false);
                    if (CollectionUtils.isNotEmpty(orgs)) {
                        set.addAll(orgs);
                    }
                }
            }
            return set;
        }
    }
    /**
     * 取得叶子结点的组织
     *
     * @param orgIds
     * @return
     */
    private static List<Long> getLeafOrgs(List<Long> orgIds) {
        // Leaf status is checked in Java after the query rather than in the filter. Only structure
        // rows of the default view with tree type "10" count.
        QFilter treeTypeFilter   = new QFilter("view.treetype", "=", "10");
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", Boolean.TRUE);
        QFilter idFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = {treeTypeFilter, defaultViewFilter, idFilter};
        log.info("开始查询叶子组织");
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id,isleaf", filters);
        log.info("结束查询叶子组织");
        List<Long> leafOrgs =new ArrayList <>();
        for (Iterator it = orgs.iterator(); it.hasNext();) {
            DynamicObject structure = (DynamicObject) it.next();
            Boolean isLeaf = structure.getBoolean("isleaf");
            // The isleaf value is unboxed here, so a null would throw.
            if (isLeaf) {
                leafOrgs.add(structure.getLong("org.id"));
            }
        }
        // Ascending order, e.g. [30, 10, 20] becomes [10, 20, 30].
        leafOrgs.sort((v1,v2)->v1.compareTo(v2));
        log.info("跟踪返回的叶子组织是什么:" + leafOrgs);
        return leafOrgs;
    }

    /**
     * 获得组织下拉选择框
     *
     * @param allPermissionOrgs
     * @return
     */
    private List<ComboItem> getLeafOrgCombos(List<Long> allPermissionOrgs) {
        QFilter treeTypeFilter   = new QFilter("view.treetype", "=", "10");
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", Boolean.TRUE);
        QFilter idFilter = new QFilter("org", "in", allPermissionOrgs);
        QFilter[] filters = {treeTypeFilter, defaultViewFilter, idFilter};

        // No leaf check is done here; the caller passes ids already narrowed by getLeafOrgs.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id,org.name", filters);
        List<ComboItem> leafOrgCombos =new ArrayList <>(10);
        // 这里存在一对多的关系，以最后一条记录为准
        Map<String,String> orgIdAndNameMap =new LinkedHashMap <>();
        for (Iterator it = orgs.iterator(); it.hasNext();) {
            DynamicObject structure = (DynamicObject) it.next();
            // The combo value is the id written as a string, which matches the string default
            // value set in filterContainerInit.
            orgIdAndNameMap.put(Long.valueOf(structure.getLong("org.id")).toString(), structure.getString("org.name"));
        }
        for(Iterator it =orgIdAndNameMap.entrySet().iterator(); it.hasNext();){
            Map.Entry<String,String> orgEntry = (Map.Entry<String,String>)it.next();
            ComboItem item =new ComboItem();
            item.setValue(orgEntry.getKey());
            item.setCaption(new LocaleString(orgEntry.getValue()));
            leafOrgCombos.add(item);
        }
        return leafOrgCombos;
    }

}
