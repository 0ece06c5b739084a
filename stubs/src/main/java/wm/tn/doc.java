// Stand-in of the document exchange server's host services (folder wm.tn.doc).
package wm.tn;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class doc {

	/** In: internalId. Out: bizdoc, the stored document with that internal id. */
	public static final void view(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			String id = IDataUtil.getString(c, "internalId");
			if (id == null) {
				throw new ServiceException("wm.tn.doc:view: no internalId given");
			}
			BizDocEnvelope found = BizDocStore.getDocument(id);
			if (found == null) {
				throw new ServiceException("wm.tn.doc:view: no document with internal id " + id);
			}
			IDataUtil.put(c, "bizdoc", found);
		} finally {
			c.destroy();
		}
	}
}
