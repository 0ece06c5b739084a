package com.wm.app.prt.eforms;

import com.webmethods.sc.WmSecureString;
import com.wm.app.b2b.server.Server;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTEFormInputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Registry of the configured content repositories (by friendly name) and of the e-form inputs of
 * the enabled models that they serve.
 */
public final class ListenerManager {

    private static final String EFORM_HANDLE = "eFormHandle_";
    private static final String BT_HANDLE = "btHandle_";

    /**
     * Only what the index holds is served: a manager that leaves it stops, and one that takes the
     * place of another serves the models that the other served.
     */
    private static final ConcurrentMap<String, CRManager> repoIndex = new ConcurrentHashMap<String, CRManager>() {
        public CRManager put(String friendlyName, CRManager manager) {
            CRManager old = super.put(friendlyName, manager);
            if (old != null && old != manager) {
                handOver(old, manager);
            }
            return old;
        }

        public CRManager remove(Object friendlyName) {
            CRManager old = super.remove(friendlyName);
            if (old != null) {
                handOver(old, null);
            }
            return old;
        }
    };
    /** docType -> the content services repository whose notifications are published as it */
    private static final Map<String, CSPContentManager> cspDocMap = new ConcurrentHashMap<String, CSPContentManager>();

    private ListenerManager() {
    }

    /**
     * Loads the saved repository configurations ("name.JCR" and "name.CSP" in the package config
     * folder) into the index. Problems are logged and kept as startup messages.
     */
    public static void init() {
        File cfg = Server.getResources().getPackageConfigDir("WmPRT");
        File[] files = cfg == null ? null : cfg.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            boolean jcr = name.endsWith(".JCR");
            if (!file.isFile() || !(jcr || name.endsWith(".CSP"))) {
                continue;
            }
            String friendlyName = name.substring(0, name.length() - 4);
            IData config;
            try {
                config = new IDataXMLCoder().readFromFile(file);
            } catch (Exception e) {
                problem(PRTMessageConstants.EF_CFG_ERROR, e, friendlyName, name);
                continue;
            }
            IDataCursor c = config.getCursor();
            String password;
            try {
                password = retrievePassword((jcr ? EFORM_HANDLE : BT_HANDLE) + friendlyName, IDataUtil.get(c, "password"));
            } catch (Exception e) {
                c.destroy();
                problem(PRTMessageConstants.EF_PASS_ERROR, e, friendlyName, friendlyName);
                continue;
            }
            String host = IDataUtil.getString(c, "host");
            String port = IDataUtil.getString(c, "port");
            String login = IDataUtil.getString(c, "login");
            CRManager manager;
            if (jcr) {
                manager = new EFormCRManager(friendlyName, host, port, login, password, IDataUtil.getString(c, "path"),
                        IDataUtil.getString(c, "listeningPath"), IDataUtil.getString(c, "templatePath"), IDataUtil.getString(c, "ccsID"));
            } else {
                CSPContentManager csp = new CSPContentManager(friendlyName, host, port, login, password);
                csp.setISName(IDataUtil.getString(c, "isName"));
                manager = csp;
            }
            c.destroy();
            repoIndex.put(friendlyName, manager);
        }
    }

    /** The password kept for the handle; the configuration's own encoded copy is the fallback. */
    private static String retrievePassword(String handle, Object saved) throws Exception {
        WmSecureString secret = OutboundPasswordStore.getSCPasswordManager().retrievePassword(handle);
        if (secret == null && saved instanceof byte[]) {
            secret = new WmSecureString((byte[]) saved);
        }
        if (secret == null || secret.getChars() == null) {
            throw new IllegalStateException("No password stored under " + handle);
        }
        return new String(secret.getChars());
    }

    private static void problem(int msg, Exception e, String mid, String account) {
        JL.logGeneral(2, msg, e, mid, account);
        HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, msg, new Object[]{e.getMessage(), mid, account});
    }

    /** Stops what the manager serves; the successor, if any, serves its models instead. */
    private static void handOver(CRManager old, CRManager successor) {
        Set<ModelIdentifier> mids = new HashSet<ModelIdentifier>(((EFormCRManager) old).getModelIndex().keySet());
        for (ModelIdentifier mid : mids) {
            try {
                old.removeModel(mid);
            } catch (Exception e) {
                problem(PRTMessageConstants.EF_LISTENER_REMOVE_ERROR, e, mid.getModelId(), old.getFriendlyName());
            }
        }
        old.shutdown();
        for (ModelIdentifier mid : mids) {
            PRTFragmentDef frag = successor == null ? null : ModelIndexer.getFirstFragforMid(mid);
            if (frag != null) {
                addListeners(frag, successor);
            }
        }
    }

    /** Stops every listener and drops the connections. */
    public static void destroy() {
        for (CRManager manager : repoIndex.values()) {
            manager.shutdown();
        }
    }

    public static ConcurrentMap<String, CRManager> getRepoIndex() {
        return repoIndex;
    }

    /** docType -> CSPContentManager. */
    public static Map getCSPDocMap() {
        return cspDocMap;
    }

    /**
     * Sets the repository up again for the models that use it. False when it is unknown, has no
     * enabled model, or cannot be reached.
     */
    public static boolean restartListeners(String friendlyName) {
        CRManager manager = friendlyName == null ? null : repoIndex.get(friendlyName);
        if (manager == null) {
            return false;
        }
        if (!manager.hasModels()) {
            JL.logGeneral(5, PRTMessageConstants.EF_LISTENER_RESTART_MODEL_NOTENABLED, friendlyName);
            HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, PRTMessageConstants.EF_LISTENER_RESTART_MODEL_NOTENABLED, new Object[]{friendlyName});
            return false;
        }
        try {
            manager.restart();
            return true;
        } catch (Exception e) {
            problem(PRTMessageConstants.EF_LISTENER_RESTART_ERROR, e, friendlyName, friendlyName);
            return false;
        }
    }

    /**
     * Registers the e-form inputs of an enabled model with their repositories. A repository name
     * "csp;listener" names a content services repository and one of its listeners.
     */
    public static void addListeners(PRTFragmentDef frag) {
        addListeners(frag, null);
    }

    /** As addListeners, for the inputs of the given repository only (all without one). */
    private static void addListeners(PRTFragmentDef frag, CRManager only) {
        Map eFormIndex = frag.getEFormIndex();
        if (eFormIndex == null) {
            return;
        }
        ModelIdentifier mid = frag.getModelIdentifier();
        Iterator iter = eFormIndex.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String name = (String) entry.getKey();
            PRTEFormInputDef input = (PRTEFormInputDef) entry.getValue();
            String listenerName = null;
            CRManager manager = name == null ? null : repoIndex.get(name);
            if (manager == null && name != null && name.indexOf(';') > 0) {
                listenerName = name.substring(name.indexOf(';') + 1);
                manager = repoIndex.get(name.substring(0, name.indexOf(';')));
            }
            if (only != null && manager != only) {
                continue;
            }
            if (manager == null) {
                JL.logGeneral(2, PRTMessageConstants.EF_LISTENER_NOTCONFIGURED, mid.getModelId(), name);
                HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, PRTMessageConstants.EF_LISTENER_NOTCONFIGURED, new Object[]{mid.getModelId(), name});
                continue;
            }
            try {
                manager.addModel(mid, input, listenerName);
                if (manager instanceof CSPContentManager) {
                    cspDocMap.put(input.docType, (CSPContentManager) manager);
                }
            } catch (Exception e) {
                problem(PRTMessageConstants.EF_LISTENER_ADD_ERROR, e, mid.getModelId(), name);
            }
        }
    }

    /** Reverse of addListeners, for a model that is disabled or removed. */
    public static void removeListeners(ModelIdentifier mid, Map eFormIndex) {
        Iterator iter = eFormIndex.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            CRManager manager = name == null ? null : repoIndex.get(name);
            if (manager == null && name != null && name.indexOf(';') > 0) {
                manager = repoIndex.get(name.substring(0, name.indexOf(';')));
            }
            if (manager == null) {
                continue;
            }
            try {
                manager.removeModel(mid);
            } catch (Exception e) {
                problem(PRTMessageConstants.EF_LISTENER_REMOVE_ERROR, e, mid.getModelId(), name);
            }
        }
    }
}
