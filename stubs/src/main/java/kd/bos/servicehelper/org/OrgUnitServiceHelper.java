/*
 * Stand-in for the host platform: org unit services over the org structure rows (bos_org_structure:
 * org, view, parent, longnumber, isleaf). A view type ("10" accounting, "01" administrative) means
 * the default view (bos_org_viewschema.isdefault) of that tree type.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgSeparation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    private static final OrgSeparation SEPARATION = new OrgSeparation("_");

    /** The top org (no parent) of the default administrative view; 0 when there is none. */
    public static long getRootOrgId() {
        for (DynamicObject row : structureRows("01")) {
            if (row.getLong("parent") == 0L) {
                return row.getLong("org");
            }
        }
        return 0L;
    }

    /** The orgs under the given ones in the default view of the type (1 = "01"), at every depth. */
    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        return subOrgs(String.format("%02d", viewType), orgIds, includeSelf);
    }

    public static OrgSeparation getOrgSeparation() {
        return SEPARATION;
    }

    /** Walks the parent links of the default view of the tree type down from the given orgs. */
    static List<Long> subOrgs(String treeType, Collection<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject row : structureRows(treeType)) {
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Deque<Long> todo = new ArrayDeque<>(orgIds);
        while (!todo.isEmpty()) {
            for (Long child : children.getOrDefault(todo.poll(), Collections.emptyList())) {
                if (result.add(child)) {
                    todo.add(child);
                }
            }
        }
        return new ArrayList<>(result);
    }

    private static DynamicObjectCollection structureRows(String treeType) {
        return QueryServiceHelper.query("bos_org_structure", "org,parent", new QFilter[]{
            new QFilter("view.treetype", "=", treeType), new QFilter("view.isdefault", "=", Boolean.TRUE)});
    }
}
