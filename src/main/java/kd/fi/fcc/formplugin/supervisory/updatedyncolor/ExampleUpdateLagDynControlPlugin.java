/*
 * Same recoloring as the other plugin, but for a child form. The plan comes from the parent view's
 * model. For a plan with n level-2 structure rows, the panels process_flex0 up to
 * process_flex(n−1) get their fc metadata set to COLOR_STR and are refreshed.
 */
package kd.fi.fcc.formplugin.supervisory.updatedyncolor;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 根据组织动态改动页面
 */
public class ExampleUpdateLagDynControlPlugin extends AbstractFormPlugin {
    private static final String CHECKOUT_PLAN = "checkout_plan"; // 关账方案
    private static String FLEXNAME = "process_flex"; //面板的控件key
    private static String COLOR_STR = "#f90d58"; //修改后的字体颜色

    @Override
    public void afterBindData(EventObject e) {
        // 取父页面的方案数据
        DynamicObject plan = (DynamicObject) this.getView().getParentView().getModel().getValue(CHECKOUT_PLAN);
        if (null == plan) {
            return;
        }
        // 组织进度查询条件
        QFilter planFilter = new QFilter("plan.id", "=", plan.getPkValue());
        // Only level-2 organizations of the plan decide how many panels are recolored.
        QFilter levelFilter = new QFilter("level", "=", 2);
        // 按第二级组织的数量逐个修改面板颜色
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "fcc_org_structure", "id", new QFilter[]{planFilter, levelFilter}, null)) {
            // Row count of the query. With 0 rows the loop does not run and no panel changes.
            int orgSize = ds.count("id", false);
            Map<String, Object> fieldMap = new HashMap<>();
            fieldMap.put("fc", COLOR_STR);
            for (int i = 0; i < orgSize; i++) {
                // Keys are numbered from 0, so 2 rows recolor process_flex0 and process_flex1.
                this.getView().updateControlMetadata(FLEXNAME + i, fieldMap);
                this.getView().updateView(FLEXNAME + i);
            }
        }
    }
}
