/*
 * Exposes one service that asks Storage to truncate processes at rest and writes the outcome as a
 * string into the pipeline's success field.
 */
package pub.prt;

import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

// --- <<IS-START-IMPORTS>> ---

// --- <<IS-END-IMPORTS>> ---

public final class audit

{

	// ---( server methods )---




	public static void truncateProcessAtRest (IData pipeline)
	{
		// --- <<IS-START(truncateProcessAtRest)>> ---
		// @sigtype java 3.5
		// [o] field:0:required success
		// pipeline
		IDataCursor pipelineCursor = pipeline.getCursor();
		// Any exception, including a null result being turned into a string, sets success to
		// "false" instead of failing the service.
		try {
			Boolean success = Storage.truncateProcessAtRest();
			IDataUtil.put(pipelineCursor, "success", success.toString());
		} catch (Exception e){
			IDataUtil.put(pipelineCursor, "success", "false");
		} finally {
			pipelineCursor.destroy();
		}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	// --- <<IS-END-SHARED>> ---
}
