/* Stand-in for the host platform: the session, its open pages, the current page, confirmations and the printed output. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * The main page "root" (no fields) holds tab "tabap" with one item, itself, and tab "_submaintab_" with an
 * item per page opened at top level or in a new main tab. Cards, lookups and modal pages are
 * children of their opener only.
 */
public final class Host {

    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static Consumer<String> sink = System.out::println;
    private static FormView root;
    private static FormView current;
    private static int counter;
    private static FormView confirmView;
    private static String confirmId;

    private Host() {
    }

    /** Where printed lines go. */
    public static void setSink(Consumer<String> lines) {
        sink = lines;
    }

    /** Shows a line to the user. */
    public static void print(String line) {
        sink.accept(line);
    }

    /** Closes every page without events. */
    public static void reset() {
        PAGES.clear();
        counter = 0;
        current = null;
        confirmView = null;
        FormShowParameter main = new FormShowParameter();
        main.setFormId("main");
        JSONObject form = JSONObject.parseObject("{\"controls\": {\"tabap\": \"tab\", \"_submaintab_\": \"tab\"}}");
        root = new FormView("root", main, form, null);
        try {
            root.build();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        root.model = new FormModel(root, new MainEntityType("main"));
        root.model.createNew();
        Control app = new Control();
        app.setKey("root");
        ((Tab) root.getControl("tabap")).getItems().add(app);
    }

    public static FormView root() {
        if (root == null) {
            reset();
        }
        return root;
    }

    /** An open page by id ("root" is the main page), or null. */
    public static FormView page(String pageId) {
        return "root".equals(pageId) ? root() : PAGES.get(pageId);
    }

    public static FormView current() {
        if (current == null) {
            throw new IllegalStateException("No page is open");
        }
        return current;
    }

    /** Makes a page current: by page id, or the newest page of that form. */
    public static void setCurrent(String formOrPageId) {
        FormView found = PAGES.get(formOrPageId);
        if (found == null) {
            for (FormView view : PAGES.values()) {
                if (view.getFormId().equals(formOrPageId)) {
                    found = view;
                }
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("No open page " + formOrPageId);
        }
        current = found;
    }

    /** The shell's open and child: a bill takes pk and status, every other argument is a custom parameter. */
    public static FormView openForm(String formId, Map<String, Object> args, FormView parent, boolean listed) {
        JSONObject form = formOf(formId, null);
        String kind = form.getString("kind");
        FormShowParameter param;
        if ("bill".equals(kind)) {
            BillShowParameter bill = new BillShowParameter();
            Object pk = args.remove("pk");
            Object status = args.remove("status");
            bill.setPkId(pk);
            bill.setBillStatus(status != null ? BillOperationStatus.valueOf(status.toString())
                    : pk != null ? BillOperationStatus.EDIT : BillOperationStatus.ADDNEW);
            param = bill;
        } else if ("list".equals(kind)) {
            param = new ListShowParameter();
            ((ListShowParameter) param).setBillFormId(form.getString("entity"));
        } else {
            param = new FormShowParameter();
        }
        param.setFormId(formId);
        param.getCustomParams().putAll(args);
        if (!listed) {
            param.getOpenStyle().setShowType(ShowType.Modal);
        }
        return open(param, parent);
    }

    /** The form section of a form's metadata; a list parameter without metadata lists its entity. */
    private static JSONObject formOf(String formId, FormShowParameter param) {
        JSONObject meta = Meta.get(formId);
        JSONObject form = meta == null ? null : meta.getJSONObject("form");
        if (form == null && param instanceof ListShowParameter) {
            form = new JSONObject();
            form.put("kind", "list");
            form.put("entity", ((ListShowParameter) param).getBillFormId());
        }
        if (form == null) {
            throw new IllegalArgumentException("No form " + formId);
        }
        return form;
    }

    /** Opens a page as the opener's child (plug-ins' showForm); a new main tab also lists it in the main page. */
    public static FormView open(FormShowParameter param, FormView opener) {
        JSONObject form = formOf(param.getFormId(), param);
        String pageId = param.getPageId() != null ? param.getPageId() : "P" + (++counter);
        param.setPageId(pageId);
        FormView view = "list".equals(form.getString("kind")) ? new ListView(pageId, param, form, opener)
                : new FormView(pageId, param, form, opener);
        return register(view, param.getOpenStyle().getShowType() == ShowType.MainNewTabPage);
    }

    /** Opens a lookup listing an entity's records that pass the filters; picking calls back with the ids. */
    public static void openLookup(String entity, List<QFilter> filters, FormView opener, Consumer<List<Object>> onPick) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId(entity);
        param.setBillFormId(entity);
        param.setLookUp(true);
        param.setPageId("P" + (++counter));
        JSONObject form = new JSONObject();
        form.put("kind", "list");
        form.put("entity", entity);
        ListView view = new ListView(param.getPageId(), param, form, opener);
        view.setLookup(filters, onPick);
        register(view, false);
        view.printList();
    }

    private static FormView register(FormView view, boolean listed) {
        FormView parent = (FormView) view.getParentView();
        PAGES.put(view.getPageId(), view);
        parent.getChildren().add(view);
        if (listed) {
            Control item = new Control();
            item.setKey(view.getPageId());
            ((Tab) root().getControl("_submaintab_")).getItems().add(item);
        }
        print("OPEN " + view.getFormId() + " page=" + view.getPageId() + (parent == root ? "" : " parent=" + parent.getPageId())
                + " " + Values.format(view.getFormShowParameter().getCustomParams()));
        current = view;
        try {
            view.open();
            for (String card : view.strings("cards")) {
                FormShowParameter param = new FormShowParameter();
                param.setFormId(card);
                param.getOpenStyle().setShowType(ShowType.Modal);
                open(param, view);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        current = view;
        return view;
    }

    /** beforeClosed (may cancel), its children close (not those in main tabs), pageRelease, then the opener's close callback. */
    public static void close(FormView view) {
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        view.fire(p -> p.beforeClosed(before));
        if (before.isCancel() || view == root) {
            return;
        }
        Tab mainTab = root.getControl("_submaintab_");
        for (FormView child : new ArrayList<>(view.getChildren())) {
            if (mainTab.getItems().stream().noneMatch(item -> item.getKey().equals(child.getPageId()))) {
                close(child);
            }
        }
        view.fire(p -> p.pageRelease(new EventObject(view)));
        PAGES.remove(view.getPageId());
        FormView parent = (FormView) view.getParentView();
        parent.getChildren().remove(view);
        mainTab.getItems().removeIf(item -> item.getKey().equals(view.getPageId()));
        print("CLOSE " + view.getPageId());
        if (current == view) {
            current = parent != root ? parent : PAGES.values().stream().reduce((a, b) -> b).orElse(null);
        }
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (callBack != null) {
            parent.callBack(callBack, view.returnData);
        }
    }

    public static void confirm(FormView view, String message, MessageBoxOptions options, String callBackId) {
        confirmView = view;
        confirmId = callBackId;
        print("CONFIRM: " + message + " [" + options + "]");
    }

    /** Answers the open confirmation (OK answers Yes); the page's plug-ins hear it in confirmCallBack. */
    public static void answer(String answer) {
        if (confirmView == null) {
            throw new IllegalStateException("No confirmation is open");
        }
        FormView view = confirmView;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, confirmId,
                "OK".equals(answer) ? MessageBoxResult.Yes : MessageBoxResult.valueOf(answer));
        confirmView = null;
        view.fire(p -> p.confirmCallBack(event));
    }

    /** Sets a field as a user does: an entry row given becomes the entry's current row first. */
    public static void userSet(FormView view, String field, Object value, int rowIndex) {
        FormModel model = (FormModel) view.getModel();
        if (model == null) {
            throw new IllegalStateException(view.getPageId() + " has no fields");
        }
        model.chooseRow(field, rowIndex);
        model.setValue(field, value, rowIndex);
    }
}
