// Stand-in of the host application server: the JMS services (folder pub.jms).
package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.JMSManager;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class jms {

	private jms() {
	}

	/**
	 * Sends JMSMessage (header, properties, body) through connectionAliasName to destinationName
	 * (destinationType TOPIC or QUEUE). Output: JMSMessage, the sent message, whose header has
	 * JMSMessageID and JMSTimestamp (Long).
	 */
	public static void send(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			IData sent = JMSManager.send(IDataUtil.getString(c, "connectionAliasName"),
					IDataUtil.getString(c, "destinationName"), IDataUtil.getString(c, "destinationType"),
					IDataUtil.getIData(c, "JMSMessage"));
			IDataUtil.put(c, "JMSMessage", sent);
		} catch (JMSSubsystemException e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}
}
