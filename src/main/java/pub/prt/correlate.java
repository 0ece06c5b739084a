package pub.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

// --- <<IS-START-IMPORTS>> ---

// --- <<IS-END-IMPORTS>> ---

public class correlate

{

	// ---( server methods )---



	private static final String IFC  = "pub.prt.correlate";
	private static final String SUCCESS_STR = "success";


	public static final void establishCorrelation (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(establishCorrelation)>> ---
		// @sigtype java 3.5
		// [i] field:0:required ProcessCorrelationID
		// [i] field:0:required ProcessInstanceID
		// [i] field:0:optional MappingType {"CID","TN"}
		// [o] field:0:required success
		IDataCursor pipelineCursor = pipeline.getCursor();

		String eid = ServiceUtils.getRequiredParam(pipeline, "ProcessCorrelationID");
        String pid = ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID");

        String typ = IDataUtil.getString(pipelineCursor, "MappingType");
        // Only "TN", in any case, selects mapping type 1; a missing or other value selects 0
        // (CID).
        int mtype = "TN".equalsIgnoreCase(typ) ? 1 : 0;

        try
		{
			boolean volatileTracking = false;
			
			// Correlations are keyed by the pid combined with its latest iteration, not by the
			// bare pid.
			String iterPid = AuditLogging.combineIds(pid, Storage.getLastIter(pid));
			
        	// get QoS for volatile tracking:
			ModelIdentifier mid = null;
			PRTFragmentDef frag = ModelIndexer.getFirstFragforPid(iterPid);
			if (frag != null) {
				QualityOfService qos = Storage.getModelQoS(frag.getModelIdentifier());
				volatileTracking = qos.isVolatileTracking();
				mid = frag.getModelIdentifier();
			}

			CrossRef.Result res = null;
			// With no fragment, the mapping is written with volatileTracking true and no model.
			if (frag == null) {			
				// no fragment found: map without a model identifier
				res = CrossRef.map(mtype, eid, iterPid, false, true, null);
			} else {
				// the volatileTracking value from the model QoS selects where the xref is written
				res = CrossRef.map(mtype, eid, iterPid, false, volatileTracking, mid);
			}

			// success reports only whether the map call created a new pid mapping, not
			// whether mapping ran.
			IDataUtil.put(pipelineCursor, SUCCESS_STR, res!=null && res.isnewpid  ?  "true" : "false");
		}
		catch (Exception e)
		{
			ServiceUtils.rethrow(e, IFC, "establishCorrelation");
		}
		finally
		{
			pipelineCursor.destroy();
		}
		// --- <<IS-END>> ---

                
	}



	public static final void lookupCorrelation (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(lookupCorrelation)>> ---
		// @sigtype java 3.5
		// [i] field:0:required ProcessCorrelationID
		// [i] field:0:optional MappingType {"CID","TN"}
		// [o] field:0:required ProcessInstanceID
		// [o] field:0:required success {"true","false"}
		// pipeline
		IDataCursor pipelineCursor = pipeline.getCursor();
        String eid = ServiceUtils.getRequiredParam(pipeline, "ProcessCorrelationID");
        String typ = IDataUtil.getString(pipelineCursor, "MappingType");
        int mtype = "TN".equalsIgnoreCase(typ) ? 1 : 0;

		try
		{
			// try volatile tracking first:
			CrossRef.Result xres = CrossRef.lookup(mtype, eid, true);
			if (xres == null) {
				xres = CrossRef.lookup(mtype, eid, false);
			}

			if(xres != null)
	        {
	        	IDataUtil.put(pipelineCursor, "ProcessInstanceID",xres.pid);
	            IDataUtil.put(pipelineCursor, SUCCESS_STR,  "true");
	        } else {
	        	IDataUtil.put(pipelineCursor, SUCCESS_STR,  "false");
	        }
		}
		catch (Exception e)
		{
			ServiceUtils.rethrow(e, IFC, "lookupCorrelation");
		}
		finally
		{
			pipelineCursor.destroy();
		}
		// --- <<IS-END>> ---

                
	}



	public static final void deleteCorrelation (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(deleteCorrelation)>> ---
		// @sigtype java 3.5
		// [i] field:0:required ProcessInstanceID
		// [o] field:0:required success {"true","false"}
		// pipeline
        String pid = ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID");
        try
		{
        	String usePid = pid;
			// A pid without an iteration is completed with its latest iteration for the QoS lookup
			// only; unmap still gets the bare pid.
			if (!AuditLogging.hasIteration(pid)) {
				usePid = AuditLogging.combineIds(pid, Storage.getLastIter(pid)); 
			}
    		boolean returnValue = false;
			QualityOfService qos = Storage.getModelQoS(usePid);
			// With no model identifier nothing is unmapped, and success is "false".
			if (qos.getModelIdentifier() != null) {
				returnValue = CrossRef.unmap(pid, qos.isVolatileTracking());
			}
    		IDataCursor pipelineCursor = pipeline.getCursor();
        	IDataUtil.put(pipelineCursor, SUCCESS_STR,  returnValue ? "true" : "false");
        	pipelineCursor.destroy();
		}
		catch (Exception e)
		{
			ServiceUtils.rethrow(e, IFC, "deleteCorrelation");
		}

		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	// --- <<IS-END-SHARED>> ---
}
