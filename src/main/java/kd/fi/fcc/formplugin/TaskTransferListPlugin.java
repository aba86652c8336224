/*
 * Limits the transfer list to records where the current user is the transferor, recipient,
 * creator, modifier or auditor.
 */
package kd.fi.fcc.formplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * @description 待办转移列表插件
 */
public class TaskTransferListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        Long userId = RequestContext.get().getCurrUserId();
        // The five conditions are OR-ed into one filter and added beside the list's existing
        // filters, so a row needs only one of these user links to appear.
        QFilter userFilter = new QFilter("transferor", QCP.equals, userId);
        userFilter.or(new QFilter("recipient", QCP.equals,userId));
        userFilter.or(new QFilter("creator", QCP.equals,userId));
        userFilter.or(new QFilter("modifier", QCP.equals,userId));
        userFilter.or(new QFilter("auditor", QCP.equals,userId));
        filters.add(userFilter);
    }
}
