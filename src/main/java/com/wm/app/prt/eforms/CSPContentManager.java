package com.wm.app.prt.eforms;

import com.sag.eform.repo.EContentRepository;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTEFormInputDef;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connection to a content services repository (a ".CSP" configuration). Its listeners call
 * wm.econtent.econtent:publishCSPEFormDoc, or publishCSPSignalAndDoc for a model that starts on a
 * signal; an enabled model binds a listener to the document type that the notifications are
 * published as. The dashboard reads it as a repository manager like a form repository's.
 */
public class CSPContentManager extends EFormCRManager {

    private static final String DOC_TYPE_KEY = "spec_Doc Type Names";

    private String isName;
    private EContentRepository repo;
    /** docType -> models receiving it; element 0 is the one a notification is published for */
    private final Map<String, List<ModelIdentifier>> cspDocs = new ConcurrentHashMap<String, List<ModelIdentifier>>();
    /** listener name -> input bound to it */
    private final Map<String, PRTEFormInputDef> bindings = new ConcurrentHashMap<String, PRTEFormInputDef>();

    public CSPContentManager(String friendlyName, String host, String port, String login, String password) {
        super(friendlyName, host, port, login, password, null, null, null, null);
    }

    public synchronized EContentRepository getRepo() throws Exception {
        if (!isLive(repo)) {
            repo = new EContentRepository(host, port, login, password);
        }
        return repo;
    }

    /** True while the repository is reachable. */
    public synchronized boolean isAlive() {
        return isLive(repo);
    }

    /** The name of this server as the repository knows it. */
    public void setISName(String isName) {
        this.isName = isName;
    }

    /**
     * What the listener ("listener" or "csp;listener") is bound to: [0] the document type, null
     * when unbound. Null for an unknown listener or an unreachable repository.
     */
    public String[] getContentInfo(String listenerName) {
        if (listenerName != null && listenerName.indexOf(';') >= 0) {
            listenerName = listenerName.substring(listenerName.indexOf(';') + 1);
        }
        try {
            IData listener = getRepo().getListener(listenerName);
            if (listener == null) {
                return null;
            }
            IDataCursor c = listener.getCursor();
            String docType = IDataUtil.getString(c, DOC_TYPE_KEY);
            c.destroy();
            return new String[]{docType};
        } catch (Exception e) {
            return null;
        }
    }

    /** Document type -> models that receive it (List of ModelIdentifier). */
    public Map getCSPDocs() {
        return cspDocs;
    }

    public IData toBTIData() {
        return IDataFactory.create(new Object[][]{
                {"friendlyName", friendlyName}, {"host", host}, {"port", port}, {"login", login}, {"isName", isName}});
    }

    public List<IData> toIData() {
        List<IData> rows = new ArrayList<IData>();
        rows.add(IDataFactory.create(new Object[][]{
                {"friendlyName", friendlyName}, {"type", "csp"}, {"host", host}, {"port", port}, {"login", login},
                {"docTypes", cspDocs.keySet().toArray(new String[0])}, {"status", Boolean.valueOf(isLive(repo))}}));
        return rows;
    }

    synchronized void addModel(ModelIdentifier mid, PRTEFormInputDef input, String listenerName) throws Exception {
        List<ModelIdentifier> models = cspDocs.get(input.docType);
        if (models == null) {
            models = new CopyOnWriteArrayList<ModelIdentifier>();
            cspDocs.put(input.docType, models);
        }
        if (!models.contains(mid)) {
            models.add(mid);
        }
        getModelIndex().put(mid, input);
        if (listenerName != null) {
            bindings.put(listenerName, input);
            bind(listenerName, input, "Yes");
        }
    }

    synchronized void removeModel(ModelIdentifier mid) throws Exception {
        getModelIndex().remove(mid);
        Iterator<Map.Entry<String, List<ModelIdentifier>>> iter = cspDocs.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, List<ModelIdentifier>> entry = iter.next();
            entry.getValue().remove(mid);
            if (entry.getValue().isEmpty()) {
                iter.remove();
                ListenerManager.getCSPDocMap().remove(entry.getKey());
                Iterator<Map.Entry<String, PRTEFormInputDef>> b = bindings.entrySet().iterator();
                while (b.hasNext()) {
                    Map.Entry<String, PRTEFormInputDef> binding = b.next();
                    if (binding.getValue().docType.equals(entry.getKey())) {
                        b.remove();
                        bind(binding.getKey(), null, "No");
                    }
                }
            }
        }
    }

    boolean hasModels() {
        return !cspDocs.isEmpty();
    }

    synchronized void restart() throws Exception {
        repo = null;
        getRepo();
        for (Map.Entry<String, PRTEFormInputDef> binding : bindings.entrySet()) {
            bind(binding.getKey(), binding.getValue(), "Yes");
        }
    }

    synchronized void shutdown() {
        if (repo != null) {
            repo.close();
            repo = null;
        }
    }

    /**
     * Records the document type of the input (none without one) on the listener, and the service
     * that takes its notifications, and switches it on or off.
     */
    private void bind(String listenerName, PRTEFormInputDef input, String enable) throws Exception {
        EContentRepository r = getRepo();
        IData listener = r.getListener(listenerName);
        if (listener == null) {
            throw new IllegalArgumentException("Listener " + listenerName + " does not exist on " + friendlyName);
        }
        IDataCursor c = listener.getCursor();
        IDataUtil.put(c, DOC_TYPE_KEY, input == null ? null : input.docType);
        if (input != null) {
            IDataUtil.put(c, "serviceName", new String[]{input.isSignal ? "publishCSPSignalAndDoc" : "publishCSPEFormDoc"});
        }
        IDataUtil.put(c, "enable", new String[]{enable});
        c.destroy();
        r.storeListener(listener);
    }
}
