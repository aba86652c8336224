/*
 * First plug-in of the close supervision page fcc_supervisory and of the cards inside it. Before the
 * other plug-ins read checkout_plan (some in afterCreateNewData), it puts there the current close
 * plan: the opener's plan for a card, else the one SupervisoryUtil finds, and keeps its id in app
 * cache fi_fcc_supervison while supervision pages are open.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.fcc.formplugin.util.SupervisoryUtil;

/**
 * 结账监督：加载当前关账方案
 */
public class SupervisoryLoadFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject plan = SupervisoryUtil.getCloseMonthPlan(getView());
        getModel().setValue("checkout_plan", plan);
        if (plan != null) {
            AppCache.get("fi_fcc_supervison").put("planId", plan.getLong("id"));
        }
    }
}
