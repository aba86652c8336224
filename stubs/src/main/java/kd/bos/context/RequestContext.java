/* Stand-in for the host platform: the context of the running request (its current user). */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Stand-in setter: the shell's `user ID` command. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
