/* Stand-in for the host platform: app metadata. An app's id is its number (e.g. "fcc"). */
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
