/* Stand-in for the host platform: the host shell, a console that plays the user in front of the pages. */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Reads one command a line (the file named, else standard input) and prints what the user sees.
 * Each command is echoed as "> command"; a failure prints "EXCEPTION: ..." and the next command runs.
 */
public final class HostShell {

    private HostShell() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
                execute(line);
            }
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            execute(line);
        }
    }

    /** For tests: empties the store, pages, caches and sent messages (no user), runs the lines, returns all printed text. */
    public static String run(String script) {
        StringBuilder out = new StringBuilder();
        Store.reset();
        Host.reset();
        AppCache.reset();
        CacheFactory.reset();
        MessageCenterServiceHelper.getSentMessages().clear();
        RequestContext.get().setCurrUserId(0L);
        Host.setSink(line -> out.append(line).append('\n'));
        try {
            for (String line : script.split("\\R")) {
                execute(line);
            }
        } finally {
            Host.setSink(System.out::println);
        }
        return out.toString();
    }

    private static void execute(String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        Host.print("> " + line);
        try {
            command(line);
        } catch (Throwable t) {
            Host.print("EXCEPTION: " + describe(t));
        }
    }

    /** The first cause, and where project code threw it. */
    private static String describe(Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String text = cause.getClass().getSimpleName() + ": " + cause.getMessage();
        for (StackTraceElement frame : cause.getStackTrace()) {
            if (frame.getClassName().startsWith("kd.fi.")) {
                return text + " at " + frame;
            }
        }
        return text;
    }

    private static void command(String line) {
        String[] head = line.split("\\s+", 2);
        String rest = head.length > 1 ? head[1].trim() : "";
        if (head[0].equals("sql")) {
            sql(rest);
            return;
        }
        List<String> t = tokens(rest);
        switch (head[0]) {
            case "user":
                RequestContext.get().setCurrUserId((Long) Values.parse(t.get(0)));
                break;
            case "open":
            case "child":
                Map<String, Object> args = new LinkedHashMap<>();
                for (String pair : t.subList(1, t.size())) {
                    int eq = pair.indexOf('=');
                    args.put(pair.substring(0, eq), Values.parse(pair.substring(eq + 1)));
                }
                boolean top = head[0].equals("open");
                Host.openForm(t.get(0), args, top ? Host.root() : Host.current(), top);
                break;
            case "page":
                Host.setCurrent(t.get(0));
                break;
            case "set":
                Host.userSet(Host.current(), t.get(0), Values.parse(t.get(1)), row(t, 2));
                break;
            case "postback":
                postback(t.get(0), Values.parse(t.get(1)), row(t, 2));
                break;
            case "addrow":
                ((FormModel) Host.current().getModel()).addRows(t.get(0), t.size() > 1 ? Integer.parseInt(t.get(1)) : 1);
                break;
            case "select":
                ((EntryGrid) control(t.get(0))).setSelectRows(rows(t.get(0), t.get(1)));
                break;
            case "rowclick":
                EntryGrid grid = control(t.get(0));
                int[] clickedRows = rows(t.get(0), t.get(1));
                grid.setSelectRows(clickedRows);
                RowClickEvent rowClick = new RowClickEvent(grid);
                for (RowClickEventListener listener : new ArrayList<>(grid.getRowClickListeners())) {
                    listener.entryRowClick(rowClick);
                }
                break;
            case "click":
                Control clicked = control(t.get(0));
                for (ClickListener listener : new ArrayList<>(clicked.getClickListeners())) {
                    listener.click(new EventObject(clicked));
                }
                break;
            case "node":
                TreeView tree = control(t.get(0));
                tree.getState().put("focus", t.get(1));
                for (TreeNodeClickListener listener : new ArrayList<>(tree.getTreeNodeClickListeners())) {
                    listener.treeNodeClick(new TreeNodeEvent(tree, t.get(1)));
                }
                break;
            case "item":
                itemClick(control(t.get(0)), t.get(1));
                break;
            case "op":
                Host.current().invokeOperation(t.get(0));
                break;
            case "answer":
                Host.answer(t.get(0));
                break;
            case "f7":
                FormView view = Host.current();
                if (view instanceof ListView) {
                    ((ListView) view).lookupFilter(t.get(0));
                } else {
                    view.lookup(t.get(0), row(t, 1));
                }
                break;
            case "filter":
                list().setFilterValues(t.get(0), Values.parseList(t.size() > 1 ? t.get(1) : "none"));
                break;
            case "pick":
                list().pick(Values.parseList(t.get(0)));
                break;
            case "hyperlink":
                hyperlink(t.get(0), t.get(1), rows(t.get(0), t.get(2))[0]);
                break;
            case "close":
                Host.current().close();
                break;
            case "print":
                Host.current().print();
                break;
            case "list":
                list().printList();
                break;
            case "messages":
                for (MessageInfo message : MessageCenterServiceHelper.getSentMessages()) {
                    Host.print("MSG " + message);
                }
                MessageCenterServiceHelper.getSentMessages().clear();
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + head[0]);
        }
    }

    /** Words; a "quoted text" (also in name="quoted text") stays one word with its quotes. */
    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (Character.isWhitespace(c) && !quoted) {
                if (word.length() > 0) {
                    tokens.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            tokens.add(word.toString());
        }
        return tokens;
    }

    private static int row(List<String> t, int index) {
        return t.size() > index ? Integer.parseInt(t.get(index)) : -1;
    }

    /** Rows of an entry of the current page, "none" for no row; only existing rows. */
    private static int[] rows(String entry, String text) {
        if (text.equals("none")) {
            return new int[0];
        }
        String[] parts = text.split(",");
        int[] rows = new int[parts.length];
        int count = Host.current().getModel().getEntryRowCount(entry);
        for (int i = 0; i < parts.length; i++) {
            rows[i] = Integer.parseInt(parts[i].trim());
            if (rows[i] < 0 || rows[i] >= count) {
                throw new IllegalArgumentException("No row " + rows[i] + " in " + entry);
            }
        }
        return rows;
    }

    private static <T extends Control> T control(String key) {
        T control = Host.current().getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("No control " + key + " on " + Host.current().getFormId());
        }
        return control;
    }

    private static ListView list() {
        if (!(Host.current() instanceof ListView)) {
            throw new IllegalStateException(Host.current().getPageId() + " is not a list");
        }
        return (ListView) Host.current();
    }

    private static void postback(String field, Object value, int rowIndex) {
        FormView view = Host.current();
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(view, field, value, rowIndex);
        view.fire(p -> p.beforeFieldPostBack(event));
        if (!event.isCancel()) {
            Host.userSet(view, field, value, rowIndex);
        }
    }

    private static void itemClick(Toolbar toolbar, String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        List<ItemClickListener> listeners = new ArrayList<>(toolbar.getItemClickListeners());
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
        }
        if (!before.isCancel()) {
            for (ItemClickListener listener : listeners) {
                listener.itemClick(new ItemClickEvent(toolbar, itemKey));
            }
            // An item bound to one of the form's operations runs it, as its button does.
            FormView view = Host.current();
            if (view.strings("operations").contains(itemKey)) {
                view.invokeOperation(itemKey);
            }
        }
    }

    private static void hyperlink(String entry, String field, int rowIndex) {
        EntryGrid grid = control(entry);
        Host.current().getModel().setEntryCurrentRowIndex(entry, rowIndex);
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, field);
        for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperClickListeners())) {
            listener.hyperLinkClick(event);
        }
    }

    /** A query prints its rows; any other statement runs quietly. */
    private static void sql(String statement) {
        if (!statement.trim().toLowerCase().matches("(select|with)\\b[\\s\\S]*")) {
            Store.update(statement);
            return;
        }
        try (DataSet rows = Store.query(statement)) {
            String[] names = rows.getColumnNames();
            for (Row row : rows) {
                StringJoiner line = new StringJoiner(" ", "ROW ", "");
                for (int i = 0; i < names.length; i++) {
                    line.add(names[i].toLowerCase() + "=" + Values.format(row.get(i)));
                }
                Host.print(line.toString());
            }
        }
    }
}
