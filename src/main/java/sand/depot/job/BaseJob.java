package sand.depot.job;

/**
 * A background job; session holds the JDO bound to the job's thread.
 */
public class BaseJob {
    /**
     * Per-thread value; one left set stays with a pooled thread for any later work it runs.
     */
    public static ThreadLocal session = new ThreadLocal();
}
