// Stand-in of the host application server: services for events received from the messaging
// server (folder pub.event.nerv).
package pub.event;

import java.io.IOException;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class nerv {

	private nerv() {
	}

	/**
	 * Turns an event received as JMSMessage into a document: output "document" is a copy of the
	 * message's body/data; a body holding the event as XML text (body/string) is read as
	 * pub.event.eda:eventToDocument does. documentTypeName is passed through.
	 */
	public static void eventToDocument(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			IData msg = IDataUtil.getIData(c, "JMSMessage");
			IData body = null;
			if (msg != null) {
				IDataCursor mc = msg.getCursor();
				body = IDataUtil.getIData(mc, "body");
				mc.destroy();
			}
			if (body == null)
				throw new ServiceException("pub.event.nerv:eventToDocument needs a JMSMessage with a body");
			IDataCursor bc = body.getCursor();
			IData data = IDataUtil.getIData(bc, "data");
			String xml = IDataUtil.getString(bc, "string");
			bc.destroy();
			if (data != null)
				IDataUtil.put(c, "document", IDataUtil.deepClone(data));
			else if (xml != null)
				IDataUtil.put(c, "document", eda.fromXML(xml));
			else
				throw new ServiceException("The JMSMessage body holds no event");
		} catch (IOException e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}
}
