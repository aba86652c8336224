/*
 * Drives the edit form for one execution-user record: a group in the header, an org entry grid,
 * and a nested user entry under each org row. When a stored record loads, org rows for orgs the
 * current user has no permission on are removed, and their ids are kept in the page cache as
 * "unPermOrgJson". Before save, mergeOrgEntityData reloads the stored record and appends those
 * rows again, so saving does not drop them. Permitted org ids are cached as "permOrgJson" and
 * narrow the org F7 lookup. Batch user selection has two steps: beforeDoOperation opens a modal
 * user list, and closedCallBack adds the chosen users to every selected org row.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 核算执行用户编辑界面插件
 *
 */
public class CheckoutExecutionUserFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * 表单标识
     */
    private static final String FormId = "fcc_checkout_execu_user";

    /**
     * 核算执行用户分组
     */
    private static final String Checkout_Execution_Group = "checkoutexecugroup";

    /**
     * 财务组织分录
     */
    private static final String Account_org_entity = "account_org_entity";

    /**
     * 核算组织
     */
    private static final String Account_Org = "accountorg";

    /**
     * 核算执行用户分录
     */
    private static final String Execution_user_entity = "execu_user_entity";

    /**
     * 用户
     */
    private static final String User = "user";

    /**
     * 主责人
     */
    private static final String Main_Duty = "mainduty";

    /**
     * 批量选择用户
     */
    private static final String Batch_Select_User = "batchselectuser";

    /**
     * 用户树F7
     */
    private static final String User_F7_FormId = "bos_usertreelistf7";

    /**
     * 回传用户树F7
     */
    private static final String BACK_UserF7 = "back_userf7";

    /**
     * 核算组织限制数量字段
     */
    private static final String Org_Limit = "orglimit";

    /**
     * 核算执行用户限制数量字段
     */
    private static final String User_Limit = "userlimit";

    /**
     * Hooks this plugin into the F7 lookups for the group, user and org fields, and into row
     * clicks on the org grid. Each null check skips a control the layout does not contain instead
     * of failing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit groupEdit = this.getView().getControl(Checkout_Execution_Group);
        if (groupEdit != null) {
            groupEdit.addBeforeF7SelectListener(this);
        }

        UserEdit userEdit = this.getView().getControl(User);
        if (userEdit != null) {
            userEdit.addBeforeF7SelectListener(this);
        }

        OrgEdit orgEdit = this.getView().getControl(Account_Org);
        if (orgEdit != null) {
            orgEdit.addBeforeF7SelectListener(this);
        }

        EntryGrid orgEntryGrid = this.getView().getControl(Account_org_entity);
        if (orgEntryGrid != null) {
            orgEntryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Writes each limit field's metadata default into the model after binding, so the form
        // always shows the default rather than a stored value. The casts assume both controls are
        // DecimalEdit controls bound to an IntegerProp.
        DecimalEdit orgLimit = this.getControl(Org_Limit);
        IntegerProp orgLimitProperty = (IntegerProp) orgLimit.getProperty();
        Object orgLimitDefValue = orgLimitProperty.getDefValue();
        this.getModel().setValue(Org_Limit, orgLimitDefValue);

        DecimalEdit userLimit = this.getControl(User_Limit);
        IntegerProp userLimitProperty = (IntegerProp) userLimit.getProperty();
        Object userLimitDefValue = userLimitProperty.getDefValue();
        this.getModel().setValue(User_Limit, userLimitDefValue);

        // Clears the dirty flag so the two setValue calls above do not count as user edits.
        this.getModel().setDataChanged(false);

        // 设置控制核算组织不可编辑
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity(Account_org_entity);
        EntryGrid entryGrid = this.getControl(Account_org_entity);
        // Selects the first org row so the nested user entry has a current parent row. It also
        // locks the org field on every row present at bind time; rows added later stay editable.
        if (orgEntity != null && orgEntity.size() > 0 && entryGrid != null) {
            entryGrid.selectRows(0);
            for(int i = 0; i < orgEntity.size(); i ++) {
                this.getView().setEnable(false, i, Account_Org);
            }
        }

        // 缓存有权限的组织到页面缓存
        String permOrgJson = this.getPageCache().get("permOrgJson");
        if (permOrgJson == null) {
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    "10", "fcc", "fcc_checkout_execu_user", "47156aff000000ac");
            if (!result.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = result.getHasPermOrgs();
                permOrgJson = SerializationUtils.toJsonString(hasPermOrgs);
                this.getPageCache().put("permOrgJson", permOrgJson);
            }
        }
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
        // A blank entity is prepared for the create case, where the event carries no primary key.
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(FormId);
        Object pkId = e.getPkId();
        if (pkId == null) {
            e.setDataEntity(dataEntity);
        } else {
            dataEntity = BusinessDataServiceHelper.loadSingle(pkId, FormId);
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(Account_org_entity);
            // 过滤无权限组织
            // 获取有权限组织
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    "10", "fcc", "fcc_checkout_execu_user", "47156aff000000ac");
            // With permission on all orgs, the method returns before setDataEntity and filters no
            // rows.
            if (result.hasAllOrgPerm()) {
                return;
            }
            List<Long> hasPermOrgs = result.getHasPermOrgs();
            String permOrgJson = SerializationUtils.toJsonString(hasPermOrgs);
            this.getPageCache().put("permOrgJson", permOrgJson);
            // The first pass collects the ids of orgs outside the permitted list. The second pass
            // removes those rows through the iterator, which avoids changing the collection inside
            // a for-each loop. Example: rows for orgs 1, 2 and 3 with permitted [1, 3] cache
            // unPermOrgJson as [2] and keep rows 1 and 3. Rows without an org are always kept.
            if (rows != null && rows.size() > 0) {
                List<Long> unPermOrgList = new ArrayList<>();
                for(DynamicObject row : rows) {
                    DynamicObject accountOrg = row.getDynamicObject(Account_Org);
                    if (accountOrg != null) {
                        Long accountOrgId = accountOrg.getLong("id");
                        if (!hasPermOrgs.contains(accountOrgId)) {
                            unPermOrgList.add(accountOrgId);
                        }
                    }
                }
                // The list is only cached when it is non-empty, so mergeOrgEntityData treats a
                // missing key as nothing to restore.
                if (!unPermOrgList.isEmpty()) {
                    String unPermOrgJson = SerializationUtils.toJsonString(unPermOrgList);
                    this.getPageCache().put("unPermOrgJson", unPermOrgJson);
                }
                Iterator<DynamicObject> iterator = rows.iterator();
                while(iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    DynamicObject accountOrg = next.getDynamicObject(Account_Org);
                    if (accountOrg != null) {
                        Long accountOrgId = accountOrg.getLong("id");
                        if (!hasPermOrgs.contains(accountOrgId)) {
                            iterator.remove();
                        }
                    }
                }
            }
            e.setDataEntity(dataEntity);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing the form skips the unsaved-changes check, so no save prompt appears.
        e.setSkipNoField(true);
        e.setCheckDataChange(false);
    }

    /**
     * Adds extra filters to a lookup, chosen by the name of the property being looked up. Fields
     * not listed get no extra filter.
     */
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        IDataModel model = getModel();
        String name = arg.getProperty().getName();
        switch (name) {
            case Checkout_Execution_Group:
                // Reads the group value of every stored record. When this record is stored, its
                // own row is excluded by primary key, so its current group stays selectable. The
                // lookup then offers only enabled groups that no other record uses. Example:
                // record A has group 5 and record B has group 7; editing A gives enable = 1 and id
                // not in [7].
                QFilter qFilter = QFilter.of("1=1");
                boolean ifExist = model.getDataEntity().getDataEntityState().getFromDatabase();
                if (ifExist) {
                    qFilter.and("id", "!=", model.getDataEntity().getPkValue());
                }
                QFilter groupQFilter = new QFilter("enable", "=", "1");
                DynamicObjectCollection bills = QueryServiceHelper.query(FormId, Checkout_Execution_Group,
                        new QFilter[]{qFilter});
                Set<Long> groupIds = bills.stream().map(o -> o.getLong(Checkout_Execution_Group)).collect(Collectors.toSet());
                if (groupIds.size() > 0) {
                    groupQFilter.and("id", "not in", groupIds);
                }
                arg.getCustomQFilters().add(groupQFilter);
                break;
            // Limits the lookup to the cached permitted orgs, when that list exists. It also
            // excludes orgs already chosen on any row of this form's org grid, so one org cannot
            // appear on two rows.
            case Account_Org:
                String permOrgJson = this.getPageCache().get("permOrgJson");
                if (permOrgJson != null) {
                    List<Long> permOrgIds = SerializationUtils.fromJsonStringToList(permOrgJson, Long.class);
                    QFilter orgQFilter = new QFilter("id", "in", permOrgIds);
                    arg.getCustomQFilters().add(orgQFilter);
                }
                DynamicObjectCollection accountOrgEntity = model.getEntryEntity(Account_org_entity);
                List<Object> accountOrgIds = accountOrgEntity.stream().filter(o -> o.getDynamicObject(Account_Org) != null)
                        .map(o -> o.getDynamicObject(Account_Org).getPkValue()).collect(Collectors.toList());
                if (accountOrgIds.size() > 0) {
                    QFilter orgQFilter = new QFilter("id", "not in", accountOrgIds);
                    arg.getCustomQFilters().add(orgQFilter);
                }
                break;
            // Excludes users already present in the user entry as the model returns it, which
            // prevents duplicate users there.
            case User:
                DynamicObjectCollection userEntity = model.getEntryEntity(Execution_user_entity);
                List<Object> userIds = userEntity.stream().filter(o -> o.getDynamicObject(User) != null)
                        .map(o -> o.getDynamicObject(User).getPkValue()).collect(Collectors.toList());
                if (userIds.size() > 0) {
                    QFilter userQFilter = new QFilter("id", "not in", userIds);
                    arg.getCustomQFilters().add(userQFilter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Blocks unticking mainduty when no other row in the user entry is ticked, so once a main-duty
     * user exists, one always remains. Cancelling and refreshing the entry puts the checkbox back
     * on screen along with the tip. newValue is read with toString, so a null value is not
     * expected here.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String property = e.getKey();
        Object newValue = e.getValue();
        int rowIndex = e.getRowIndex();
        if (StringUtils.equals(property, Main_Duty) && !Boolean.parseBoolean(newValue.toString())) {
            boolean hasMainDuty = false;
            DynamicObjectCollection userEntity = this.getModel().getEntryEntity(Execution_user_entity);
            for(int i = 0; i < userEntity.size(); i++) {
                DynamicObject rowObject = userEntity.get(i);
                // The row being changed is skipped because its model value is still true before
                // the postback is accepted.
                if (i != rowIndex && rowObject.getBoolean(Main_Duty)) {
                    hasMainDuty = true;
                }
            }
            if (!hasMainDuty) {
                e.setCancel(true);
                this.getView().updateView(Execution_user_entity);
                this.getView().showTipNotification(ResManager.loadKDString("必须有主责人，请选择。", "CheckoutExecutionUserFormPlugin_0",
                        "fi-fcc-formplugin", new Object[]{}));
            }
        }
    }

    /**
     * Keeps mainduty exclusive: ticking it on one row clears it on every other row of the user
     * entry. Only the first change-set item is read. Each setValue(false) raises this event again,
     * but a false value clears nothing, so the chain stops after one level.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (StringUtils.equals(name, Main_Duty)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection userEntity = this.getModel().getEntryEntity(Execution_user_entity);
            if (newValue != null && Boolean.parseBoolean(newValue.toString())) {
                for(int i = 0; i < userEntity.size(); i++) {
                    if (i != rowIndex) {
                        this.getModel().setValue(Main_Duty, false, i);
                    }
                }
            }
        }
    }

    /**
     * The sub-entry toolbar buttons and the user entry need one parent row, so they are enabled
     * only when exactly one org row is selected. Batch selection accepts any non-zero count.
     * Example: with two rows selected, tb_subnew, tb_subdel and the user entry are disabled, and
     * batchselectuser is enabled.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.contains(Account_org_entity)) {
            EntryGrid entryGrid = this.getControl(Account_org_entity);
            if (entryGrid != null) {
                int[] selectRows = entryGrid.getSelectRows();
                this.getView().setEnable(selectRows.length == 1, new String[]{"tb_subnew", "tb_subdel"});
                this.getView().setEnable(selectRows.length > 0, Batch_Select_User);
                this.getView().setEnable(selectRows.length == 1, Execution_user_entity);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // Checks the selection before showing the picker: at least one org row must be selected,
        // and no more rows than orglimit. A null orglimit means no upper bound. Example: with
        // orglimit 3 and 4 rows selected, the tip is shown and no picker opens.
        if (key.equals(Batch_Select_User)) {
            EntryGrid entryGrid = this.getControl(Account_org_entity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。","CheckoutExecutionUserFormPlugin_1",
                        "fi-fcc-formplugin", new Object[]{}));
                return;
            }
            Integer orgLimit = (Integer) this.getModel().getValue(Org_Limit);
            if (orgLimit != null && selectRows.length > orgLimit) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("选择的组织过多，请选择%s个及以下的组织。",
                        "CheckoutExecutionUserFormPlugin_2", "fi-fcc-formplugin", new Object[]{}), orgLimit));
                return;
            }
            // Opens the user tree list as a multi-select modal. Its result returns to
            // closedCallBack under the BACK_UserF7 action id.
            ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", true);
            parameter.setFormId(User_F7_FormId);
            parameter.setCloseCallBack(new CloseCallBack(this, BACK_UserF7));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        } else if (key.equals("save")) {
            // Restores the hidden org rows into the model before the save runs, so they are
            // written together with the visible ones.
            mergeOrgEntityData();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        // After a successful save, the refresh operation reloads the form. This runs loadData
        // again and rebuilds the cached org lists. A failed save hides the rows that
        // mergeOrgEntityData put back again, so the next save does not append them twice.
        if (StringUtils.equals(e.getOperateKey(), "save")) {
            if (operationResult != null && operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
            } else {
                String unPermOrgJson = this.getPageCache().get("unPermOrgJson");
                if (unPermOrgJson != null) {
                    List<Long> unPermOrgIds = SerializationUtils.fromJsonStringToList(unPermOrgJson, Long.class);
                    DynamicObjectCollection curAccountOrgEntity = this.getModel().getEntryEntity(Account_org_entity);
                    curAccountOrgEntity.removeIf(row -> row.getDynamicObject(Account_Org) != null
                            && unPermOrgIds.contains(row.getDynamicObject(Account_Org).getLong("id")));
                    this.getModel().updateEntryCache(curAccountOrgEntity);
                }
            }
        }
    }

    /**
     * 合并财务组织分录数据
     */
    private void mergeOrgEntityData() {
        // Only a record already in the database can have hidden rows. The method reloads the
        // stored record and appends each stored org row whose org id is in unPermOrgJson to the
        // current org entry. updateEntryCache then pushes the larger collection back into the
        // model. The org id goes through toString and parseLong, which assumes a numeric key and
        // an org on every stored row.
        boolean ifExist = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (ifExist) {
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(pkValue, FormId);
            DynamicObjectCollection billOrgEntity = dataEntity.getDynamicObjectCollection(Account_org_entity);
            DynamicObjectCollection curAccountOrgEntity = this.getModel().getEntryEntity(Account_org_entity);
            String unPermOrgJson = this.getPageCache().get("unPermOrgJson");
            if (unPermOrgJson != null) {
                List<Long> unPermOrgIds = SerializationUtils.fromJsonStringToList(unPermOrgJson, Long.class);
                for(DynamicObject billOrgRow : billOrgEntity) {
                    String orgId = billOrgRow.getDynamicObject(Account_Org).getPkValue().toString();
                    if (unPermOrgIds.contains(Long.parseLong(orgId))) {
                        curAccountOrgEntity.add(billOrgRow);
                    }
                }
            }
            this.getModel().updateEntryCache(curAccountOrgEntity);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Null return data means the picker closed without a selection, so nothing changes.
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = evt.getActionId();
        if (StringUtils.equals(actionId, BACK_UserF7)) {
            ListSelectedRowCollection res = (ListSelectedRowCollection) returnData;
            // 限制用户数量
            Integer userLimit = (Integer) this.getModel().getValue(User_Limit);
            if (userLimit != null && res.size() > userLimit) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("选择的人数过多，请选择%s个及以下的用户。",
                        "CheckoutExecutionUserFormPlugin_3", "fi-fcc-formplugin", new Object[]{}), userLimit));
                return;
            }
            List<Object> returnUserIds = res.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            if (returnUserIds.size() == 0) {
                return;
            }
            // The full user objects are loaded once and reused for every selected org row.
            DynamicObject[] users = BusinessDataServiceHelper.load(returnUserIds.toArray(), EntityMetadataCache.getDataEntityType("bos_user"));
            EntryGrid entryGrid = this.getControl(Account_org_entity);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection orgEntity = this.getModel().getEntryEntity(Account_org_entity);
            // For each selected org row, the picked ids minus the ids already in that row's user
            // entry decide which users get new rows. Repeating the same pick therefore adds
            // nothing. Example: a pick of [u1, u2, u3] on a row that already holds u2 adds rows
            // for u1 and u3 only.
            for(int selectRow : selectRows) {
                DynamicObject orgRowObject = orgEntity.get(selectRow);
                DynamicObjectCollection userEntity = orgRowObject.getDynamicObjectCollection("execu_user_entity");
                DynamicObjectType dt = userEntity.getDynamicObjectType();
                List<Object> selectUserIds = new ArrayList<>(returnUserIds);
                List<Object> userIds = userEntity.stream().filter(o -> o.getDynamicObject(User) != null)
                        .map(o -> o.getDynamicObject(User).getPkValue()).collect(Collectors.toList());
                if (userIds.size() > 0) {
                    selectUserIds.removeAll(userIds);
                }
                List<DynamicObject> addUsers = Arrays.stream(users).filter(o -> selectUserIds.contains(o.getPkValue()))
                        .collect(Collectors.toList());
                addUsers.forEach(user -> {
                    DynamicObject newUserEntity = new DynamicObject(dt);
                    newUserEntity.set("user", user);
                    userEntity.add(newUserEntity);
                });
            }
            // Pushes the changed org entry into the model cache and redraws the grid. It then
            // reselects the first previously selected row, so the user entry shown belongs to a
            // row that just received users.
            this.getModel().updateEntryCache(orgEntity);
            this.getView().updateView(Account_org_entity);
            entryGrid.selectRows(selectRows[0]);
        }
    }
}
