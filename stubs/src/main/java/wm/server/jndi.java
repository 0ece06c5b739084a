// Stand-in of the host application server: JNDI provider alias services (folder wm.server.jndi).
package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.JMSManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

public final class jndi {

	private jndi() {
	}

	/** The settings of the JNDI alias jndiAliasName: providerURL, initialContextFactory. */
	public static void getJNDIAliasData(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String name = IDataUtil.getString(c, "jndiAliasName");
		IData alias = JMSManager.getJNDIAlias(name);
		if (alias == null) {
			c.destroy();
			throw new ServiceException("JNDI alias " + name + " does not exist");
		}
		IDataUtil.put(c, "providerURL", ValuesEmulator.getString(alias, "providerURL"));
		IDataUtil.put(c, "initialContextFactory", ValuesEmulator.getString(alias, "initialContextFactory"));
		c.destroy();
	}
}
