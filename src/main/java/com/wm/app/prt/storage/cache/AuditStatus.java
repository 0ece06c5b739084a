package com.wm.app.prt.storage.cache;

/**
 * Audit status codes of a step or process, as recorded in the audit and sent in the subprocess
 * completion events. They are Integer objects because callers compare them with equals and use
 * toString and intValue.
 */
public final class AuditStatus {

    /**
     * Compare with equals, not ==: only small values such as 2 and 4 share cached Integer
     * instances.
     */
    public static final Integer ENDED_INT = 2;
    public static final Integer FAILED_INT = 4;
    public static final Integer UNSATISFIED_JOIN_INT = 768;
    public static final Integer CANCELLED_INT = 1024;

    private AuditStatus() {}
}
