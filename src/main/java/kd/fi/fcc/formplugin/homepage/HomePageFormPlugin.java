/*
 * Drives the finance close home page: on binding it sets default date and month values, moves the
 * month to the newest released or partly released month-end plan that is not in the future, and
 * shows either the date or the month field to match the check method. When the check method, date
 * or month changes, or the refresh button is clicked, it recomputes the check flows into the
 * "checkFlows" custom parameter and then refreshes four child card views. Each card registers its
 * own page id in this view's page cache under its card key, which is how refreshCard finds it.
 */
package kd.fi.fcc.formplugin.homepage;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.formplugin.util.HomePageCardUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

/**
 * 应用首页表单插件
 */

public class HomePageFormPlugin extends AbstractFormPlugin {

    private static final String CHECK_METHOD = "checkmethod";
    private static final String DAY_CHECK = "day_check";
    private static final String MONTH_CHECK = "month_check";
    private static final String DATE_SEARCH = "date";
    private static final String MONTH_SEARCH = "month";
    private static final String REFRESH_BTN = "bar_refresh";
    /**
     * These card keys are also the page cache keys under which each card records its page id, as
     * PendingCardFormPlugin does in afterCreateNewData.
     */
    private static final String DOTASK_CARD = "fcc_apphome_dotask_card";
    private static final String PROCESS_CARD = "fcc_apphome_process_card";
    private static final String PENDING_CARD = "fcc_apphome_pending_card";
    private static final String ORGRATE_CARD = "fcc_apphome_orgrate_card";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener on the toolbar, itemClick never receives the refresh button click.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //设置默认日期/月份值
        WorkBenchFormUtils.setDateRange(getView(), MONTH_SEARCH, DATE_SEARCH);
        //根据当前日期,查询月结当前状态的计划的月份
        QFilter monthFilter = new QFilter("month", "<=", new Date());
        // The two statuses are OR-ed into one filter, so a plan passes if it is either released or
        // partly released.
        QFilter statusFilter = new QFilter("planstatus", "=",CheckoutPlanStatusEnum.RELEASE.getType())
                .or("planstatus", "=", CheckoutPlanStatusEnum.PARTRELEASE.getType());
        // 加上月结方式的过滤条件
        QFilter methodFilter = new QFilter("method", "=", CheckoutCycleEnum.MONTH_END.getValue());
        // Sorting by month descending puts the latest qualifying month first, and that is the only
        // row used.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_plan",
                "id,month", new QFilter[] {monthFilter, statusFilter,methodFilter},
                "month desc")) {
            // The loop breaks after the first row. If nothing matches, the month keeps the default
            // that setDateRange gave it.
            while (ds.hasNext()) {
                Row plan = ds.next();
                Date month = plan.getDate("month");
                getModel().setValue("month", month);
                break;
            }
        }

        // The field visibility is set after the month value, from whatever check method the model
        // holds at bind time.
        String checkMethod = (String)getModel().getValue(CHECK_METHOD);
        showDateSearchControl(checkMethod);
    }

    /**
     * 查询本界面的检查流水单据
     */
    public void queryCheckFlows() {
        // When there is no plan, the parameter is reset to null so flows from an earlier date or
        // method do not linger.
        DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(getView());
        if (null == checkoutPlan) {
            getView().getFormShowParameter().setCustomParam("checkFlows", null);
        } else {
            // getAllCheckFlows returns a map already in the parameter as is, so the old one goes first.
            getView().getFormShowParameter().setCustomParam("checkFlows", null);
            Map<Object, DynamicObject> allCheckFlows = HomePageCardUtil.getAllCheckFlows(checkoutPlan, getView());
            getView().getFormShowParameter().setCustomParam("checkFlows", allCheckFlows);
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();

        // 检查方式变化时，刷新日期/月份格式控制，刷新4个卡片信息
        if (CHECK_METHOD.equals(propertyName)) {
            String checkMethod = (String)getModel().getValue(CHECK_METHOD);
            showDateSearchControl(checkMethod);

            // The flows are recomputed before the cards refresh, so the custom parameter already
            // matches the new method when the cards rebind.
            queryCheckFlows();

            refreshCard(DOTASK_CARD);
            refreshCard(PROCESS_CARD);
            refreshCard(ORGRATE_CARD);
            refreshCard(PENDING_CARD);
        }

        if (DATE_SEARCH.equals(propertyName) || MONTH_SEARCH.equals(propertyName)) {
             // The change set is read at index 0, which assumes a single-row change. Clearing the
             // field is not allowed: the previous date is written back and nothing is refreshed.
             Object newValue = e.getChangeSet()[0].getNewValue();
             Date oldValue = (Date)e.getChangeSet()[0].getOldValue();
            if (null == newValue) {
                getModel().setValue(propertyName, oldValue);
            } else {
                queryCheckFlows();
                refreshCard(DOTASK_CARD);
                refreshCard(PROCESS_CARD);
                refreshCard(PENDING_CARD);
                refreshCard(ORGRATE_CARD);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // A refresh also resets the date and month to the defaults from setDateRange. It does not
        // rerun the plan-month query from beforeBindData.
        if (REFRESH_BTN.equals(key)) {

            WorkBenchFormUtils.setDateRange(getView(), MONTH_SEARCH, DATE_SEARCH);

            queryCheckFlows();

            refreshCard(DOTASK_CARD);
            refreshCard(PROCESS_CARD);
            refreshCard(PENDING_CARD);
            refreshCard(ORGRATE_CARD);
        }
    }

    //////////////////////////私有方法//////////////////////////
    /**
     * 根据检查方式，设置日期月份搜索字段控制显示隐藏
     */
    private void showDateSearchControl(String checkMethod) {
        // Any check method other than these two leaves the visibility of both fields unchanged.
        if (DAY_CHECK.equals(checkMethod)) {
            this.getView().setVisible(true, new String[] {DATE_SEARCH});
            this.getView().setVisible(false, new String[] {MONTH_SEARCH});
        } else if (MONTH_CHECK.equals(checkMethod)) {
            this.getView().setVisible(true, new String[] {MONTH_SEARCH});
            this.getView().setVisible(false, new String[] {DATE_SEARCH});
        }
    }

    /**
     * 卡片中数据刷新
     */
    private void refreshCard(String cardName) {
        // If a card has not registered a page id yet, or its view is gone, it is skipped silently.
        // sendFormAction pushes the child's updated state to the client along with this view.
        String cardPageId = this.getView().getPageCache().get(cardName);
        if (StringUtils.isNotBlank(cardPageId)) {
            IFormView childView = this.getView().getView(cardPageId);
            if (null != childView) {
                childView.updateView();
                this.getView().sendFormAction(childView);
            }
        }
    }
}
