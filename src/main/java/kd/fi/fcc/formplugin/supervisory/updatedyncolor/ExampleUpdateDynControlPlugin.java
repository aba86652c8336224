/*
 * Recolors panels after data binding, based on how many level-2 organizations the chosen plan has.
 * For the plan in checkout_plan, it counts matching fcc_org_structure rows and sets the fc
 * metadata of the panels FLEXNAME+0 up to FLEXNAME+(count−1) to COLOR_STR, refreshing each one. It
 * then recolors flexpanelap21 as well. The form must contain panels whose keys follow this
 * numbered pattern.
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
public class ExampleUpdateDynControlPlugin extends AbstractFormPlugin {
    private static final String CHECKOUT_PLAN = "checkout_plan"; // 关账方案
    private static String FLEXNAME = "flex_process"; //面板的控件key
    private static String COLOR_STR = "#f90d58"; //修改后的字体颜色

    @Override
    public void afterBindData(EventObject e) {
        // 取方案数据
        DynamicObject plan = (DynamicObject) this.getModel().getValue(CHECKOUT_PLAN);
        if (null == plan) {
            return;
        }
        // 组织进度查询条件
        QFilter planFilter = new QFilter("plan.id", "=", plan.getPkValue());
        // Restricts the count to level-2 rows of the plan's structure.
        QFilter levelFilter = new QFilter("level", "=", 2);
        Map<String, Object> fieldMap = new HashMap<>();
        // One map is shared by every panel update.
        fieldMap.put("fc", COLOR_STR);
        // 按第二级组织的数量逐个修改面板颜色
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "fcc_org_structure", "id", new QFilter[]{planFilter, levelFilter}, null)) {
            // With 3 matching rows, panels flex_process0, flex_process1 and flex_process2 are
            // changed.
            int orgSize = ds.count("id", false);
            for (int i = 0; i < orgSize; i++) {
                // Metadata is changed first, and updateView then redraws the panel so the new
                // color appears.
                this.getView().updateControlMetadata(FLEXNAME + i, fieldMap);
                this.getView().updateView(FLEXNAME + i);
            }
        }
        // Runs even when the count is 0, but is skipped when no plan is selected.
        this.getView().updateControlMetadata("flexpanelap21", fieldMap);
        this.getView().updateView("flexpanelap21");
    }
}
