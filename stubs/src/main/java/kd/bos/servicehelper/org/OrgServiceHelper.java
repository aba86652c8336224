/* Stand-in for the host platform: org services. */
package kd.bos.servicehelper.org;

import java.util.Collections;
import java.util.List;

public class OrgServiceHelper {

    /** The orgs under the org in the default view of the tree type, at every depth. */
    public static List<Long> getOrgAllSubIds(long orgId, String viewType, boolean includeSelf) {
        return OrgUnitServiceHelper.subOrgs(viewType, Collections.singletonList(orgId), includeSelf);
    }
}
