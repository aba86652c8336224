/* Stand-in for the host platform: context helpers of the finance base data. */
package kd.fi.bd.util;

import kd.bos.context.RequestContext;

public class ContextUtil {

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
