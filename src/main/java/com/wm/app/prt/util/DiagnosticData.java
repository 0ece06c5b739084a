/*
 * Builds a diagnostic zip for one process instance on a caller-owned ZipOutputStream. Each save
 * method writes its entries through entry and returns null, or a message starting with its own
 * label when it fails. The caller can pass those messages to addErrors, which writes errors.txt.
 * entry opens, writes and closes one entry per call, so writes to one stream must come one after
 * another. Instance-based parts find the model through Storage.getModelId(pid).
 */
package com.wm.app.prt.util;

import com.wm.app.b2b.server.Server;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.InstanceLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects what is needed to diagnose a process instance into a zip: the stored instance state,
 * the model's fragments, the instance log, the model's package, the model's settings, the engine
 * versions and the database connections. Each part reports its own failure as text instead of
 * stopping the others.
 */
public final class DiagnosticData {

    private DiagnosticData() {
    }

    /** The name of the instance's model (its id when the model is not deployed here); null for an unknown instance. */
    public static String getProcessName(String pid) throws ProcessException {
        ModelIdentifier mid = Storage.getModelId(pid);
        if (mid == null) {
            return null;
        }
        PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(mid);
        if (frag != null && frag.getModelName() != null) {
            return frag.getModelName();
        }
        // Falls back to the part of the model id after its last '/', so "a/b/Order" gives "Order".
        // An id without a slash is returned whole, since lastIndexOf gives -1.
        return mid.getModelId().substring(mid.getModelId().lastIndexOf('/') + 1);
    }

    public static String saveInspectDBOutput(String pid, ZipOutputStream out) {
        try {
            // The audit record is located by the instance's audit process id and its iteration.
            IData db = InspectDB.inspectDB(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid).intValue());
            entry(out, "InspectDB.xml", IDataCodingUtil.getXmlCoder().encodeToBytes(db));
            return null;
        } catch (Exception e) {
            return "InspectDB: " + e;
        }
    }

    public static String saveProcessFile(String pid, ZipOutputStream out) {
        try {
            ModelIdentifier mid = Storage.getModelId(pid);
            for (String fid : ModelIndexer.fragIdsForModel(mid)) {
                IData frag = ModelIndexer.getFragment(mid, fid).getIData();
                // Characters other than letters, digits, dot, underscore and hyphen become
                // underscores, so fragment id "f/1 a" becomes entry "process/f_1_a.xml" and stays
                // one flat name.
                entry(out, "process/" + fid.replaceAll("[^A-Za-z0-9._-]", "_") + ".xml", IDataCodingUtil.getXmlCoder().encodeToBytes(frag));
            }
            return null;
        } catch (Exception e) {
            return "Process file: " + e;
        }
    }

    public static String saveInstanceLog(String pid, ZipOutputStream out) {
        try {
            File log = InstanceLogger.getLogFile(pid);
            // A missing log file is not a failure: nothing is written and null is returned.
            if (log.isFile()) {
                entry(out, "instance.log", Files.readAllBytes(log.toPath()));
            }
            return null;
        } catch (Exception e) {
            return "Instance log: " + e;
        }
    }

    public static String saveModelPackage(String pid, ZipOutputStream out) {
        try {
            PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(Storage.getModelId(pid));
            if (frag == null || frag.packageName == null) {
                return "Model package: the model is not deployed on this server";
            }
            // The package root is the parent of its config directory. The whole tree is copied
            // under "package/<name>/".
            File dir = Server.getResources().getPackageConfigDir(frag.packageName).getParentFile();
            addFiles(out, dir, "package/" + frag.packageName + "/");
            return null;
        } catch (Exception e) {
            return "Model package: " + e;
        }
    }

    public static String saveModelQoS(String pid, ZipOutputStream out) {
        try {
            QualityOfService qos = Storage.getModelQoS(Storage.getModelId(pid));
            // Written as key=value lines, one per setting.
            String text = "LoggingLevel=" + qos.getLoggingLevel() + "\nEventLoggingLevel=" + qos.getEventLoggingLevel()
                + "\nLogTransitions=" + qos.isLogTransitions() + "\nVolatileTracking=" + qos.isVolatileTracking()
                + "\nVolatileTransitions=" + qos.isVolatileTransitions() + "\nOptimizeLocally=" + qos.isOptimizeLocally()
                + "\nEnableResubmission=" + qos.getEnableResubmissionString() + "\n";
            entry(out, "qos.txt", text.getBytes(StandardCharsets.UTF_8));
            return null;
        } catch (Exception e) {
            return "Model QoS: " + e;
        }
    }

    public static String savePEVersion(ZipOutputStream out) {
        try {
            String text = "ProcessEngineDBVersion=" + StorageJDBC.getProcessEngineDBVersion()
                + "\nProcessAuditDBVersion=" + StorageJDBC.getProcessAuditDBVersion()
                + "\nServerId=" + StorageJDBC.getServerId()
                + "\nJava=" + System.getProperty("java.version") + "\nOS=" + System.getProperty("os.name") + "\n";
            entry(out, "version.txt", text.getBytes(StandardCharsets.UTF_8));
            return null;
        } catch (Exception e) {
            return "Engine version: " + e;
        }
    }

    /** The connections of the engine and audit pools (without passwords) and whether they answer. */
    public static String saveDBConfiguration(ZipOutputStream out) {
        try {
            StringBuilder text = new StringBuilder();
            // Both pools are listed. A missing pool config gives empty url and user values, and no
            // password is read.
            for (String alias : new String[] { StorageJDBC.PROCESS_ENGINE_POOL, StorageJDBC.PROCESS_AUDIT_POOL }) {
                IJDBCConnPoolConfig pool = StorageJDBC.getPoolConfig(alias);
                text.append(alias).append(".url=").append(pool == null ? "" : pool.getURL()).append('\n');
                text.append(alias).append(".user=").append(pool == null ? "" : pool.getUserid()).append('\n');
            }
            text.append("ProcessEngine.available=").append(StorageJDBC.checkProcessEngineDBStatus()).append('\n');
            text.append("ProcessAudit.available=").append(StorageJDBC.checkProcessAuditDBStatus()).append('\n');
            entry(out, "db.txt", text.toString().getBytes(StandardCharsets.UTF_8));
            return null;
        } catch (Exception e) {
            return "DB configuration: " + e;
        }
    }

    /** Writes the failures reported by the other parts (one per line) as errors.txt. */
    public static void addErrors(String[] errors, ZipOutputStream out) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String error : errors) {
            // Null and empty messages are skipped. errors.txt is still written when none remain.
            if (error != null && error.length() > 0) {
                text.append(error).append('\n');
            }
        }
        entry(out, "errors.txt", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void addFiles(ZipOutputStream out, File dir, String prefix) throws IOException {
        // listFiles returns null for a non-directory or on an I/O error. The loop condition then
        // adds nothing.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                addFiles(out, files[i], prefix + files[i].getName() + "/");
            } else {
                entry(out, prefix + files[i].getName(), Files.readAllBytes(files[i].toPath()));
            }
        }
    }

    private static void entry(ZipOutputStream out, String name, byte[] data) throws IOException {
        // An IOException here goes up to the calling save method, which turns it into its failure
        // message.
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }
}
