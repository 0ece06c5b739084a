package frm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** Step services of the frm.* test models. */
public class steps {

	/** The form documents (below their top record Form or Orders) the start steps took, by order id. */
	public static final Map<String, IData> orders = new ConcurrentHashMap<>();
	/** The instance that took each order id. */
	public static final Map<String, String> pids = new ConcurrentHashMap<>();

	/** Records the form of the document the step received (any docName). */
	public static void take(IData pipe) {
		IDataCursor c = pipe.getCursor();
		// ProcessData must be present; it also keeps the pipeline non-empty for first().
		String pid = IDataUtil.getString(IDataUtil.getIData(c, "ProcessData").getCursor(), "ProcessInstanceID");
		// Every top-level record is scanned, because the docName varies by model.
		c.first();
		do {
			// In a do-while, continue jumps to c.next(), so skipped entries still advance the
			// cursor.
			if (!(c.getValue() instanceof IData) || "ProcessData".equals(c.getKey()))
				continue;
			IDataCursor d = ((IData) c.getValue()).getCursor();
			// Form wins over Orders when a document has both.
			IData top = IDataUtil.getIData(d, "Form");
			if (top == null)
				top = IDataUtil.getIData(d, "Orders");
			d.destroy();
			IData order = top == null ? null : IDataUtil.getIData(top.getCursor(), "order");
			if (order != null) {
				String id = IDataUtil.getString(order.getCursor(), "id");
				// A repeated order id replaces the earlier instance and form.
				pids.put(id, pid);
				orders.put(id, top);
			}
		} while (c.next());
		c.destroy();
	}
}
