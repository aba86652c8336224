/* Stand-in for the host platform: the separators of org long numbers and full names. */
package kd.bos.org.model;

public class OrgSeparation {

    private final String fullNameSep;

    public OrgSeparation(String fullNameSep) {
        this.fullNameSep = fullNameSep;
    }

    /** Separator of full names such as "Root_Group_Leaf". */
    public String getFullNameSep() {
        return fullNameSep;
    }
}
