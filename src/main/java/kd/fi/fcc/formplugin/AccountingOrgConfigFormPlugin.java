/*
 * Drives a form whose header picks a source system, a business application (bizapp) and an org,
 * and whose entryentity rows each carry a type, a bizorg and a bizbooktype. The type chosen
 * through bizapp is copied onto every row, both when bizapp changes and when rows are added. That
 * row type then decides which lookup narrows the bizbooktype F7 list to ids used by enabled
 * records of the row's bizorg. Header fields are editable only while the bill is new, and upstream
 * changes clear dependent values so stale picks do not survive.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.constant.SourceSys;

public class AccountingOrgConfigFormPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so each branch treats a change as a
        // single value moving from old to new.
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        if ("bizapp".equals(key)) {
            ChangeData[] changeData = e.getChangeSet();
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            String type = null;
            if (newValue != null) {
                type = newValue.getString("type");
            }

            // Every existing row is overwritten, so all rows always share the bizapp's type; when
            // bizapp is cleared, type becomes null on each row. Rows added later get the type from
            // afterAddRow instead.
            int count = model.getEntryRowCount("entryentity");
            for (int i = 0; i < count; i++) {
                model.setValue("type", type, i);
            }
        } else if ("sourcesys".equals(key)) {
            ChangeData[] changeData = e.getChangeSet();
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) changeData[0].getOldValue();
            // 如果oldValue或newValue为空，清空bizapp
            if (oldValue == null || newValue == null) {
                model.setValue("bizapp", null);
            } else {
                // 本地系统与非本地系统之间切换时，清空bizapp
                boolean existLocalOld = SourceSys.isLocalSYS(oldValue.getString("number"));
                boolean existLocalNew = SourceSys.isLocalSYS(newValue.getString("number"));
                // For example, switching from one local system to another local system keeps
                // bizapp, while switching from a local system to a non-local one clears it.
                if (existLocalOld != existLocalNew) {
                    model.setValue("bizapp", null);
                }
            }
        } else if ("bizorg".equals(key)) {
            // 清空账簿
            for (ChangeData changeData : e.getChangeSet()) {
                model.setValue("bizbooktype", null, changeData.getRowIndex());
            }
        }
    }

    /**
     * Gives newly added rows the same type that propertyChanged put on existing rows; when no
     * bizapp is chosen, the new rows' type is left untouched.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("entryentity".equals(entryName)) {
            IDataModel model = this.getModel();
            DynamicObject bizapp = (DynamicObject) model.getValue("bizapp");
            if (bizapp != null) {
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for (RowDataEntity row : rowDataEntities) {
                    model.setValue("type", bizapp.getString("type"), row.getRowIndex());
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getModel().getValue("type", 0);
        // The cast assumes the form was opened as a bill; any other show parameter type would fail
        // here.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        BillOperationStatus billStatus = billShowParameter.getBillStatus();
        String name = billStatus.name();
        // 新增状态下来源系统、业务应用和组织可编辑并隐藏新增按钮，其他状态禁用并显示新增按钮
        if ("ADDNEW".equals(name)) {
            // Only in ADDNEW status are the header keys editable and the new button hidden; every
            // other status locks them and shows the button.
            this.getView().setEnable(true, new String[]{"sourcesys", "bizapp", "org"});
            this.getView().setVisible(false, new String[]{"bar_new"});
        } else {
            this.getView().setEnable(false, new String[]{"sourcesys", "bizapp", "org"});
            this.getView().setVisible(true, new String[]{"bar_new"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The model is captured once here and used later inside the F7 listener, which runs
        // whenever the lookup opens.
        final IDataModel model = this.getModel();
        BasedataEdit bizbooktype = this.getView().getControl("bizbooktype");
        bizbooktype.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The custom filter list belongs to the event, so adding to it narrows the lookup
                // in place.
                List<QFilter> filter = beforeF7SelectEvent.getCustomQFilters();
                int curIndex = model.getEntryCurrentRowIndex("entryentity");
                Long orgId = (Long) model.getValue(FCCField.id_("bizorg"), curIndex);
                String type = (String) model.getValue("type", curIndex);
                // Ids gathered for the current row's type end up in an "id in" filter; a type
                // matching none of the four branches adds no filter, leaving the lookup
                // unrestricted.
                List<Long> typeIds = new ArrayList<Long>(4);
                if ("bd_accountbookstype".equals(type)) {// 账簿类型
                    try( DataSet ds = QueryServiceHelper.queryDataSet(
                            this.getClass().getName(),
                            "gl_accountbook",
                            "id,bookstype_id",
                            new QFilter[]{new QFilter("org","=",orgId),new QFilter("enable","=",true)},
                            null);) {
                        // For example, if the org has enabled account books of book types 5 and 7,
                        // the lookup offers only types 5 and 7. A repeated type id is harmless
                        // inside the "in" list.
                        for (Row row : ds) {
                            typeIds.add(row.getLong("bookstype_id"));
                        }
                    }
                    // 按组织下可用的类型过滤
                    filter.add(new QFilter("id", "in", typeIds));
                } else if ("fa_depreuse".equals(type)) {// 折旧用途
                    try( DataSet ds = QueryServiceHelper.queryDataSet(
                            this.getClass().getName(),
                            "fa_assetbook",
                            "id,depreuse_id",
                            new QFilter[]{new QFilter("org","=",orgId),new QFilter("enable","=",true)},
                            null);) {
                        for (Row row : ds) {
                            typeIds.add(row.getLong("depreuse_id"));
                        }
                    }
                    // 按组织下可用的类型过滤
                    filter.add(new QFilter("id", "in", typeIds));
                } else if ("ar_policytype".equals(type)) {// 政策类型
                    // Policies are matched on useorg rather than org, unlike the two branches
                    // above.
                    try( DataSet ds = QueryServiceHelper.queryDataSet(
                            this.getClass().getName(),
                            "ar_policy",
                            "id,policytype_id",
                            new QFilter[]{new QFilter("useorg","=",orgId),new QFilter("enable","=",true)},
                            null);) {
                        for (Row row : ds) {
                            typeIds.add(row.getLong("policytype_id"));
                        }
                    }
                    // 按组织下可用的类型过滤
                    filter.add(new QFilter("id", "in", typeIds));
                } else if ("cal_bd_costaccounttype".equals(type)) {// 成本账簿类型
                    // Cost accounts are matched on calorg; the try-with-resources closes the data
                    // set even if reading a row fails.
                    try( DataSet ds = QueryServiceHelper.queryDataSet(
                            this.getClass().getName(),
                            "cal_bd_costaccount",
                            "id,booktype_id",
                            new QFilter[]{new QFilter("calorg","=",orgId),new QFilter("enable","=",true)},
                            null);) {
                        for (Row row : ds) {
                            typeIds.add(row.getLong("booktype_id"));
                        }
                    }
                    // 按组织下可用的类型过滤
                    filter.add(new QFilter("id", "in", typeIds));
                }
            }
        });
    }

}
