/* Stand-in for the host platform: a page built from form metadata, with its plug-ins, model, controls, state and page cache. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Opening fires loadCustomControlMetas, registerListener, then loadData (a bill opened by primary
 * key) or afterCreateNewData, then beforeBindData and afterBindData.
 */
public class FormView implements IFormView {

    protected final String pageId;
    protected final FormShowParameter param;
    /** The form section of the metadata. */
    protected final JSONObject form;
    protected final FormView parent;
    protected final List<FormView> children = new ArrayList<>();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    /**
     * This page cache is a plain in-memory map tied to this page object, unlike the platform's,
     * which keeps page cache values in a shared cache between requests.
     */
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };
    protected FormModel model;
    protected Object returnData;

    public FormView(String pageId, FormShowParameter param, JSONObject form, FormView parent) {
        this.pageId = pageId;
        this.param = param;
        this.form = form;
        this.parent = parent;
    }

    public String getFormId() {
        return param.getFormId();
    }

    public List<FormView> getChildren() {
        return children;
    }

    /** Runs an event on every plug-in of the page. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** The shown state of a control (visible, enabled, text, ...), kept by key. */
    public Map<String, Object> state(String key) {
        return states.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    protected List<String> strings(String name) {
        JSONArray array = form.getJSONArray(name);
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }

    /** Creates the plug-ins named in the metadata, the model (bill, dynamic form) and the controls. */
    protected void build() throws ReflectiveOperationException {
        for (String className : strings("plugins")) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.setView(this);
            plugins.add(plugin);
        }
        String kind = form.getString("kind");
        if ("bill".equals(kind) || "dynamic".equals(kind)) {
            model = new FormModel(this, EntityMetadataCache.getDataEntityType(getFormId()));
            fieldControls(model.getDataEntityType());
        }
        createControls();
    }

    /** Builds the page, then fires the opening events. */
    protected void open() throws ReflectiveOperationException {
        // No preOpenForm or initialize event fires while this stub opens a page, unlike the
        // platform.
        build();
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(this);
        fire(p -> p.loadCustomControlMetas(metas));
        fire(p -> p.registerListener(new EventObject(this)));
        if (model != null) {
            loadOrCreate(param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null);
        }
        bind();
    }

    private void fieldControls(DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            Control control;
            if (p instanceof EntryProp) {
                control = p instanceof TreeEntryProp ? new TreeEntryGrid() : new EntryGrid();
            } else if (p instanceof BasedataProp && !(p instanceof ItemClassProp)) {
                String entity = ((BasedataProp) p).getBaseEntityId();
                control = "bos_org".equals(entity) ? new OrgEdit() : "bos_user".equals(entity) ? new UserEdit() : new BasedataEdit();
            } else if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
                control = new BasedataEdit();
            } else if (p instanceof IntegerProp || p instanceof DecimalProp) {
                control = new DecimalEdit();
            } else {
                control = new FieldEdit();
            }
            controls.putIfAbsent(p.getName(), register(control, p.getName()));
            if (p instanceof EntryProp) {
                fieldControls(((EntryProp) p).getItemType());
            }
        }
    }

    private void createControls() {
        JSONObject declared = form.getJSONObject("controls");
        if (declared != null) {
            for (String key : declared.keySet()) {
                controls.put(key, register(newControl(declared.getString(key)), key));
            }
        }
        JSONObject items = form.getJSONObject("items");
        if (items != null) {
            for (String toolbar : items.keySet()) {
                for (String item : items.getJSONArray(toolbar).toJavaList(String.class)) {
                    controls.putIfAbsent(item, register(new Control(), item));
                }
            }
        }
    }

    private static final Map<String, Supplier<Control>> CONTROL_TYPES = Map.ofEntries(Map.entry("button", Button::new),
        Map.entry("label", Label::new), Map.entry("toolbar", Toolbar::new), Map.entry("treeview", TreeView::new),
        Map.entry("progressbar", ProgressBar::new), Map.entry("flexpanel", Container::new), Map.entry("tab", Tab::new),
        Map.entry("piechart", PieChart::new), Map.entry("histogramchart", HistogramChart::new),
        Map.entry("entrygrid", EntryGrid::new), Map.entry("treeentrygrid", TreeEntryGrid::new));

    private static Control newControl(String type) {
        return CONTROL_TYPES.getOrDefault(type, Control::new).get();
    }

    private Control register(Control control, String key) {
        control.setKey(key);
        control.setView(this);
        return control;
    }

    /** Loads the record of the primary key (loadData may supply it), or starts a new one (afterCreateNewData). */
    protected void loadOrCreate(Object pk) {
        if (pk != null) {
            LoadDataEventArgs args = new LoadDataEventArgs(this, pk);
            fire(p -> p.loadData(args));
            // The platform follows a load with afterLoadData; this stub fires nothing after
            // setting the record.
            model.setData(args.getDataEntity() != null ? args.getDataEntity()
                    : BusinessDataServiceHelper.loadSingle(pk, getFormId()));
        } else {
            // The platform first fires createNewData, where a plug-in may supply the new record;
            // this stub always builds the record itself and fires only afterCreateNewData.
            model.createNew();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    protected void bind() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        return Host.root();
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.page(pageId);
    }

    /** The control of that key, after the plug-ins' onGetControl; null when the page has none. */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        OnGetControlArgs args = new OnGetControlArgs(this, key, controls.get(key));
        fire(p -> p.onGetControl(args));
        return (T) args.getControl();
    }

    /** Adds controls built at run time (and those inside them) to the page; their own state comes along. */
    @Override
    public void createControlIndex(List<Control> items) {
        for (Control control : items) {
            Map<String, Object> own = control.getState();
            state(control.getKey()).putAll(own);
            controls.put(control.getKey(), register(control, control.getKey()));
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            // Visibility and enabling are only recorded in the state map that print shows, while
            // the platform sends them to the client.
            state(key).put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            state(key).put("enabled", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            state(key).put("enabled[" + rowIndex + "]", enable);
        }
    }

    /** Binds the page again: beforeBindData, afterBindData. */
    @Override
    public void updateView() {
        bind();
    }

    /** The shown values are always the model's, so redrawing one control changes nothing. */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        ((Map<String, Object>) state(key).computeIfAbsent("metadata", k -> new LinkedHashMap<String, Object>())).putAll(metadata);
    }

    /** A child page's changes are shown at once, so there is nothing to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showTipNotification(String message) {
        // Notifications and messages go to Host.print here instead of to the client as in the
        // platform.
        Host.print("TIP: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.print("ERROR: " + message);
    }

    @Override
    public void showMessage(String message) {
        Host.print("MESSAGE: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Host.confirm(this, message, options, listener.getCallBackId());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Host.open(parameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Host.print("RETURN " + pageId + " -> " + parent.pageId + ": " + Values.format(data));
    }

    @Override
    public void close() {
        Host.close(this);
    }

    /** Hands a closed child's data to the plug-in that the callback names. */
    public void callBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        fire(p -> {
            if (p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(event);
            }
        });
    }

    /** beforeDoOperation, the operation (save and refresh do their work), afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        // Only save and refresh do work; any other key just fires the two events. Save stores the
        // record without the validation and operation plug-ins that the platform's save operation
        // runs.
        if ("save".equals(operateKey) && model != null) {
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
            Host.print("SAVED " + getFormId() + " " + model.getDataEntity().getPkValue());
        } else if ("refresh".equals(operateKey)) {
            refresh();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** A stored bill loads again; every page binds again. */
    protected void refresh() {
        Object pk = model == null ? null : model.getDataEntity().getPkValue();
        if ("bill".equals(form.getString("kind")) && pk != null && !Long.valueOf(0L).equals(pk)) {
            loadOrCreate(pk);
        }
        bind();
    }

    /** Opens a field's lookup: its BeforeF7Select listeners add filters, the lookup lists what passes. */
    public void lookup(String field, int rowIndex) {
        Control control = getControl(field);
        if (!(control instanceof BasedataEdit)) {
            throw new IllegalArgumentException(field + " has no lookup");
        }
        model.chooseRow(field, rowIndex);
        IDataEntityProperty prop = model.getProperty(field);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, prop);
        for (BeforeF7SelectListener listener : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        String entity = prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId()
                : prop instanceof ItemClassProp ? model.holder(field, rowIndex).getString(((ItemClassProp) prop).getTypePropName())
                : ((BasedataProp) prop).getBaseEntityId();
        Host.openLookup(entity, event.getCustomQFilters(), this,
            ids -> Host.userSet(this, field, prop instanceof MulBasedataProp ? ids : ids.get(0), rowIndex));
    }

    /** Prints the page: fields, entries with their rows, control states and page cache. */
    public void print() {
        Host.print("PAGE " + pageId + " " + getFormId() + (parent == null ? "" : " parent=" + parent.pageId));
        if (model != null) {
            printRow("FIELD ", "", model.getDataEntity(), true);
        }
        states.forEach((key, state) -> {
            if (!state.isEmpty()) {
                Host.print("CONTROL " + key + " " + Values.format(state));
            }
        });
        cache.forEach((key, value) -> Host.print("CACHE " + key + " = " + value));
    }

    /** The values of a record or row (no empty ones, no row numbers), one line each for the header, one line per row otherwise. */
    private void printRow(String prefix, String indent, DynamicObject row, boolean header) {
        StringBuilder line = new StringBuilder();
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object value = p instanceof BasedataProp ? row.get(p.getName()) : p.getValueFast(row);
            if (p instanceof EntryProp) {
                entries.add((EntryProp) p);
            } else if (value == null || "".equals(value) || p.getName().equals("seq") || p.getName().equals("id") && Long.valueOf(0L).equals(value)
                    || value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty()) {
                continue;
            } else if (header) {
                Host.print(prefix + p.getName() + " = " + Values.format(value));
            } else {
                line.append(' ').append(p.getName()).append('=').append(Values.format(value));
            }
        }
        if (!header) {
            Host.print(indent + prefix + line);
        }
        for (EntryProp entry : entries) {
            DynamicObjectCollection rows = row.getDynamicObjectCollection(entry.getName());
            Host.print(indent + "ENTRY " + entry.getName() + " rows=" + rows.size()
                    + (header ? " current=" + model.getEntryCurrentRowIndex(entry.getName()) : ""));
            for (int i = 0; i < rows.size(); i++) {
                printRow("[" + i + "]", indent + "  ", rows.get(i), false);
            }
        }
    }
}
