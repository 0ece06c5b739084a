// Stand-in of the host application server: the publish services (folder pub.publish).
package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.Dispatcher;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class publish {

	private publish() {
	}

	/**
	 * Publishes document (documentTypeName) to the subscribing triggers; they get it on server
	 * threads, so this returns at once. local="true" keeps it on this server, which is the only one.
	 */
	public static void publish(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String type = IDataUtil.getString(c, "documentTypeName");
		IData doc = IDataUtil.getIData(c, "document");
		c.destroy();
		if (type == null || doc == null)
			throw new ServiceException("pub.publish:publish needs documentTypeName and document");
		Dispatcher.publish(type, doc);
	}

	/**
	 * Publishes a request and waits for the reply: receivedDocument is the reply document, null
	 * when none came within waitTime milliseconds (absent or 0: wait for ever).
	 */
	public static void publishAndWait(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String type = IDataUtil.getString(c, "documentTypeName");
		IData doc = IDataUtil.getIData(c, "document");
		// Unlike the host service, async is never read here, so this always blocks; there,
		// async="true" returns a tag at once for pub.publish:waitForReply.
		long wait = IDataUtil.getLong(c, "waitTime", 0);
		if (type == null || doc == null) {
			c.destroy();
			throw new ServiceException("pub.publish:publishAndWait needs documentTypeName and document");
		}
		try {
			IData reply = Dispatcher.publishAndWait(type, doc, wait);
			IData received = null;
			if (reply != null) {
				IDataCursor rc = reply.getCursor();
				received = IDataUtil.getIData(rc, "document");
				rc.destroy();
			}
			IDataUtil.put(c, "receivedDocument", received);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/**
	 * Sends document (documentTypeName) as the reply to a request; the request is given as
	 * receivedDocument (its "_env" is used) or as receivedDocumentEnvelope. A reply nobody waits
	 * for any more is dropped.
	 */
	public static void reply(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String type = IDataUtil.getString(c, "documentTypeName");
		IData doc = IDataUtil.getIData(c, "document");
		IData env = IDataUtil.getIData(c, "receivedDocumentEnvelope");
		IData request = IDataUtil.getIData(c, "receivedDocument");
		c.destroy();
		if (env == null && request != null) {
			IDataCursor rc = request.getCursor();
			env = IDataUtil.getIData(rc, "_env");
			rc.destroy();
		}
		if (type == null || doc == null || env == null)
			throw new ServiceException("pub.publish:reply needs documentTypeName, document and the request's envelope");
		Dispatcher.reply(env, type, doc);
	}
}
