/* Stand-in for the host platform: the key of an app's parameters (app id and org). */
package kd.bos.entity.param;

public class AppParam {

    private final String appId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
