/*
 * Runs on its own daemon thread. Every five seconds it lists the listening path of its manager's
 * repository and reads each form, converting it with FormConverter against the fields of its
 * document type. It publishes the result once for the manager's enabled models, and also publishes
 * a signal when any of their inputs is a signal input. A form is deleted after it is published. A
 * form whose handling throws is remembered by name in this instance and skipped from then on.
 * start and stop switch a volatile flag and interrupt the thread; restart in the manager builds a
 * new instance, which starts with an empty failed set.
 */
package com.wm.app.prt.eforms;

import com.sag.eform.FormConverter;
import com.sag.eform.repo.FormRepository;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.StepDispatcherAgent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTEFormInputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches the listening path of a form repository. Every form that arrives there is turned into a
 * document of the listener's document type and published for the models that receive it; a form
 * that was published is removed from the path.
 */
public class EFormListener implements Runnable {

    /**
     * Sleep between the end of one poll and the start of the next.
     */
    private static final long POLL_INTERVAL_MS = 5000;

    private final EFormCRManager manager;
    private final String docType;
    /**
     * Only the listener thread touches this set, and it is never cleared, so a failed form is
     * retried only by a new listener.
     */
    private final Set<String> failed = new HashSet<String>();
    /**
     * Volatile so that stop, called from another thread, ends the loop and the current poll.
     */
    private volatile boolean running;
    private Thread thread;

    EFormListener(EFormCRManager manager, String docType) {
        this.manager = manager;
        this.docType = docType;
    }

    /** The document type the listener publishes. */
    public String getDocType() {
        return docType;
    }

    boolean isRunning() {
        // The flag alone can be true after the thread has died, for example if run threw out of
        // the loop.
        return running && thread != null && thread.isAlive();
    }

    synchronized void start() {
        if (isRunning()) {
            return;
        }
        running = true;
        thread = new Thread(this, "PRT e-form listener " + manager.getFriendlyName());
        // Daemon, so a running listener does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        JL.logGeneral(5, PRTMessageConstants.EF_LISTENER_ADDED, manager.getFriendlyName(), manager.getListeningPath(), manager.getFriendlyName());
    }

    synchronized void stop() {
        running = false;
        if (thread != null) {
            // Interrupting ends a sleep at once. A poll in progress stops at its next running
            // check, which skips the remaining forms.
            thread.interrupt();
            thread = null;
        }
        JL.logGeneral(5, PRTMessageConstants.EF_LISTENER_REMOVED, manager.getFriendlyName(), manager.getListeningPath(), manager.getFriendlyName());
    }

    public void run() {
        // the document types of the model packages are there once the server has loaded them
        Server.waitForStartup();
        while (running) {
            try {
                poll();
            } catch (Exception e) {
                // Connection failures land here, and the loop keeps going. getRepo reconnects on
                // the next poll.
                JL.logGeneral(2, PRTMessageConstants.EF_LISTENER_ERROR, e, manager.getFriendlyName(), manager.getFriendlyName());
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt is taken as the stop request and ends the thread.
                return;
            }
        }
    }

    /** Publishes every form waiting in the listening path. */
    void poll() throws Exception {
        FormRepository repo = (FormRepository) manager.getRepo();
        String path = manager.getListeningPath();
        List<String> names = repo.list(path == null ? "" : path);
        for (String name : names) {
            if (!running || failed.contains(name)) {
                continue;
            }
            // Example: path "in" and name "a.xdp" give "in/a.xdp"; a null or empty path gives
            // "a.xdp".
            String file = path == null || path.length() == 0 ? name : path + "/" + name;
            try {
                publishForm(name, repo.read(file));
                // Deleting only after publishing keeps unpublished forms in the path. If the
                // delete throws, the name is marked failed, so the form is not published again.
                repo.delete(file);
            } catch (Exception e) {
                // keep the form for inspection, but do not try it again and again
                failed.add(name);
                JL.logGeneral(2, PRTMessageConstants.EF_CFG_ERROR, e, manager.getFriendlyName(), file);
            }
        }
    }

    private void publishForm(String name, byte[] form) throws Exception {
        // Looked up on every form, so the current namespace definition of the type is used.
        NSRecord record = (NSRecord) Namespace.current().getNode(NSName.create(docType));
        if (record == null) {
            JL.logGeneral(2, PRTMessageConstants.EF_LISTENER_DOCNOTFOUND, manager.getFriendlyName(), docType, name);
            HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, PRTMessageConstants.EF_LISTENER_DOCNOTFOUND, new Object[]{manager.getFriendlyName(), docType, name});
            throw new IllegalStateException("Document type " + docType + " does not exist");
        }
        // Example: "Order.XDP" is its own template; "order.xml" uses "template.xsn".
        String templateName = name.toLowerCase().endsWith(".xdp") ? name : "template.xsn";
        NSField[] fields = record.getFields();
        IData document;
        // A document type with one record on top holds the form below that record.
        if (fields.length == 1 && fields[0] instanceof NSRecord) {
            Map<String, Object> lists = EFormUtils.parseDocType(((NSRecord) fields[0]).getFields());
            IData form2doc = FormConverter.eFormToDocument(new ByteArrayInputStream(form), lists, null, templateName);
            // The converted form is wrapped under the single record's name, matching the document
            // type's shape.
            document = IDataFactory.create(new Object[][]{{fields[0].getName(), form2doc}});
        } else {
            document = FormConverter.eFormToDocument(new ByteArrayInputStream(form), EFormUtils.parseDocType(fields), null, templateName);
        }
        JL.logGeneral(5, PRTMessageConstants.EF_LISTENER_FIRED, manager.getFriendlyName(), name, templateName, docType, document);

        // Publish once on the transport of the receiving models; send a signal when one of them
        // starts on the form by a signal.
        boolean usesJMS = false;
        boolean signal = false;
        ModelIdentifier mid = null;
        // The first model is taken, then replaced by any whose first fragment uses JMS. So with M1
        // (no JMS), M2 (JMS) and M3 (no JMS) in iteration order, mid ends as M2 and usesJMS is
        // true. The concurrent map's iteration order is not fixed.
        Iterator<Map.Entry<ModelIdentifier, PRTEFormInputDef>> iter = manager.getModelIndex().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<ModelIdentifier, PRTEFormInputDef> entry = iter.next();
            PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(entry.getKey());
            if (mid == null || (frag != null && frag.usesJMS)) {
                mid = entry.getKey();
                usesJMS = frag != null && frag.usesJMS;
            }
            // One signal input among the models is enough to send the signal.
            signal |= entry.getValue().isSignal;
        }
        String destination = usesJMS ? EventPublish.getJMSDestination(mid) : null;
        EventPublish.publish(document, docType, usesJMS, mid, destination);
        if (signal) {
            // Example: "orders:Order" gives "Order"; a name without ':' is used whole, since
            // indexOf returns -1.
            String docName = docType.substring(docType.indexOf(':') + 1);
            EventPublish.publish(StepDispatcherAgent.constructSignal(docName, docType, document), "wm.prt.dispatch:Signal", usesJMS, mid, destination);
        }
    }
}
