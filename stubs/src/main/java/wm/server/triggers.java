// Stand-in of the host application server: trigger administration services (folder wm.server.triggers).
package wm.server;

import java.util.ArrayList;
import java.util.List;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;

public final class triggers {

	private triggers() {
	}

	/**
	 * Output triggers: one report per native trigger (only triggerName when given, else all):
	 * name, enabled ("true"/"false"), retrievalStatus {state}, processingStatus {state}.
	 */
	public static void getTriggerReport(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String name = IDataUtil.getString(c, "triggerName");
		List<Trigger> list = new ArrayList<>();
		if (name != null) {
			NSNode node = Namespace.current().getNode(name);
			if (!(node instanceof Trigger)) {
				c.destroy();
				throw new ServiceException("Trigger " + name + " does not exist");
			}
			list.add((Trigger) node);
		} else {
			list.addAll(Namespace.current().getTriggers(Trigger.class));
		}
		IData[] reports = new IData[list.size()];
		for (int i = 0; i < reports.length; i++) {
			Trigger t = list.get(i);
			reports[i] = IDataFactory.create(new Object[][] {
				{ "name", t.getNSName().getFullName() }, { "enabled", String.valueOf(t.isEnabled()) },
				{ "retrievalStatus", IDataFactory.create(new Object[][] { { "state", t.getRetrievalState() } }) },
				{ "processingStatus", IDataFactory.create(new Object[][] { { "state", t.getProcessingState() } }) } });
		}
		IDataUtil.put(c, "triggers", reports);
		c.destroy();
	}
}
