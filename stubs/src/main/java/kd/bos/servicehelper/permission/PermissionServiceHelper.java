/*
 * Stand-in for the host platform: permission services. Org permissions come from table perm_userorg
 * (user, org, allorg: a row with allorg true gives every org), roles from perm_userrole (user, role).
 * The app, entity and permission item arguments are taken but not told apart.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum,
            String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        boolean allOrg = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org,allorg",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            allOrg |= row.getBoolean("allorg");
            long orgId = row.getLong("org");
            if (orgId != 0L && !orgs.contains(orgId)) {
                orgs.add(orgId);
            }
        }
        return new HasPermOrgResult(allOrg, orgs);
    }

    /** The ids (as text) of the user's roles. */
    public static Set<String> getRolesByUser(long userId) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "role",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            roles.add(String.valueOf(row.getLong("role")));
        }
        return roles;
    }
}
