// Stand-in of the host application server: delivery of published documents to native triggers.
package com.wm.app.b2b.server.dispatcher;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A published document gets an envelope "_env" (uuid, pubId, pubTime, and replyTo for a request)
 * on a copy of it. Every enabled trigger with a condition that subscribes to the type and whose
 * filter passes the document gets its own copy: the condition's service runs on a server thread
 * with the pipeline { docType: document }, under the system session, with the trigger's name in
 * the invoke state.
 */
public class Dispatcher {

	/** Requests waiting for a reply, by the replyTo tag of their envelope. */
	private static final Map<String, BlockingQueue<IData>> waiting = new ConcurrentHashMap<>();

	private Dispatcher() {
	}

	/** Publishes the document and returns its uuid. */
	public static String publish(String docType, IData document) {
		return publish(docType, document, null);
	}

	private static String publish(String docType, IData document, String replyTo) {
		if (docType == null || document == null)
			throw new IllegalArgumentException("documentTypeName and document are required");
		IData doc = copy(document);
		String uuid = UUID.randomUUID().toString();
		IData env = IDataFactory.create(new Object[][] {
			{ "uuid", uuid }, { "pubId", ServerAPI.getServerName() }, { "pubTime", new Date() } });
		if (replyTo != null) {
			IDataCursor ec = env.getCursor();
			IDataUtil.put(ec, "replyTo", replyTo);
			ec.destroy();
		}
		IDataCursor c = doc.getCursor();
		IDataUtil.put(c, "_env", env);
		c.destroy();
		for (Trigger t : Namespace.current().getTriggers(Trigger.class)) {
			if (!t.isEnabled())
				continue;
			Trigger.Condition cond = t.match(docType, doc);
			if (cond != null)
				t.deliver(cond.getServiceName(), IDataFactory.create(new Object[][] { { docType, copy(doc) } }));
		}
		return uuid;
	}

	/**
	 * Publishes a request and waits up to waitMillis (0: for ever) for the reply; returns the
	 * reply document, or null on time-out.
	 */
	public static IData publishAndWait(String docType, IData document, long waitMillis) throws InterruptedException {
		String tag = UUID.randomUUID().toString();
		BlockingQueue<IData> q = new ArrayBlockingQueue<>(1);
		waiting.put(tag, q);
		try {
			publish(docType, document, tag);
			return waitMillis <= 0 ? q.take() : q.poll(waitMillis, TimeUnit.MILLISECONDS);
		} finally {
			waiting.remove(tag);
		}
	}

	/**
	 * Hands the reply to the requester named by the request's envelope. Returns false when no
	 * requester waits for it (it timed out, or the request was not sent with publishAndWait).
	 */
	public static boolean reply(IData requestEnvelope, String docType, IData document) {
		String tag = null;
		if (requestEnvelope != null) {
			IDataCursor c = requestEnvelope.getCursor();
			tag = IDataUtil.getString(c, "replyTo");
			c.destroy();
		}
		BlockingQueue<IData> q = tag == null ? null : waiting.get(tag);
		if (q == null)
			return false;
		IData reply = IDataFactory.create(new Object[][] { { "documentTypeName", docType }, { "document", copy(document) } });
		return q.offer(reply);
	}

	private static IData copy(IData d) {
		try {
			return IDataUtil.deepClone(d);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
