/* Stand-in for the host platform: the open pages of the session. */
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page of that page id, or null. */
    public IFormView getView(String pageId) {
        return Host.page(pageId);
    }
}
