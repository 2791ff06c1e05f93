package sand.actionhandler.system;

/**
 * Handles one request on its thread; a handler becomes its thread's current one when it is
 * created, and the thread also holds the JDO bound to that request.
 */
public class ActionHandler {
    public static boolean limit_access = false;
    public static boolean con_log = false;

    /**
     * Holds a value per thread; DBPoolTest reads the request's JDO back from it.
     */
    private static ThreadLocal connectionSession = new ThreadLocal();
    private static ThreadLocal<ActionHandler> current = new ThreadLocal<ActionHandler>();

    public ActionHandler() {
        // Each new handler replaces the thread's current one, so the most recently built handler
        // on a thread wins.
        current.set(this);
    }

    public static ThreadLocal getConnectionSession() {
        return connectionSession;
    }

    public static ActionHandler currentActionHandler() {
        return current.get();
    }
}
