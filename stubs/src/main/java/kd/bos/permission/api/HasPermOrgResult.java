/* Stand-in for the host platform: the orgs a user holds a permission on. */
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgPerm;

    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    /** True when the user may use every org. */
    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** The orgs the user was given one by one. */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
