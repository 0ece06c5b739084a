package com.wm.app.prt;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.eforms.ListenerManager;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryEvent;
import com.wm.app.prt.model.BoundarySignalEvent;
import com.wm.app.prt.model.IMessageCatch;
import com.wm.app.prt.model.IntermediateCatchSignalEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocInputDef;
import com.wm.app.prt.model.StartSignalEvent;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSTrigger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Loads, deploys and undeploys the process model fragments of the host's packages and keeps
 * ModelIndexer and the process definition rows in step with them.
 * <p>
 * A fragment file is any file in the folder "fragments" of a package's config folder
 * (packages/&lt;package&gt;/config/fragments/&lt;file&gt;): IData XML written by IDataXMLCoder
 * holding the fragment under the key "fragment", either as a PRTFragmentDef or as its IData form.
 * The triggers the fragments name are declared in the package's triggers.cnf, which the host
 * reads when it loads the package (a trigger that addFragment declares is registered at once).
 */
public final class ModelManager {

    private static final String FRAGMENT_FOLDER = "fragments";
    private static final String KEY_FRAGMENT = "fragment";
    private static final String TRIGGERS_FILE = "triggers.cnf";
    /**
     * Comment line written just above each trigger entry this class adds to triggers.cnf. A later
     * deployment uses it to find and replace its own entry and to tell it from one the package
     * declares.
     */
    private static final String DEPLOYED_MARK = "# deployed trigger ";
    private static final String TRIGGER_SERVICE = "wm.prt.dispatch:handlePublishedInput";
    /**
     * Both parts are null. It fills the other side of an enable or disable pair when only one side
     * changes.
     */
    private static final ModelIdentifier NO_MODEL = new ModelIdentifier(null, null);

    private static final String MAX_DEPLOYMENT =
        "select max(DEPLOYMENTVERSION) from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ?";
    private static final String ADD_DEFINITION =
        "insert into WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, ENABLED, TRACKINGENABLED, "
        + "INSTANCELOGGING, TOOLVERSION, LOGTRANSITIONS, LOGGINGLEVEL, EVENTLOGGINGLEVEL, VOLATILETRACKING, "
        + "VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String ADD_STEP =
        "insert into WMSTEPDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, STEPID) values (?,?,?,?)";

    /** Where each deployed fragment was read from or written to. */
    private static final class Source {
        final String pkg;
        final File file;
        /**
         * SHA-256 of the file's bytes as 64 hex characters. rereadPackage compares it to spot a
         * changed file.
         */
        final String digest;

        Source(String pkg, File file, String digest) {
            this.pkg = pkg;
            this.file = file;
            this.digest = digest;
        }
    }

    /**
     * Guards sources and serializes file and index changes. ModelIndexer's lock is only ever taken
     * inside it.
     */
    private static final Object lock = new Object();
    private static final Map<FragmentIdentifier, Source> sources = new HashMap<FragmentIdentifier, Source>();

    private ModelManager() {
    }

    //
    // loading
    //

    /**
     * Reads the fragment files of every package at startup and indexes them. A model version
     * that has no definition rows yet is recorded as a new, enabled deployment.
     */
    public static void readAllPackages() throws Exception {
        // listFiles returns null when the packages folder cannot be listed.
        File[] packages = Server.getResources().getPackagesDir().listFiles(File::isDirectory);
        if (packages == null) {
            return;
        }
        // Sorted so loading is repeatable. When two files hold the same model version and fragment
        // id, the one read last (by package, then file name) stays indexed.
        Arrays.sort(packages);
        Set<ModelIdentifier> loaded = new LinkedHashSet<ModelIdentifier>();
        synchronized (lock) {
            for (File pkgDir : packages) {
                File[] files = fragmentFiles(pkgDir.getName());
                if (files.length == 0) {
                    continue;
                }
                JL.logGeneral(3, PRTMessageConstants.MM_READPKG, pkgDir.getName());
                for (File file : files) {
                    try {
                        PRTFragmentDef frag = readFragment(pkgDir.getName(), file);
                        deploy(pkgDir.getName(), file, digest(file), frag);
                        loaded.add(copy(frag.getModelIdentifier()));
                    } catch (Exception e) {
                        JL.logGeneral(2, PRTMessageConstants.MM_FILEERR, e.getLocalizedMessage(), file.getPath());
                    }
                }
            }
        }
        // Runs outside the lock, so database work does not hold up deployment. false records only
        // model versions that have no rows yet.
        recordDeployments(loaded, false);
    }

    /**
     * Rereads the fragment files of one package: new and modified files are (re)deployed as a new
     * deployment of their model version, fragments whose file is gone are undeployed. Returns the
     * file names under ExistingFragments, ModifiedFragments, MissingFragments and NewFragments.
     */
    public static Map rereadPackage(String pkg) throws Exception {
        List<String> existing = new ArrayList<String>();
        List<String> modified = new ArrayList<String>();
        List<String> missing = new ArrayList<String>();
        List<String> added = new ArrayList<String>();
        Set<ModelIdentifier> changed = new LinkedHashSet<ModelIdentifier>();
        Set<ModelIdentifier> removed = new LinkedHashSet<ModelIdentifier>();
        synchronized (lock) {
            JL.logGeneral(3, PRTMessageConstants.MM_READPKG, pkg);
            // Fragments this package had. Whatever is still here after the files are read has lost
            // its file; this includes a fragment whose file now fails to read.
            Set<FragmentIdentifier> before = new HashSet<FragmentIdentifier>();
            for (Map.Entry<FragmentIdentifier, Source> entry : sources.entrySet()) {
                if (entry.getValue().pkg.equals(pkg)) {
                    before.add(entry.getKey());
                }
            }
            for (File file : fragmentFiles(pkg)) {
                try {
                    PRTFragmentDef frag = readFragment(pkg, file);
                    FragmentIdentifier fid = new FragmentIdentifier(copy(frag.getModelIdentifier()), frag.fragmentId);
                    // Removed before the digest check, so an unchanged fragment is not undeployed.
                    before.remove(fid);
                    Source old = sources.get(fid);
                    String digest = digest(file);
                    // Unchanged means the same file with the same content. A fragment moved to
                    // another file, or taken over from another package, counts as modified.
                    if (old != null && old.file.equals(file) && old.digest.equals(digest)) {
                        existing.add(file.getName());
                        continue;
                    }
                    (old == null ? added : modified).add(file.getName());
                    deploy(pkg, file, digest, frag);
                    changed.add(fid.getModelIdentifier());
                } catch (Exception e) {
                    JL.logGeneral(2, PRTMessageConstants.MM_FILEERR, e.getLocalizedMessage(), file.getPath());
                }
            }
            if (!before.isEmpty()) {
                JL.logGeneral(3, PRTMessageConstants.MM_DELETING, Integer.valueOf(before.size()), pkg);
            }
            for (FragmentIdentifier fid : before) {
                // Never null, because before was filled from sources under the same lock.
                missing.add(sources.remove(fid).file.getName());
                JL.logGeneral(3, PRTMessageConstants.MM_DELFRAG, fid.toString());
                ModelIndexer.removeFragment(fid.getModelIdentifier(), fid.getFragmentId());
                removed.add(fid.getModelIdentifier());
            }
        }
        // true gives every changed version a new deployment, even when it already has rows.
        recordDeployments(changed, true);
        // Only versions with no fragment left on this server are marked as not existing.
        forgetRemovedModels(removed);
        Map result = new HashMap();
        result.put(PRTConstants.KEY_FRAG_OLD, existing.toArray(new String[0]));
        result.put(PRTConstants.KEY_FRAG_MOD, modified.toArray(new String[0]));
        result.put(PRTConstants.KEY_FRAG_MIA, missing.toArray(new String[0]));
        result.put(PRTConstants.KEY_FRAG_NEW, added.toArray(new String[0]));
        return result;
    }

    /**
     * Deploys a fragment: writes it to the package under the file name, indexes it (replacing the
     * fragment with the same model version and fragment id, whose other file is deleted),
     * declares its trigger in the package and records a new enabled deployment of the model.
     */
    public static void addFragment(String pkg, String fileName, PRTFragmentDef frag) throws Exception {
        // Checked before anything is written, since this pair is the index key.
        if (frag.getModelIdentifier() == null || frag.fragmentId == null) {
            throw new ProcessException(PRTExceptionConstants.EXC_FRAG_NOFRAG, fileName);
        }
        // Sets the package on the caller's object, so both the written file and the index carry
        // it.
        frag.packageName = pkg;
        File dir = new File(Server.getResources().getPackageConfigDir(pkg), FRAGMENT_FOLDER);
        // A failed mkdirs is only logged; the write below then fails and reports the error.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            JL.logGeneral(2, PRTMessageConstants.MM_CANTMAKEDIR, dir.getPath());
        }
        // Only the last name part of fileName is used, so "x/../f.xml" becomes "f.xml" and the
        // file stays in the fragments folder.
        File file = new File(dir, new File(fileName).getName());
        // An existing read-only file is refused before anything changes.
        if (file.exists() && !file.canWrite()) {
            throw new ProcessException(PRTExceptionConstants.EXC_FRAG_NOWRITE, file.getPath());
        }
        JL.logGeneral(3, PRTMessageConstants.MM_NEWFRAG, pkg, file.getName());
        synchronized (lock) {
            try {
                new IDataXMLCoder().writeToFile(file, IDataFactory.create(new Object[][] {{KEY_FRAGMENT, toIData(frag)}}));
            } catch (IOException e) {
                throw new ProcessException(e, PRTExceptionConstants.EXC_FRAG_WRITEERR, file.getPath());
            }
            Source old = sources.get(new FragmentIdentifier(copy(frag.getModelIdentifier()), frag.fragmentId));
            // The replaced fragment's old file is deleted only when it is another file. The same
            // file was just overwritten.
            if (old != null && !old.file.equals(file) && old.file.delete()) {
                JL.logGeneral(3, PRTMessageConstants.MM_DELFILE, old.file.getPath());
            }
            deploy(pkg, file, digest(file), frag);
            // Runs after the fragment is indexed. An IOException here propagates and skips
            // recordDeployments.
            declareTrigger(pkg, frag);
        }
        // Runs outside the lock, like the other database work.
        recordDeployments(Arrays.asList(copy(frag.getModelIdentifier())), true);
    }

    /** Undeploys the fragment and deletes its file. */
    public static void removeFragment(ModelIdentifier mid, String fragmentId) throws Exception {
        synchronized (lock) {
            // The file is deleted even if the fragment is no longer indexed. The index entry is
            // removed even if no file was recorded.
            Source source = sources.remove(new FragmentIdentifier(copy(mid), fragmentId));
            if (source != null && source.file.delete()) {
                JL.logGeneral(3, PRTMessageConstants.MM_DELFILE, source.file.getPath());
            }
            if (ModelIndexer.removeFragment(mid, fragmentId) != null) {
                JL.logGeneral(3, PRTMessageConstants.MM_DELFRAG, mid + "/" + fragmentId);
            }
        }
        // Marks the version gone only when no other fragment of it remains.
        forgetRemovedModels(Arrays.asList(copy(mid)));
    }

    private static File[] fragmentFiles(String pkg) {
        // Only plain files count and subfolders are skipped. A missing folder gives an empty
        // array.
        File[] files = new File(Server.getResources().getPackageConfigDir(pkg), FRAGMENT_FOLDER).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        // Sorted by path so files load in a fixed order.
        Arrays.sort(files);
        return files;
    }

    private static PRTFragmentDef readFragment(String pkg, File file) throws Exception {
        JL.logGeneral(5, PRTMessageConstants.MM_READMOD, file.getPath());
        // Checked first, so an unreadable file is reported with its own error.
        if (!file.canRead()) {
            throw new ProcessException(PRTExceptionConstants.EXC_FRAG_NOREAD, file.getPath());
        }
        IData data;
        try {
            data = new IDataXMLCoder().readFromFile(file);
        } catch (IOException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_FRAG_READERR, file.getPath());
        }
        IDataCursor cursor = data.getCursor();
        Object value = IDataUtil.get(cursor, KEY_FRAGMENT);
        cursor.destroy();
        PRTFragmentDef frag;
        // The file may hold the object itself or its IData form. Anything else, including a
        // missing "fragment" key, is refused.
        if (value instanceof PRTFragmentDef) {
            frag = (PRTFragmentDef) value;
        } else if (value instanceof IData) {
            frag = new PRTFragmentDef();
            frag.setIData((IData) value);
        } else {
            throw new ProcessException(PRTExceptionConstants.EXC_FRAG_NOFRAG, file.getPath());
        }
        // Both are needed as the index key, so a fragment without them is never indexed.
        if (frag.getModelIdentifier() == null || frag.fragmentId == null) {
            throw new ProcessException(PRTExceptionConstants.EXC_FRAG_NOFRAG, file.getPath());
        }
        // The package comes from where the file lies, not from the file's content.
        frag.packageName = pkg;
        return frag;
    }

    /**
     * The IData form of the fragment, with the settings PRTFragmentDef.getIData leaves out but
     * setIData reads, so that a written fragment reads back the same.
     */
    private static IData toIData(PRTFragmentDef frag) {
        IData data = frag.getIData();
        IDataCursor cursor = data.getCursor();
        IDataUtil.put(cursor, "logpipe", String.valueOf(frag.logpipe));
        IDataUtil.put(cursor, "nodb", String.valueOf(frag.volatileTracking));
        IDataUtil.put(cursor, "logLevel", String.valueOf(frag.logLevel));
        IDataUtil.put(cursor, "eventLoggingLevel", String.valueOf(frag.eventLoggingLevel));
        IDataUtil.put(cursor, "volPTE", String.valueOf(frag.volPTE));
        IDataUtil.put(cursor, "logTransitions", String.valueOf(frag.logTransitions));
        cursor.destroy();
        return data;
    }

    /** Indexes the fragment and remembers its file and the file's digest. Caller holds the lock. */
    private static void deploy(String pkg, File file, String digest, PRTFragmentDef frag) {
        ModelIndexer.addFragment(frag);
        sources.put(new FragmentIdentifier(copy(frag.getModelIdentifier()), frag.fragmentId),
                    new Source(pkg, file, digest));
    }

    private static String digest(File file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    private static ModelIdentifier copy(ModelIdentifier mid) {
        return new ModelIdentifier(mid.getModelId(), mid.getModelVersion());
    }

    /** Drops the cached state of model versions that have no fragment left here. */
    private static void forgetRemovedModels(Collection<ModelIdentifier> mids) {
        for (ModelIdentifier mid : mids) {
            // A version that still has a fragment here keeps its cached state.
            if (ModelIndexer.getFirstFragforMid(mid) == null) {
                try {
                    Storage.setModelExists(mid, false);
                } catch (Exception e) {
                    JL.logGeneral(2, PRTMessageConstants.MM_BADFRAGERR, e.getLocalizedMessage(), mid.toString());
                }
            }
        }
    }

    //
    // process definition rows
    //

    /**
     * Records a deployment of each model version (lowest version first, so the highest ends up
     * enabled): a WMPROCESSDEFINITION row with the next deployment version, enabled, with the
     * settings of the fragment, and a WMSTEPDEFINITION row per step. Without always, only model
     * versions that have no rows yet are recorded. The e-form inputs of the enabled models are
     * registered with their repositories. Failures are logged; the models stay loaded.
     */
    private static void recordDeployments(Collection<ModelIdentifier> mids, boolean always) {
        List<ModelIdentifier> sorted = new ArrayList<ModelIdentifier>(mids);
        // For example, "2" and "10" sort as 2 then 10, so version 10 is enabled last.
        sorted.sort((a, b) -> compareVersions(a.getModelVersion(), b.getModelVersion()));
        for (ModelIdentifier mid : sorted) {
            // A version with no fragment indexed any more is skipped.
            PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(mid);
            if (frag == null) {
                continue;
            }
            try {
                // max over no rows still returns one row holding NULL, which reads as 0 below.
                int deployment = maxDeployment(mid);
                if (deployment > 0 && !always) {
                    // already recorded (a restart): an enabled model listens for its forms again
                    if (Storage.isModelEnabled(mid)) {
                        ListenerManager.addListeners(frag);
                    }
                    continue;
                }
                // A first deployment is tracked. A later one keeps the version's current tracking
                // setting.
                boolean tracking = deployment == 0 || StorageJDBC.isModelTrackingEnabled(mid);
                // Next deployment version: no rows gives 1, and a highest of 3 gives 4.
                insertDeployment(mid, deployment + 1, tracking,
                                 StorageJDBC.isModelInstanceLoggingEnabled(mid.getModelId()), frag);
                StorageJDBC.enableProcessForExecution(mid);
                // NO_MODEL fills the disable side, so only this version is named.
                Storage.setModelEnabled(mid, NO_MODEL);
                // Turns tracking on or off for this version only.
                Storage.setModelTrackingEnabled(tracking ? mid : NO_MODEL, tracking ? NO_MODEL : mid);
                Storage.refreshQoSCache(mid);
                ListenerManager.addListeners(frag);
            } catch (Exception e) {
                JL.logGeneral(2, PRTMessageConstants.MM_BADFRAGERR, e.getLocalizedMessage(), mid.toString());
            }
        }
    }

    private static int compareVersions(String a, String b) {
        try {
            return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        } catch (NumberFormatException e) {
            // Used when either version is not an integer. Both then compare as text, with null as
            // "null".
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    private static int maxDeployment(ModelIdentifier mid) throws Exception {
        Connection conn = StorageJDBC.connectToProcessAudit();
        ResultSet set = null;
        try {
            PreparedStatement stmt = StorageJDBC.getStatementFromProcessAudit(conn, MAX_DEPLOYMENT, "MM_MAX_DEPLOYMENT");
            stmt.setString(1, mid.getModelId());
            stmt.setString(2, mid.getModelVersion());
            set = StorageJDBC.executeQuery(stmt, "WmProcessDefinition");
            return set.next() ? set.getInt(1) : 0;
        } finally {
            StorageJDBC.disposeProcessAuditConnection(conn, set);
        }
    }

    private static void insertDeployment(ModelIdentifier mid, int deployment, boolean tracking,
                                         boolean instanceLogging, PRTFragmentDef frag) throws Exception {
        QualityOfService qos = QualityOfService.getQoSFromFrag(frag);
        Connection conn = StorageJDBC.connectToProcessAudit();
        try {
            PreparedStatement stmt = StorageJDBC.getStatementFromProcessAudit(conn, ADD_DEFINITION, "MM_ADD_DEFINITION");
            stmt.setString(1, mid.getModelId());
            stmt.setString(2, mid.getModelVersion());
            stmt.setInt(3, deployment);
            // A new deployment is always written as enabled.
            stmt.setInt(4, 1);
            stmt.setInt(5, tracking ? 1 : 0);
            stmt.setInt(6, instanceLogging ? 1 : 0);
            stmt.setInt(7, PRTConstants.TOOL_VERSION_7);
            stmt.setInt(8, qos.getLogTransitions());
            stmt.setInt(9, qos.getLoggingLevel());
            stmt.setInt(10, qos.getEventLoggingLevel());
            stmt.setInt(11, frag.volatileTracking ? 1 : 0);
            stmt.setInt(12, qos.isVolatileTransitions() ? 1 : 0);
            stmt.setInt(13, qos.isOptimizeLocally() ? 1 : 0);
            stmt.setString(14, qos.getEnableResubmissionString());
            StorageJDBC.executeUpdate(conn, stmt, false, "WmProcessDefinition", 1);
            // One row per distinct log id after getLogSid, in sorted order.
            Set<String> stepIds = new TreeSet<String>();
            for (String sid : ModelIndexer.getStepIds(mid)) {
                stepIds.add(BaseStep.getLogSid(sid));
            }
            // One statement is reused for every step row, and all four parameters are set each
            // time.
            stmt = StorageJDBC.getStatementFromProcessAudit(conn, ADD_STEP, "MM_ADD_STEP");
            for (String sid : stepIds) {
                stmt.setString(1, mid.getModelId());
                stmt.setString(2, mid.getModelVersion());
                stmt.setInt(3, deployment);
                stmt.setString(4, sid);
                StorageJDBC.executeUpdate(conn, stmt, false, "WmStepDefinition", 1);
            }
        } finally {
            StorageJDBC.disposeProcessAuditConnection(conn, null);
        }
    }

    //
    // triggers
    //

    /**
     * Declares the native trigger of a fragment in the package's triggers.cnf: one condition
     * "Subscribed inputs" that hands the documents the fragment's steps listen for (signals as
     * wm.prt.dispatch:Signal) to wm.prt.dispatch:handlePublishedInput, with the filters the
     * fragment indexes them under. A trigger the package declares itself is left alone, and so
     * are JMS and EDA fragments. The host registers it at once, and reads it again when it loads
     * the package.
     */
    private static void declareTrigger(String pkg, PRTFragmentDef frag) throws IOException {
        String trigger = frag.triggerName;
        // No file change for a fragment without a trigger name, without steps, or one that uses
        // JMS or EDA.
        if (trigger == null || trigger.length() == 0 || frag.usesJMS || frag.usesEDA || frag.steps == null) {
            return;
        }
        Set<String> inputs = new LinkedHashSet<String>();
        for (Iterator iter = frag.steps.values().iterator(); iter.hasNext();) {
            BaseStep step = (BaseStep) iter.next();
            // Signal inputs are subscribed through the Signal document type, selected by DocType.
            boolean signal = step instanceof StartSignalEvent || step instanceof IntermediateCatchSignalEvent;
            for (Iterator inputIter = step.pubDocInputs.values().iterator(); inputIter.hasNext();) {
                PRTPublishedDocInputDef input = (PRTPublishedDocInputDef) inputIter.next();
                inputs.add(subscription(input.docType, input.filter, signal));
            }
            for (BoundaryEvent event : step.getBoundaryEvents()) {
                if (event instanceof IMessageCatch) {
                    IMessageCatch c = (IMessageCatch) event;
                    inputs.add(subscription(c.getDocType(), c.getFilter(), event instanceof BoundarySignalEvent));
                }
            }
        }
        // With nothing to subscribe, triggers.cnf is left untouched.
        if (inputs.isEmpty()) {
            return;
        }
        File file = new File(Server.getResources().getPackageDir(pkg), TRIGGERS_FILE);
        List<String> lines = new ArrayList<String>();
        if (file.isFile()) {
            List<String> old = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            for (int i = 0; i < old.size(); i++) {
                String line = old.get(i);
                // Removes this trigger's earlier entry, so redeploying leaves only one.
                if (line.trim().equals(DEPLOYED_MARK + trigger)) {
                    i++;    // drop the mark and the line it marks
                    continue;
                }
                // Fields are split at "|" together with its surrounding blanks, so "trigger | T |
                // ..." gives "T" as field 1.
                String[] fields = line.trim().split("\\s*\\|\\s*");
                // An uncommented line naming the trigger means the package declares it. The file
                // is then left as it was and nothing is registered.
                if (fields.length > 1 && !line.trim().startsWith("#") && fields[1].equals(trigger)) {
                    return;     // declared by the package
                }
                lines.add(line);
            }
        }
        // Example: "trigger | T | Subscribed inputs | wm.prt.dispatch:handlePublishedInput | a:Doc
        // | b:Doc f".
        String entry = "trigger | " + trigger + " | Subscribed inputs | " + TRIGGER_SERVICE + " | " + String.join(" | ", inputs);
        lines.add(DEPLOYED_MARK + trigger);
        lines.add(entry);
        // Rewrites the whole file in UTF-8, keeping the other lines in order.
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        PackageManager.registerTrigger(pkg, entry);
    }

    /** Document type and filter as PRTFragmentDef indexes a native (not JMS, not EDA) input. */
    private static String subscription(String docType, String filter, boolean signal) {
        boolean hasFilter = filter != null && filter.length() > 0;
        if (signal) {
            // For example, docType "a:Doc" with filter "f" gives wm.prt.dispatch:Signal %DocType%
            // L_EQUALS "a:Doc" && f.
            return "wm.prt.dispatch:Signal %DocType% L_EQUALS \"" + docType + "\"" + (hasFilter ? " && " + filter : "");
        }
        // For example "a:Doc f", or just "a:Doc" without a filter.
        return hasFilter ? docType + " " + filter : docType;
    }

    /**
     * Suspends or resumes (disables or enables) the triggers of the model's fragments, of every
     * model for the model id "All".
     */
    public static void suspendOrResumeInputTrigger(ModelIdentifier mid, boolean suspend) throws ProcessException {
        Set<String> names = new LinkedHashSet<String>();
        // Only the exact id "All" selects every model. The version of mid is never used, so every
        // indexed version of the model is affected.
        boolean all = "All".equals(mid.getModelId());
        Set frags = ModelIndexer.fragIdsForMid(mid.getModelId(), all);
        for (Iterator iter = frags.iterator(); iter.hasNext();) {
            for (Iterator fragIter = ((Map) iter.next()).values().iterator(); fragIter.hasNext();) {
                PRTFragmentDef frag = (PRTFragmentDef) fragIter.next();
                if (frag.inputTriggerName != null) {
                    names.add(frag.inputTriggerName);
                }
                if (frag.triggerName != null) {
                    names.add(frag.triggerName);
                }
            }
        }
        for (String name : names) {
            Object node = Namespace.current().getNode(name);
            // Names that are not a trigger in the namespace are skipped.
            if (node instanceof NSTrigger) {
                ((NSTrigger) node).setEnabled(!suspend);
            }
        }
    }

    /**
     * True when documents of the trigger are checked for duplicates and in-doubt delivery: the
     * triggers of the deployed models are (with wm.prt.duplicate:checkDuplicates resolving
     * in-doubt documents), the engine's own triggers are not.
     */
    public static boolean isInDoubtDetection(String triggerName, boolean jmsTrigger) {
        // False for a null trigger, or for one that delivers to no indexed fragment.
        return ModelIndexer.identifyTrigger(triggerName) != null;
    }

    //
    // model control
    //

    /**
     * Applies a model control message (wm.prt.model:EnableRequest) to this server's caches:
     * enabled version, tracking and instance logging. When the enabling server asks to update
     * running instances (EnableModelUpdateRunningInstances), it moves the running and suspended
     * instances of the other versions to the enabled one; the message it handles itself carries
     * no SERVERID yet.
     */
    public static void handleModelControl(IData data) throws ProcessException {
        IDataCursor cursor = data.getCursor();
        ModelIdentifier enable = model(cursor, PRTConstants.KEY_ENABLE_MID, PRTConstants.KEY_ENABLE_MODEL_VERSION);
        ModelIdentifier disable = model(cursor, PRTConstants.KEY_DISABLE_MID, PRTConstants.KEY_DISABLE_MODEL_VERSION);
        ModelIdentifier enableTracking = model(cursor, PRTConstants.KEY_ENABLE_TRACK_MID, PRTConstants.KEY_ENABLE_TRACK_MODEL_VERSION);
        ModelIdentifier disableTracking = model(cursor, PRTConstants.KEY_DISABLE_TRACK_MID, PRTConstants.KEY_DISABLE_TRACK_MODEL_VERSION);
        // Instance logging is set per model id, so these identifiers carry no version.
        ModelIdentifier enableLogging = model(cursor, PRTConstants.KEY_ENABLE_LOG_MID, null);
        ModelIdentifier disableLogging = model(cursor, PRTConstants.KEY_DISABLE_LOG_MID, null);
        Object update = IDataUtil.get(cursor, PRTConstants.KEY_ENABLE_MODEL_UPDATE_RUNNING_INSTANCES);
        boolean fromThisServer = IDataUtil.getString(cursor, "SERVERID") == null;
        cursor.destroy();

        // Each setting is passed on only when one of its two identifiers is not isNull.
        if (!enable.isNull() || !disable.isNull()) {
            Storage.setModelEnabled(enable, disable);
        }
        if (!enableTracking.isNull() || !disableTracking.isNull()) {
            Storage.setModelTrackingEnabled(enableTracking, disableTracking);
        }
        if (!enableLogging.isNull() || !disableLogging.isNull()) {
            Storage.setModelInstanceLoggingEnabled(enableLogging, disableLogging);
        }
        // The flag is read as text, so Boolean TRUE and "true" in any case both count. Messages
        // from other servers skip the update.
        if (!enable.isNull() && update != null && Boolean.parseBoolean(update.toString()) && fromThisServer) {
            updateRunningInstances(enable);
        }
    }

    private static ModelIdentifier model(IDataCursor cursor, String idKey, String versionKey) {
        return new ModelIdentifier(IDataUtil.getString(cursor, idKey),
                                   versionKey == null ? null : IDataUtil.getString(cursor, versionKey));
    }

    /** Marks the running (10) and suspended (11) instances of other versions for a version change. */
    private static void updateRunningInstances(ModelIdentifier enabled) throws ProcessException {
        Set pids = new LinkedHashSet();
        // Both the in-memory store and the database are asked, and the set drops pids found in
        // both.
        for (int act = 10; act <= 11; act++) {
            pids.addAll(StorageMemory.getPidsForMidByStat(enabled, act));
            pids.addAll(StorageJDBC.getPIDsByMidForStat(enabled.getModelId(), act));
        }
        for (Iterator iter = pids.iterator(); iter.hasNext();) {
            String pid = (String) iter.next();
            try {
                ModelIdentifier current = Storage.getModelId(pid);
                // Instances of an unknown model, or already on the enabled version, are left
                // alone.
                if (current == null || enabled.equals(current)) {
                    continue;
                }
                PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(current);
                // Falls back to the enabled version's fragment when the old version has none here.
                if (frag == null) {
                    frag = ModelIndexer.getFirstFragforMid(enabled);
                }
                if (frag != null) {
                    InstanceManager.markInstanceChangeVersion(pid, frag, Storage.getModelQoS(current), false);
                }
            } catch (ProcessException e) {
                JL.logGeneral(2, PRTMessageConstants.MM_BADFRAGERR, e.getLocalizedMessage(), pid);
            }
        }
    }
}
