package kd.bos.context;

/** Stand-in of the host platform's request context: the current user, from the system property kd.user.id. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("kd.user.id", 0L);
    }
}
