// Stand-in of the host application server: event (document type) registration services
// (folder wm.server.ed).
package wm.server;

import java.util.ArrayList;
import java.util.List;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;

public final class ed {

	private ed() {
	}

	/**
	 * Submits the document types nsNames (String[]) to the messaging layer, which in the stand-in
	 * is the server itself: nothing is left to do but check them. Output errors: one
	 * {nsName, error} per name that is not a document type of the namespace; absent when all passed.
	 */
	public static void submitMany(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		String[] names = IDataUtil.getStringArray(c, "nsNames");
		List<IData> errors = new ArrayList<>();
		if (names != null) {
			for (String n : names)
				if (!(Namespace.current().getNode(n) instanceof NSRecord))
					errors.add(IDataFactory.create(new Object[][] { { "nsName", n }, { "error", n + " is not a document type" } }));
		}
		if (!errors.isEmpty())
			IDataUtil.put(c, "errors", errors.toArray(new IData[0]));
		c.destroy();
	}
}
