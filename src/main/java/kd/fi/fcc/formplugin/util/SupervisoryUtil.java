/*
 * Finds the plan that the close supervision pages show. It is the current close plan: the newest
 * released or partly released month-end plan whose month is not after today. While supervision
 * pages are open its id is kept in app cache "fi_fcc_supervison" under "planId" (put there by
 * SupervisoryLoadFormPlugin, removed by OverViewFormPlugin.pageRelease when the last one closes),
 * so every page shows the same plan.
 */
package kd.fi.fcc.formplugin.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;

/**
 * 结账监督工具
 */
public class SupervisoryUtil {

    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    private static final String CHECKOUT_PLAN = "checkout_plan";

    /**
     * The plan the supervision pages show, or null when there is none. With a view, the plan
     * already on that page or a page above it (field checkout_plan) comes first; otherwise the
     * cached plan, else the current close plan.
     */
    public static DynamicObject getCloseMonthPlan(IFormView view) {
        for (IFormView page = view; page != null; page = page.getParentView()) {
            if (page.getModel().getDataEntityType().getProperties().containsKey(CHECKOUT_PLAN)) {
                DynamicObject plan = (DynamicObject)page.getModel().getValue(CHECKOUT_PLAN);
                if (plan != null) {
                    return plan;
                }
            }
        }
        IAppCache appCache = AppCache.get("fi_fcc_supervison");
        Object planId = appCache.get("planId", Object.class);
        if (planId != null) {
            DynamicObject[] plans = BusinessDataServiceHelper.load(FCC_CHECKOUT_PLAN, WorkBenchFormUtils.PLAN_FIELDS,
                new QFilter[] {new QFilter("id", "=", Long.valueOf(String.valueOf(planId)))});
            if (plans.length > 0) {
                return plans[0];
            }
        }
        return WorkBenchFormUtils.getReleasedPlan(CheckoutCycleEnum.MONTH_END, "month desc",
            new QFilter("month", "<=", new Date()));
    }
}
