/*
 * Keeps the problems that subsystems report at startup, grouped by source number, and turns them
 * and live probes into traffic-light statuses for the dashboard checks. addStartupMessage appends
 * to a shared map while holding the map's lock, and getStartupMessages copies the map under the
 * same lock; the business-calendar check reads that copy. The database checks first probe whether
 * the database can be reached, then compare its schema version with a minimum. While no version
 * has been set through the setters, the stored value stays -1 and the version is read from storage
 * on every check. The JMS and control-trigger checks read the messaging state from JMSUtils.
 */
package com.wm.app.prt;

import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.JMSUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The health of the engine's environment as shown by the dashboard: checks of the subsystems it
 * depends on, and the problems met at startup, by source (general message numbers).
 */
public class HealthCheck {

    public static final int MESSAGE_SOURCE_BUSINESS_CALENDARS = PRTMessageConstants.DASHBOARD_HEALTH_BUSINESS_CALENDARS;
    public static final int MESSAGE_SOURCE_JMS = PRTMessageConstants.DASHBOARD_HEALTH_JMS_MSG;
    public static final int MESSAGE_SOURCE_RESTART_TIMERS = PRTMessageConstants.DASHBOARD_HEALTH_RESTART_TIMERS;
    public static final int MESSAGE_SOURCE_MESSAGING_PUSH = PRTMessageConstants.DASHBOARD_HEALTH_MESSAGING_PUSH;
    public static final int MESSAGE_SOURCE_EFORM_LISTENER = PRTMessageConstants.DASHBOARD_HEALTH_EFORM_LISTENER;

    /** Lowest schema versions of the engine and audit databases the engine works with. */
    static final int MIN_PROCESS_ENGINE_DB_VERSION = 1;
    static final int MIN_PROCESS_AUDIT_DB_VERSION = 1;

    public static final String GREEN = "green", YELLOW = "yellow", RED = "red";

    /**
     * A LinkedHashMap keeps sources in the order they first reported. Every read and write
     * synchronizes on the map itself, so additions and snapshots never interleave.
     */
    private static final Map<Integer, List<HealthCheckMessages>> startupMessages = new LinkedHashMap<Integer, List<HealthCheckMessages>>();
    /**
     * -1 means no version has been set yet; the database checks then ask StorageJDBC for the
     * version each time instead of using this field.
     */
    private static volatile int processEngineDBVersion = -1;
    private static volatile int processAuditDBVersion = -1;

    public static void setProcessEngineDBVersion(int version) {
        processEngineDBVersion = version;
    }

    public static void setProcessAuditDBVersion(int version) {
        processAuditDBVersion = version;
    }

    /** Records general message msgNum with args as a startup problem of source. */
    public static void addStartupMessage(int source, int msgNum, Object[] args) {
        synchronized (startupMessages) {
            List<HealthCheckMessages> list = startupMessages.get(Integer.valueOf(source));
            if (list == null) {
                list = new ArrayList<HealthCheckMessages>();
                startupMessages.put(Integer.valueOf(source), list);
            }
            list.add(new HealthCheckMessages(msgNum, args));
        }
    }

    /** A snapshot, in the order the sources first reported: source number to its messages. */
    public static Map getStartupMessages() {
        synchronized (startupMessages) {
            // Each list is copied as well as the map. A snapshot that has already been returned
            // therefore does not show messages added later, and callers can iterate it without
            // holding the lock.
            Map<Integer, List<HealthCheckMessages>> copy = new LinkedHashMap<Integer, List<HealthCheckMessages>>();
            for (Map.Entry<Integer, List<HealthCheckMessages>> e : startupMessages.entrySet()) {
                copy.put(e.getKey(), Collections.unmodifiableList(new ArrayList<HealthCheckMessages>(e.getValue())));
            }
            return Collections.unmodifiableMap(copy);
        }
    }

    /** The checks, in display order. */
    public enum HealthCheckEnum {
        /**
         * position is the display slot, numbered 0 to 4 in declaration order.
         */
        BUSINESS_CALENDARS(0, PRTMessageConstants.DASHBOARD_HEALTH_BUSINESS_CALENDAR),
        JMS(1, PRTMessageConstants.DASHBOARD_HEALTH_JMS),
        CONTROL_TRIGGERS(2, PRTMessageConstants.DASHBOARD_HEALTH_CONTROL),
        PROCESS_ENGINE_DB(3, PRTMessageConstants.DASHBOARD_HEALTH_PE_DB),
        PROCESS_AUDIT_DB(4, PRTMessageConstants.DASHBOARD_HEALTH_PA_DB);

        private final int position;
        private final int prtMessage;

        HealthCheckEnum(int position, int prtMessage) {
            this.position = position;
            this.prtMessage = prtMessage;
        }

        public int getPosition() {
            return position;
        }

        /** The general message naming the check. */
        public int getPRTMessage() {
            return prtMessage;
        }

        public HealthCheckStatus getStatus(Locale locale) {
            switch (this) {
                case BUSINESS_CALENDARS: {
                    List calendars = (List) getStartupMessages().get(Integer.valueOf(MESSAGE_SOURCE_BUSINESS_CALENDARS));
                    // No recorded message for the business-calendar source means startup reported
                    // no problem there, so the check is green.
                    if (calendars == null) {
                        return new HealthCheckStatus(GREEN, null);
                    }
                    // Only the first recorded message decides the colour. A pool-initialization
                    // error means calendars are not configured, which gives yellow; any other
                    // first message gives red.
                    boolean notConfigured = ((HealthCheckMessages) calendars.get(0)).getPRTMessage() == PRTMessageConstants.ADM_MWS_INIT_ERROR_GET_POOL;
                    return notConfigured ? new HealthCheckStatus(YELLOW, MessageUtil.getGeneralMsg(locale, PRTMessageConstants.HEALTHCHECK_BC_YELLOW))
                                         : new HealthCheckStatus(RED, MessageUtil.getGeneralMsg(locale, PRTMessageConstants.HEALTHCHECK_BC_RED));
                }
                case JMS:
                    return JMSUtils.isMessagingEnabled ? new HealthCheckStatus(GREEN, null)
                                                       : new HealthCheckStatus(YELLOW, MessageUtil.getGeneralMsg(locale, PRTMessageConstants.HEALTHCHECK_MESSAGING_YELLOW));
                case CONTROL_TRIGGERS: {
                    // Without messaging, control events are published natively rather than through
                    // JMS topics, so the JMS triggers do not matter and the check is green.
                    if (!JMSUtils.isMessagingEnabled) {
                        return new HealthCheckStatus(GREEN, null);
                    }
                    // The broadcast trigger is checked before the restart trigger. The red message
                    // names only the first disabled trigger found.
                    for (String trigger : new String[] { PRTConstants.KEY_BROADCAST_TRIGGER, PRTConstants.KEY_RESTART_TRIGGER }) {
                        if (!JMSUtils.isTriggerEnabled(trigger)) {
                            return new HealthCheckStatus(RED, MessageUtil.getGeneralMsg(locale, PRTMessageConstants.HEALTHCHECK_TRIGGER_RED, new Object[] { trigger }));
                        }
                    }
                    return new HealthCheckStatus(GREEN, null);
                }
                case PROCESS_ENGINE_DB:
                    if (!reachable(true)) {
                        return new HealthCheckStatus(RED, MessageUtil.getGeneralMsg(locale, PRTMessageConstants.HEALTHCHECK_PEDB_RED));
                    }
                    // If the setter was never called, the field is still -1 and StorageJDBC is
                    // asked for the version. The version is compared only once the database has
                    // proven reachable.
                    return versionStatus(locale, PRTMessageConstants.HEALTHCHECK_PEDB_VERSION_RED, MIN_PROCESS_ENGINE_DB_VERSION,
                                         processEngineDBVersion < 0 ? StorageJDBC.getProcessEngineDBVersion() : processEngineDBVersion);
                // PROCESS_AUDIT_DB is the only constant left, so the default branch handles the
                // audit database.
                default:
                    if (!reachable(false)) {
                        return new HealthCheckStatus(RED, MessageUtil.getGeneralMsg(locale, PRTMessageConstants.HEALTHCHECK_PADB_RED));
                    }
                    return versionStatus(locale, PRTMessageConstants.HEALTHCHECK_PADB_VERSION_RED, MIN_PROCESS_AUDIT_DB_VERSION,
                                         processAuditDBVersion < 0 ? StorageJDBC.getProcessAuditDBVersion() : processAuditDBVersion);
            }
        }

        /** The probe of the engine or audit database; a pool that gives no connection fails it. */
        private static boolean reachable(boolean engine) {
            try {
                return engine ? StorageJDBC.checkProcessEngineDBStatus() : StorageJDBC.checkProcessAuditDBStatus();
            } catch (RuntimeException e) {
                return false;
            }
        }

        private static HealthCheckStatus versionStatus(Locale locale, int msgNum, int minimum, int actual) {
            // For example, with a minimum of 1 and an actual version of 0, the check is red and
            // the message receives the arguments "1" and "0". An actual version of 1 or higher
            // gives green.
            if (actual < minimum) {
                return new HealthCheckStatus(RED, MessageUtil.getGeneralMsg(locale, msgNum,
                                             new Object[] { String.valueOf(minimum), String.valueOf(actual) }));
            }
            return new HealthCheckStatus(GREEN, null);
        }
    }

    /** The result of a check: a traffic light value and, unless green, the localized reason. */
    public static class HealthCheckStatus {
        /**
         * value is one of GREEN, YELLOW or RED; every green status built in this class has a null
         * message.
         */
        public final String value;
        public final String message;

        public HealthCheckStatus(String value, String message) {
            this.value = value;
            this.message = message;
        }
    }

    /** A startup message: a general message number and its arguments. */
    public static class HealthCheckMessages {
        private final int prtMessage;
        /**
         * The argument array is stored as given, not copied. toString formats it into the message
         * text on each call.
         */
        private final Object[] array;

        public HealthCheckMessages(int prtMessage, Object[] array) {
            this.prtMessage = prtMessage;
            this.array = array;
        }

        public int getPRTMessage() {
            return prtMessage;
        }

        public Object[] getArray() {
            return array;
        }

        /** The message text in the default locale. */
        public String toString() {
            return MessageUtil.getGeneralMsg(null, prtMessage, array);
        }
    }
}
