/*
 * Holds one form repository connection, reopened on demand, plus the enabled models that use it
 * and at most one EFormListener thread serving them all. addModel and removeModel keep that thread
 * in step with the model index: the first model starts it, and the last one leaving stops it.
 * restart and shutdown tear the thread and connection down. The listener thread reads the index
 * and calls getRepo while administrative calls change them, so the mutable fields are changed only
 * inside synchronized methods. CSPContentManager reuses the index through getModelIndex.
 */
package com.wm.app.prt.eforms;

import com.sag.eform.repo.FormRepository;
import com.sag.eform.repo.IContentRepository;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTEFormInputDef;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connection to a form repository (a ".JCR" configuration). Forms arriving in its listening path
 * are published for the enabled models that receive them; one listener, for one document type,
 * serves all of them.
 */
public class EFormCRManager extends CRManager {

    private final String path;
    private final String listeningPath;
    private final String templatePath;
    private final String ccsID;
    /**
     * Concurrent because the listener thread iterates it while publishing, without this object's
     * lock, and ListenerManager.handOver copies its keys.
     */
    private final Map<ModelIdentifier, PRTEFormInputDef> modelIndex = new ConcurrentHashMap<ModelIdentifier, PRTEFormInputDef>();
    private FormRepository repo;
    private EFormListener listener;

    public EFormCRManager(String friendlyName, String host, String port, String login, String password, String path,
                          String listeningPath, String templatePath, String ccsID) {
        super(friendlyName, host, port, login, password);
        this.path = path;
        this.listeningPath = listeningPath;
        this.templatePath = templatePath;
        this.ccsID = ccsID;
    }

    /**
     * A null connection, or one whose liveness check is false or throws, is replaced by a new
     * FormRepository. Synchronized so concurrent callers do not open two connections.
     */
    public synchronized IContentRepository getRepo() throws Exception {
        if (!isLive(repo)) {
            repo = new FormRepository(host, port, login, password, path);
        }
        return repo;
    }

    String getListeningPath() {
        return listeningPath;
    }

    /** The listener of the repository, or null while no enabled model uses it. */
    public synchronized EFormListener getListener() {
        return listener;
    }

    /** The enabled models whose e-form inputs listen on this repository. */
    public Map<ModelIdentifier, PRTEFormInputDef> getModelIndex() {
        return modelIndex;
    }

    /** True while the listener runs and the repository is reachable. */
    public synchronized boolean isAlive() {
        // False whenever no model is enabled, since the listener is then null.
        return listener != null && listener.isRunning() && isLive(repo);
    }

    public IData toDashboardIData() {
        return IDataFactory.create(new Object[][]{
                {"friendlyName", friendlyName}, {"host", host}, {"port", port}, {"path", path},
                {"login", login}, {"listeningPath", listeningPath}, {"templatePath", templatePath},
                {"docType", listener == null ? null : listener.getDocType()}});
    }

    public List<IData> toIData() {
        List<IData> rows = new ArrayList<IData>();
        rows.add(IDataFactory.create(new Object[][]{
                {"friendlyName", friendlyName}, {"type", "jcr"}, {"host", host}, {"port", port},
                {"path", path}, {"login", login}, {"listeningPath", listeningPath},
                {"templatePath", templatePath}, {"ccsID", ccsID}, {"status", Boolean.valueOf(isAlive())}}));
        return rows;
    }

    synchronized void addModel(ModelIdentifier mid, PRTEFormInputDef input, String listenerName) throws Exception {
        // Example: the listener publishes type A for model M1. If M2 asks for type B, the index
        // has one entry that is not M2, so the request is refused and M2 is not added. If M1
        // itself asks for B, the old listener is stopped and a new one is started for B.
        if (listener != null && !listener.getDocType().equals(input.docType)) {
            // The one listener publishes one document type. It can switch only when the model
            // asking is the only one using it.
            if (modelIndex.size() > 1 || (modelIndex.size() == 1 && !modelIndex.containsKey(mid))) {
                JL.logGeneral(2, PRTMessageConstants.EF_LISTENER_CHANGE_NOTALLOWED, mid.getModelId(), friendlyName);
                HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, PRTMessageConstants.EF_LISTENER_CHANGE_NOTALLOWED, new Object[]{mid.getModelId(), friendlyName});
                return;
            }
            listener.stop();
            listener = null;
        }
        // Put before the listener starts, so its first poll already finds this model.
        modelIndex.put(mid, input);
        if (listener == null) {
            // Opening the connection here makes an unreachable repository throw to the caller,
            // which ListenerManager logs.
            getRepo();
            listener = new EFormListener(this, input.docType);
            listener.start();
        } else {
            JL.logGeneral(5, PRTMessageConstants.EF_LISTENER_ALREADY_EXISTS, mid.getModelId(), listeningPath, friendlyName);
        }
    }

    synchronized void removeModel(ModelIdentifier mid) throws Exception {
        // The connection stays open after the last model leaves; only the listener stops.
        modelIndex.remove(mid);
        if (modelIndex.isEmpty() && listener != null) {
            listener.stop();
            listener = null;
        }
    }

    boolean hasModels() {
        return !modelIndex.isEmpty();
    }

    synchronized void restart() throws Exception {
        // ListenerManager.restartListeners checks hasModels first, so when there is no listener
        // the index still has an entry to take the type from.
        String docType = listener != null ? listener.getDocType() : modelIndex.values().iterator().next().docType;
        // Closing the connection here forces getRepo to open a fresh one on the next line.
        shutdown();
        getRepo();
        listener = new EFormListener(this, docType);
        listener.start();
    }

    /**
     * The listener is stopped before the connection closes. Nulling repo lets the next getRepo
     * reconnect.
     */
    synchronized void shutdown() {
        if (listener != null) {
            listener.stop();
            listener = null;
        }
        if (repo != null) {
            repo.close();
            repo = null;
        }
    }
}
