/*
 * Wraps the list's data provider so each page of rows hides the orgs the current user may not see.
 * Org permission is fetched once, when the provider is created, and each call to getData
 * post-processes only the rows of that page. Each list row pairs a group with one org from the
 * record's org entry. Groups that have some permitted org keep only their permitted rows. Groups
 * with none stay visible as a single row with a blank org.
 */
package kd.fi.fcc.formplugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fcc.common.enums.OrgPermissionEnum;

/**
 * 核算执行用户列表插件
 *
 */
public class CheckoutExecutionUserListPlugin extends AbstractListPlugin{

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 控制核算执行用户默认查询组织范围，根据权限获取有权限组织，列表仅展示有权限的组织
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "10", "fcc", "fcc_checkout_execu_user", OrgPermissionEnum.VIEW.getValue());
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                // Filtering needs both the org column and the group column. When either is missing
                // from the list's row type, the page is returned unchanged.
                if (!rows.get(0).getDataEntityType().getProperties().containsKey("account_org_entity.accountorg")) {
                    return rows;
                }
                if (!rows.get(0).getDataEntityType().getProperties().containsKey("checkoutexecugroup")) {
                    return rows;
                }
                if (!result.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = result.getHasPermOrgs();
                    // The first pass marks each group that has at least one permitted org among
                    // this page's rows. Rows without a group are ignored here and in the second
                    // pass.
                    Map<Long, Boolean> groupOrgPermMap = new HashMap<>(16);
                    // 确定有权限组织的分组
                    for(DynamicObject row : rows) {
                        DynamicObject checkoutExecuGroup = row.getDynamicObject("checkoutexecugroup");
                        if (checkoutExecuGroup == null) {
                            continue;
                        }
                        long id = checkoutExecuGroup.getLong("id");
                        DynamicObject accountOrg = row.getDynamicObject("account_org_entity.accountorg");
                        if (accountOrg != null) {
                            Long accountOrgId = accountOrg.getLong("id");
                            if (hasPermOrgs.contains(accountOrgId)) {
                                groupOrgPermMap.put(id, Boolean.TRUE);
                            }
                        }
                    }
                    // 如果分组的核算执行组织全部无权限，则核算组织置空
                    Map<Long, Boolean> groupIsNullMap = new HashMap<>(16);
                    // In the second pass, a group with no permitted org keeps its first row with
                    // the org cleared, and its later rows are removed. For a group with some
                    // permitted org, rows whose org is not permitted are removed. Example: with
                    // permitted [1], group A with orgs 1 and 2 keeps only the org-1 row, and group
                    // B with orgs 2 and 3 becomes one row with a blank org.
                    Iterator<DynamicObject> iterator = rows.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject row = iterator.next();
                        DynamicObject checkoutExecuGroup = row.getDynamicObject("checkoutexecugroup");
                        if (checkoutExecuGroup == null) {
                            continue;
                        }
                        long id = checkoutExecuGroup.getLong("id");
                        Boolean hasPerm = groupOrgPermMap.get(id);
                        if (hasPerm == null) {
                            Boolean isSetNull = groupIsNullMap.get(id);
                            if (isSetNull == null) {
                                row.set("account_org_entity.accountorg", null);
                                groupIsNullMap.put(id, Boolean.TRUE);
                            } else {
                                iterator.remove();
                            }
                        } else {
                            DynamicObject accountOrg = row.getDynamicObject("account_org_entity.accountorg");
                            if (accountOrg != null) {
                                Long accountOrgId = accountOrg.getLong("id");
                                if (!hasPermOrgs.contains(accountOrgId)) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
                return rows;
            }
        });
    }
}
