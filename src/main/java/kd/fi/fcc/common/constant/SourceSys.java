/*
 * Source systems of the accounting org configuration. A local source system runs on this platform
 * itself, so its business applications are this platform's apps; any other system is reached
 * through an integration. Local systems are numbered LOCAL, LOCAL2 and so on.
 */
package kd.fi.fcc.common.constant;

/**
 * 来源系统
 */
public class SourceSys {

    /**
     * Number prefix of the local source systems.
     */
    private static final String LOCAL_PREFIX = "LOCAL";

    /**
     * Whether the source system with this number is local; a missing number is not.
     */
    public static boolean isLocalSYS(String number) {
        return number != null && number.toUpperCase().startsWith(LOCAL_PREFIX);
    }
}
