// Stand-in of the host application server: the event services of folder pub.event (emit). The
// folder has subfolders, so its services are in this class (see Service.load).
package pub.event;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.JMSManager;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public final class Services {

	private Services() {
	}

	/**
	 * Emits event (a document) of the event type eventTypeName: a JMS message on the topic named
	 * after the event type, through DEFAULT_IS_JMS_CONNECTION, with the type in the property
	 * "$Event$Type" and the event as body/data (read back by pub.event.nerv:eventToDocument).
	 */
	public static void emit(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String type = IDataUtil.getString(c, "eventTypeName");
		IData event = IDataUtil.getIData(c, "event");
		c.destroy();
		if (type == null || event == null)
			throw new ServiceException("pub.event:emit needs eventTypeName and event");
		IData message = IDataFactory.create(new Object[][] {
			{ "header", IDataFactory.create() },
			{ "properties", IDataFactory.create(new Object[][] { { "$Event$Type", type } }) },
			{ "body", IDataFactory.create(new Object[][] { { "data", event } }) } });
		try {
			JMSManager.send("DEFAULT_IS_JMS_CONNECTION", type, "TOPIC", message);
		} catch (JMSSubsystemException e) {
			throw new ServiceException(e);
		}
	}
}
