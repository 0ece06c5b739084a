package com.wm.app.prt;

/**
 * The status of a process instance, as stored, with the lock held on it (if any). Codes: 0 unknown,
 * 1 running, 2 suspended, 3 failed (escalated), 4 cancelled, 5 completed, 6 running with a
 * pending version change, 7 cancelling, 8 failed (not escalated), 9 interrupted.
 */
public class ProcessStatus {

    /**
     * Indexed by status code, so the order must follow the codes listed above.
     */
    private static final String[] NAMES = { "UNKNOWN", "RUNNING", "SUSPENDED", "FAILED", "CANCELLED",
        "COMPLETED", "CHANGE_VERSION", "CANCELLING", "FAILED_NOT_ESCALATED", "INTERRUPTED" };

    private final String pid;
    private int status;
    private Object lock;

    public ProcessStatus(String pid, int status) {
        this.pid = pid;
        this.status = status;
    }

    public String getPid() {
        return pid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Object getLock() {
        return lock;
    }

    public void setLock(Object lock) {
        this.lock = lock;
    }

    /** Running or changing version; a failed, not escalated instance only when the flag says so. */
    public boolean isRunning(boolean failedNotEscalatedConsideredRunning) {
        // Codes 2 (suspended) and 7 (cancelling) are neither running nor completed. Code 8 can be
        // both when both flags are set.
        return status == 1 || status == 6 || (status == 8 && failedNotEscalatedConsideredRunning);
    }

    /** Failed, cancelled, completed or interrupted; a failed, not escalated one when the flag says so. */
    public boolean isCompleted(boolean failedNotEscalatedConsideredComplete) {
        return status == 3 || status == 4 || status == 5 || status == 9
            || (status == 8 && failedNotEscalatedConsideredComplete);
    }

    public boolean isUknown() {
        return status == 0;
    }

    public String toString() {
        // A code outside 0 to 9 prints as its number; for example, 12 gives "12".
        return (status >= 0 && status < NAMES.length) ? NAMES[status] : String.valueOf(status);
    }
}
