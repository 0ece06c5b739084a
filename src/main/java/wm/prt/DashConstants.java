/*
 * Fixed string keys for a dashboard settings tree: one top-level root, the generic Setting, Name
 * and Value entries, and groups of keys for home audit settings, JDBC connections, process
 * settings, triggers, services and JMS triggers. Each group has its own root name, and the second
 * key in most groups names the repeated per-item element under that root. The class holds only
 * these constants and cannot be instantiated.
 */
package wm.prt;

public final class DashConstants {
    /**
     * The private constructor blocks instances, so the constants are only reached statically.
     */
    private DashConstants() {
    }

    /**
     * Top-level name that the group roots below sit under.
     */
    public static final String DASH_ROOT = "dashBoard";

    /**
     * Generic setting entry, paired with NAME and VALUE below, for settings that have no dedicated
     * key.
     */
    public static final String SETTING = "Setting";

    public static final String NAME = "Name";

    public static final String VALUE = "Value";

    // prtHome constants
    public static final String PRT_HOME_ROOT = "prtHome";

    /**
     * Sub-root for the process audit keys that follow: logger name, mode, guaranteed flag and
     * destination.
     */
    public static final String PROCESS_AUDIT_ROOT = "processAuditSettings";

    public static final String LOGGER_NAME = "LoggerName";

    public static final String MODE = "Mode";

    public static final String GUARANTEED = "Guaranteed";

    public static final String DESTINATION = "Destination";

    //jdbc Poling constants
    public static final String JDBC_ROOT = "jdbcConnections";

    /**
     * Per-connection element under JDBC_ROOT; the alias, minimum, maximum and idle timeout keys
     * that follow describe one connection.
     */
    public static final String JDBC_CONNECTION = "jdbcConnection";

    public static final String FUNCTION_NAME = "FunctionName";

    public static final String ALIAS_NAME = "AliasName";

    public static final String MIN_CONNECTION = "MinimumConnections";

    public static final String MAX_CONNECTION = "MaximumConnections";

    public static final String IDLE_TIMEOUT = "IdleTimeout";

    // processSetting root

    public static final String PROCESS_ROOT = "processSettings";

    /**
     * Per-model element under PROCESS_ROOT; the model ID, version, logging and volatility flags
     * and step IDs that follow describe one model.
     */
    public static final String PROCESS_SETTING = "processSetting";

    public static final String MODELID = "ModelID";

    public static final String ENABLED = "Enabled";

    public static final String MODEL_VERSION = "ModelVersion";

    public static final String LOGGING_LEVEL = "LoggingLevel";

    public static final String LOG_TRANSITIONS = "LogTransitions";

    public static final String VOLATILE_TRACKING = "VolatileTracking";

    public static final String VOLATILE_TRANSITIONS = "VolatileTransitions";

    public static final String OPTIMIZE_LOCALLY = "OptimizeLocally";

    public static final String USES_JMS = "UsesJMS";

    public static final String SINGLE_SERVER = "SingleServer";

    public static final String EXPRESS_PIPELINE = "ExpressPipeline";

    public static final String STEPIDS = "StepIDs";

    // triggers root

    public static final String TRIGGER_ROOT = "triggers";

    /**
     * Per-trigger element under TRIGGER_ROOT.
     */
    public static final String TRIGGER_SETTING = "triggerSetting";

    /**
     * The current and maximum retrieval and execution thread counts start in lower case, unlike
     * the per-trigger keys from RET_STATUS on.
     */
    public static final String CUR_RET_THREADS = "currentRetThreads";

    public static final String CUR_EXEC_THREADS = "currentExecThreads";

    public static final String MAX_RET_THREADS = "maxRetThreads";

    public static final String MAX_EXEC_THREADS = "maxExecThreads";

    /**
     * Throttle values for queue capacity and execution threads, kept next to the thread counts
     * above.
     */
    public static final String QUEUE_THROTTLE = "queueCapacityThrottle";

    public static final String EXEC_THROTTLE = "execThreadsThrottle";

    public static final String TRIGGER_NAME = "triggerName";

    public static final String RET_STATUS = "RetrievalStatus";

    public static final String QUEUE_CAPCITY = "QueueCapacity";

    public static final String QUEUE_REFILL = "QueueRefillLevel";

    public static final String PROC_STATUS = "ProcessingStatus";

    public static final String PROC_MODE = "ProcessingMode";

    public static final String MAX_THREADS = "MaximumThreads";

    /**
     * The value is "triggerCurrentThreads", not "CurrentThreads", so look it up by this constant
     * rather than by its name.
     */
    public static final String CUR_THREADS = "triggerCurrentThreads";

    public static final String VOLATILE_QUEUE = "VolatileQueue";

    public static final String PERSISTED_QUEUE = "PersistedQueue";

    // services  root
    public static final String SERVICE_ROOT = "services";

    /**
     * The service name, access counts, caching flags and serviceSetting element describe one
     * service under SERVICE_ROOT.
     */
    public static final String SERVICE_NAME = "serviceName";

    public static final String SERVICE_ACCESS_TOTAL = "serviceAccessTotal";

    public static final String SERVICE_ACCESS_LAST = "serviceAccessLast";

    public static final String SERVICE_CACHED = "serviceCached";

    public static final String SERVICE_PREFETCHED = "servicePrefetched";

    public static final String SERVICE_SETTING = "serviceSetting";

    //jmsTriggers root
    public static final String JMS_TRIGGER_ROOT = "jmsTriggers";

    /**
     * The thread pool and processing thread keys sit beside the per-trigger jmsTriggerSetting
     * entries.
     */
    public static final String JMS_POOL = "jmsThreadPool";

    public static final String JMS_PROC = "jmsProcessingThread";

    /**
     * Per-JMS-trigger element; every key from here down carries the jms prefix.
     */
    public static final String JMS_TRIGGER_SETTING = "jmsTriggerSetting";

    public static final String JMS_TRIGGER_NAME = "jmsTriggerName";

    public static final String JMS_ALIAS = "jmsAlias";

    public static final String JMS_DEST = "jmsDestination";

    public static final String JMS_PROC_MODE = "jmsProcMode";

    public static final String JMS_MAX_THREADS = "jmsMaxThreads";

    public static final String JMS_CUR_THREADS = "jmsCurThreads";

    public static final String JMS_ENABLED = "jmsEnabled";

    public static final String JMS_ERROR = "jmsError";
}
