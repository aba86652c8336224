/* Stand-in for the host platform: the metadata files metadata/<id>.json on the classpath. */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Reads and caches the metadata files. A list form "<entity>_list" without its own file is the
 * entity file's "list" section, as a form of kind "list" of that entity.
 */
public final class Meta {

    private static final Map<String, JSONObject> CACHE = new HashMap<>();
    private static List<String> ids;

    private Meta() {
    }

    /** The parsed file of that id, or null when there is none. */
    public static synchronized JSONObject get(String id) {
        if (!CACHE.containsKey(id)) {
            JSONObject meta = read(id);
            if (meta == null && id.endsWith("_list")) {
                String entity = id.substring(0, id.length() - "_list".length());
                JSONObject base = get(entity);
                if (base != null && base.containsKey("list")) {
                    JSONObject form = new JSONObject(true);
                    form.putAll(base.getJSONObject("list"));
                    form.put("kind", "list");
                    form.put("entity", entity);
                    meta = new JSONObject();
                    meta.put("id", id);
                    meta.put("form", form);
                }
            }
            CACHE.put(id, meta);
        }
        return CACHE.get(id);
    }

    /** The ids of all metadata files, sorted. */
    public static synchronized List<String> ids() {
        if (ids == null) {
            TreeSet<String> found = new TreeSet<>();
            try {
                for (URL url : Collections.list(Meta.class.getClassLoader().getResources("metadata"))) {
                    if ("jar".equals(url.getProtocol())) {
                        for (JarEntry e : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                            add(found, e.getName().startsWith("metadata/") ? e.getName().substring(9) : "");
                        }
                    } else {
                        String[] names = new File(url.toURI()).list();
                        for (String name : names == null ? new String[0] : names) {
                            add(found, name);
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot list the metadata files", e);
            }
            ids = new ArrayList<>(found);
        }
        return ids;
    }

    private static void add(TreeSet<String> ids, String file) {
        if (file.endsWith(".json") && !file.contains("/")) {
            ids.add(file.substring(0, file.length() - 5));
        }
    }

    private static JSONObject read(String id) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
