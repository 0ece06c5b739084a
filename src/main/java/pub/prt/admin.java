package pub.prt;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ModelManager;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StatusManager;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.ArrayUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// --- <<IS-START-IMPORTS>> ---

// --- <<IS-END-IMPORTS>> ---

public final class admin

{

	private static final String IFC = "pub.prt.admin";

	// ---( server methods )---




	public static void deleteProcess (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(deleteProcess)>> ---
		// @sigtype java 3.5
		// [i] field:0:required ProcessInstanceID
		// [o] field:0:required success
		// pipeline
		final String pid = ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID");
        
		try
		{
			// Deletes the process first, then reads its model id; this only works if getModelId
			// still resolves after the delete.
			Storage.deleteProcess(pid);
			ModelIdentifier modelIdentifier = Storage.getModelId(pid);
			if (modelIdentifier != null)
			{
				QualityOfService modelQoS = Storage.getModelQoS(modelIdentifier);
				boolean volatileTracking = modelQoS.isVolatileTracking();
				// The correlation is removed from whichever store the model's volatileTracking
				// setting chose.
				CrossRef.unmap(pid, volatileTracking);
			}
			else
			{
				// try removing correlation mapped with a package 
				// containing both persistent and transient tracked models
				CrossRef.unmap(pid, true);
				// With no model known, both the volatile and the persistent store are cleared,
				// because either could hold the mapping.
				CrossRef.unmap(pid, false);
			}
			IDataCursor pipelineCursor = pipeline.getCursor();
			IDataUtil.put(pipelineCursor, "success", "true");
			pipelineCursor.destroy();
		}
		catch (Exception e)
		{
			ServiceUtils.rethrow(e, IFC, "deleteProcess");
		}
		// --- <<IS-END>> ---

                
	}



	public static void changeProcessStatus (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(changeProcessStatus)>> ---
		// @sigtype java 3.5
		// [i] field:0:required Action
		// [i] field:0:required InvokeNext {"true","false"}
		// [i] field:0:required FailOnError
		// [i] recref:1:optional ModelKey moved:output
		// [i] field:0:required ProcessInstanceID
		// [i] field:0:required Iteration
		// [i] field:0:required Package
		// [i] field:0:required ModelVersion
		// [i] field:0:required FullyQualifiedProcessModelId
		// [i] object:0:required Data
		// [i] field:0:required NodeID
		// [i] field:0:required Actor
		// [i] field:0:required Reason
		// [o] field:0:required error
		// [o] field:0:required message
		// [o] field:0:required status {"EXECUTED","ERROR","BREAKPOINT"}
		// [o] object:0:required Error
		String message  = null;
				IDataCursor pipelineCursor = pipeline.getCursor();
				try {
					String act = ServiceUtils.getRequiredParam(pipeline, "Action");
					int action = PRTConstants.instanceAction(act);
					// Only actions 1 to 4 are sent to the monitor service; any other code gives
					// status ERROR with message 554 instead of an exception.
					switch(action)  {
						case PRTConstants.SACT_CANCEL:
						case PRTConstants.SACT_FAIL:
						case PRTConstants.SACT_SUSPEND:
						case PRTConstants.SACT_RESUME:
							Service.doInvoke("wm.prt.monitor", "changeProcessStatus", pipeline);
							break;							
						default:				//unknown action
							message = MessageUtil.getGeneralMsg(PRTMessageConstants.SM_BAD_ACTION, act);                  
							// put the message in the output pipeline
							IDataUtil.put(pipelineCursor, "message", message );
							IDataUtil.put(pipelineCursor, "status", "ERROR" );
					}
				} catch(Exception e) {
					ServiceUtils.rethrow(e, "pub.prt.admin", "changeProcessStatus");
				} finally{
					pipelineCursor.destroy();
				}
		// --- <<IS-END>> ---

                
	}



	public static void scanPackage (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(scanPackage)>> ---
		// @sigtype java 3.5
		// [i] field:0:required Package
		// [o] field:1:required ExistingFragments
		// [o] field:1:required ModifiedFragments
		// [o] field:1:required MissingFragments
		// [o] field:1:required NewFragments
		// pipeline
		String pkg = ServiceUtils.getRequiredParam(pipeline, "Package");
		try
		{
			Map pkgInfo = ModelManager.rereadPackage(pkg);
			if (pkgInfo != null)
			{
				IDataCursor pipelineCursor = pipeline.getCursor();
				IDataUtil.put(pipelineCursor, "ExistingFragments", pkgInfo.get("ExistingFragments"));
				IDataUtil.put(pipelineCursor, "ModifiedFragments", pkgInfo.get("ModifiedFragments"));
				IDataUtil.put(pipelineCursor, "MissingFragments", pkgInfo.get("MissingFragments"));
				IDataUtil.put(pipelineCursor, "NewFragments", pkgInfo.get("NewFragments"));
				pipelineCursor.destroy();
			}
		}
		catch (Exception e)
		{
			ServiceUtils.rethrow(e, IFC, "scanPackage");
		}
		// --- <<IS-END>> ---

                
	}



	public static void suspendProcesses (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(suspendProcesses)>> ---
		// @sigtype java 3.5
		// [i] field:0:required ProcessModelID
		// [i] field:0:required SuspendAll {"true","false"}
		// [o] field:0:required success {"true","false"}
		// [o] field:0:required message
		// pipeline
		String success = "true";
		String message = "";
		Locale locale = InvokeState.getCurrentSession().getLocale();

		IDataCursor pipelineCursor = pipeline.getCursor();
		try
		{
			String processKey = IDataUtil.getString(pipelineCursor, "ProcessModelID");
			Boolean suspendAll = IDataUtil.getBoolean(pipelineCursor, "SuspendAll");
	
			ModelIdentifier modelIdentifier = null;

			// SuspendAll true replaces ProcessModelID with "All" at version "1"; if SuspendAll is
			// missing, getBoolean is null and this line throws.
			if (suspendAll.booleanValue() == true) {
				processKey = "All";
				// a fixed version, so no particular version has to be specified
				modelIdentifier = new ModelIdentifier(processKey, "1");
			} else {
				modelIdentifier = StorageJDBC.whichModelEnabled(processKey);
				if (modelIdentifier == null) {
					// No enabled model means success "false" with message 908, and nothing is
					// suspended.
					message = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.MON_INVALID_MODEL, ArrayUtils.ary(processKey, "N/A"));
					success = "false";
				}
			}

			if (modelIdentifier != null) {
				// The flag is set before any event is built or sent, so it is left in place if a
				// later step fails.
				StorageMemory.setSuspendResumeAllFlag(suspendAll, PRTConstants.SACT_SUSPENDALL);
				IData evt = StatusManager.createChangeEvent("pid", Integer.valueOf(1), modelIdentifier, PRTConstants.instanceAction(PRTConstants.SACT_SUSPENDALL), null, null);

				// step 1:  do the changes locally first:
				Set frags = ModelIndexer.fragIdsForMid(processKey, suspendAll.booleanValue());
				// The change is handled locally only when this server has fragments for the model;
				// publishing is decided separately.
				if (!frags.isEmpty()) {
					StatusManager.handleChangeCommand(evt, null);
				}
				// step 2:  if necessary, publish the changes into the cluster
				publishResumeOrSuspendAllEvent(frags, evt);				
			}
		}
		catch (Exception e)
		{
			// rethrow is called before success and message are set; the finally block still writes
			// them to the pipeline.
			ServiceUtils.rethrow(e, IFC, "suspendProcesses");
			success = "false";
			message = e.getLocalizedMessage();
		}
		finally
		{
			IDataUtil.put(pipelineCursor, "success", success);
			IDataUtil.put(pipelineCursor, "message", message);
			pipelineCursor.destroy();
		}
		// --- <<IS-END>> ---

                
	}



	public static void resumeProcesses (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(resumeProcesses)>> ---
		// @sigtype java 3.5
		// [i] field:0:required ProcessModelID
		// [i] field:0:required ResumeAll {"true","false"}
		// [o] field:0:required success
		// [o] field:0:required message
		// pipeline
		String success = "true";
		String message = "";
		Locale locale = InvokeState.getCurrentSession().getLocale();

		// pipeline
		IDataCursor pipelineCursor = pipeline.getCursor();
		try
		{
			String processKey = IDataUtil.getString(pipelineCursor, "ProcessModelID");
			Boolean resumeAll = IDataUtil.getBoolean(pipelineCursor, "ResumeAll");
	
			ModelIdentifier modelIdentifier = null;
			// Same flow as suspendProcesses, with action 11 in place of 10.
			if (resumeAll.booleanValue() == true) {
				processKey = "All";
				// a fixed version, so no particular version has to be specified
				modelIdentifier = new ModelIdentifier(processKey, "1");
			} else {
				modelIdentifier = StorageJDBC.whichModelEnabled(processKey);
				if (modelIdentifier == null) {
					message = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.MON_INVALID_MODEL, ArrayUtils.ary(processKey, "N/A"));
					success = "false";
				}
			}

			if (modelIdentifier != null) {
				StorageMemory.setSuspendResumeAllFlag(resumeAll, PRTConstants.SACT_RESUMEALL);
				IData evt = StatusManager.createChangeEvent("pid", Integer.valueOf(1), modelIdentifier, PRTConstants.instanceAction(PRTConstants.SACT_RESUMEALL), null, null);
				// step 1:  do the changes locally first
				Set frags = ModelIndexer.fragIdsForMid(processKey, resumeAll.booleanValue());
				if (!frags.isEmpty()) {
					StatusManager.handleChangeCommand(evt, null);
				}
				// step 2:  if necessary, publish the changes into the cluster
				publishResumeOrSuspendAllEvent(frags, evt);				
			}
		}
		catch (Exception e)
		{
			ServiceUtils.rethrow(e, IFC, "resumeProcesses");
			// On failure success is "Error" here, where suspendProcesses writes "false".
			success = "Error";
			message = e.getLocalizedMessage();
		}
		finally
		{
			IDataUtil.put(pipelineCursor, "success", success);
			IDataUtil.put(pipelineCursor, "message", message);
			pipelineCursor.destroy();
		}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	private static void publishResumeOrSuspendAllEvent(Set fragsforMid, IData evt) throws ProcessException {
		boolean broadcast = false;
		boolean updateflag = false;
		IDataCursor evtCursor = evt.getCursor();

		updateflag = false;
		search: {
			for (Iterator iter = fragsforMid.iterator(); iter.hasNext();) {
				Map frags = (Map) iter.next();
				for (Iterator iter2 = frags.values().iterator(); iter2.hasNext();) {
					PRTFragmentDef frag = (PRTFragmentDef) iter2.next();
					// A fragment counts only if it runs on more than one server, or this server is
					// in a cluster, and it has no cancel set.
					if (frag == null || !frag.singleServer || Storage.isInCluster) {
						if (frag == null || frag.getCancel() == null) {
							if (frag != null) {		// we found an instance that isn't marked for cancel and is a multi-server instance
								broadcast = true;
								// The first such fragment is enough, so the labelled break leaves
								// both loops at once.
								break search;
							}
						}
					}
				}
			}
		}

		// also broadcast when no fragments were found locally
		if (fragsforMid.isEmpty()) {
			broadcast = true;
			updateflag = false;
		}

		if (broadcast) {
			// updateflag is always false here, so LocalUpdatesOnly is never set to true.
			IDataUtil.put(evtCursor, "LocalUpdatesOnly", updateflag);			
			// put the server id in the event
			IDataUtil.put(evtCursor, "SERVERID", StorageJDBC.getServerId());
			// step 3:  publish the change command
			EventPublish.broadcastControlEvent(evt, "wm.prt.status:ChangeCommand");
		}
		evtCursor.destroy();
	}
	// --- <<IS-END-SHARED>> ---
}
