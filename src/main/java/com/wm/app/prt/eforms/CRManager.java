package com.wm.app.prt.eforms;

import com.sag.eform.repo.IContentRepository;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTEFormInputDef;
import com.wm.data.IData;

import java.util.List;

/**
 * A configured connection to a content repository, kept in ListenerManager's index under its
 * friendly name. The connection is opened on first use and opened again once it is lost.
 */
public abstract class CRManager {

    protected final String friendlyName;
    protected final String host;
    protected final String port;
    protected final String login;
    protected final String password;

    protected CRManager(String friendlyName, String host, String port, String login, String password) {
        this.friendlyName = friendlyName;
        this.host = host;
        this.port = port;
        this.login = login;
        this.password = password;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * The live connection; throws when the repository cannot be reached or refuses the login.
     */
    public abstract IContentRepository getRepo() throws Exception;

    /** Rows describing this repository, for the repository lists. */
    public abstract List<IData> toIData();

    /** Starts serving an e-form input of an enabled model. */
    abstract void addModel(ModelIdentifier mid, PRTEFormInputDef input, String listenerName) throws Exception;

    /** Stops serving the e-form inputs of the model. */
    abstract void removeModel(ModelIdentifier mid) throws Exception;

    /** True while at least one enabled model uses this repository. */
    abstract boolean hasModels();

    /** Drops the connection and sets up again what the enabled models need. */
    abstract void restart() throws Exception;

    /** Stops whatever runs for this repository. */
    abstract void shutdown();

    /** Whether the connection is there and live; never throws. */
    protected static boolean isLive(IContentRepository repo) {
        try {
            return repo != null && repo.isLive();
        } catch (Exception e) {
            return false;
        }
    }
}
