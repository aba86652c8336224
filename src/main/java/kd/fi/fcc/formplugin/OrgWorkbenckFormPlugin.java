/*
 * Decides whether the current user may use the workbench's execute and status buttons. It loads
 * the user's roles and looks for one whose number matches PERMROLE_NUM. On a match it records that
 * number in the page cache under "perm_role_num"; otherwise it hides the three controls.
 */
package kd.fi.fcc.formplugin;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @description 结账组织工作台表单插件
 */
public class OrgWorkbenckFormPlugin extends AbstractFormPlugin {
    private static final String PERMROLE_NUM = "FIInit_Role_fcc006";
    private static final String TASK_ENTRY = "treeentryentity";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Boolean flag = false;
        Set<String> rolesIDs = PermissionServiceHelper.getRolesByUser(UserServiceHelper.getCurrentUserId());
        QFilter qFilter = new QFilter("id", QCP.in, rolesIDs);
        // Roles are loaded from cache by the ids the permission service returns for the current
        // user.
        Map<Object, DynamicObject> roles = BusinessDataServiceHelper.loadFromCache("perm_role", new QFilter[]{qFilter});
        for (Map.Entry<Object, DynamicObject> entry : roles.entrySet()) {
            String number = entry.getValue().getString("number");
            // The loop stops at the first matching role, so duplicates make no difference.
            if (StringUtils.equals(PERMROLE_NUM, number)){
                flag = true;
                this.getView().getPageCache().put("perm_role_num",PERMROLE_NUM);
                break;
            }
        }
        // The controls are hidden only when no role matched, which also covers a user with no
        // roles at all.
        if (!flag) {
            this.getView().setVisible(false, new String[]{"execute", "status_mark", "status_refresh"});
        }
    }
}
