package com.wm.app.prt.log;

import com.wm.app.b2b.server.Server;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-instance log files for models with instance logging enabled. A file is opened on the
 * first message of an instance, appended to, and closed when the instance completes or is
 * cancelled. Files live in the logs/instances folder of the WmPRT package.
 */
public final class InstanceLogger {

    /**
     * One writer per process instance id. Entries stay here from the first write until
     * closeLogFile removes them.
     */
    private static final Map<String, PrintWriter> openLogs = new ConcurrentHashMap<String, PrintWriter>();

    private InstanceLogger() {
    }

    /** True when the model of mid has instance logging enabled; false when that cannot be read. */
    public static boolean isModelLogging(ModelIdentifier mid) {
        if (mid == null || mid.getModelId() == null) {
            return false;
        }
        try {
            return Storage.isModelInstanceLoggingEnabled(mid.getModelId());
        } catch (Exception e) {
            JL.logGeneral(2, PRTMessageConstants.IL_ERR_LOG_ENABLED, e);
            return false;
        }
    }

    /** Closes the log of pid; nothing happens when none is open. */
    public static void closeLogFile(ModelIdentifier mid, String pid) {
        // The writer is removed from the map before it is closed, so a later write for the same
        // pid opens the file again in append mode.
        PrintWriter writer = (pid == null) ? null : openLogs.remove(pid);
        if (writer != null) {
            // Locks on the same writer that write locks on, so closing never cuts into a line
            // being printed.
            synchronized (writer) {
                writer.close();
            }
        }
    }

    /** The log file of instance pid (which may not exist). */
    public static File getLogFile(String pid) {
        File packageDir = Server.getResources().getPackageConfigDir("WmPRT").getParentFile();
        // Colons in the pid become underscores in the file name, so "a:b" gives "a_b.log". A null
        // pid throws NullPointerException.
        return new File(new File(packageDir, "logs" + File.separator + "instances"), pid.replace(':', '_') + ".log");
    }

    static void write(ModelIdentifier mid, String pid, int level, String text) {
        PrintWriter writer = openLogs.get(pid);
        if (writer == null) {
            try {
                File file = getLogFile(pid);
                // The mkdirs result is not checked. If the folder cannot be made, the FileWriter
                // below throws IOException, which the catch handles.
                file.getParentFile().mkdirs();
                // Append mode keeps earlier entries when an instance's file is opened again.
                PrintWriter created = new PrintWriter(new FileWriter(file, true));
                // Two threads can race on an instance's first message. Only the one whose writer
                // is stored writes the header; the other closes its own writer and uses the stored
                // one.
                writer = openLogs.putIfAbsent(pid, created);
                if (writer == null) {
                    writer = created;
                    writer.println("Process instance " + pid + " of model " + mid.getModelId() + " version " + mid.getModelVersion());
                } else {
                    created.close();
                }
            } catch (IOException | RuntimeException e) {
                // When the file cannot be opened, the message is dropped and the caller goes on.
                JL.logExecution(2, PRTMessageConstants.IL_ERR_CREATE_LOGGER, e, pid);
                return;
            }
        }
        synchronized (writer) {
            // A new SimpleDateFormat on every call, because that class is not thread-safe. Each
            // line reads "yyyy-MM-dd HH:mm:ss.SSS [level] text".
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + text);
            // Flushed after every line so the file is current while the instance is still running.
            writer.flush();
        }
    }
}
