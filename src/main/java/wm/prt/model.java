/*
 * Exposes Integration Server services that add, remove and read process model fragments, and that
 * switch a model's execution, tracking and instance-logging flags on and off while keeping cluster
 * peers in step. Fragment services read required pipeline inputs, call ModelManager or
 * ModelIndexer, and route failures through ServiceUtils.rethrow. Each toggle service runs under
 * one shared lock. It updates storage, builds a change record stamped with the current time, and
 * hands it to completeEnablementChange, which applies the record locally and may broadcast it. It
 * then writes Timestamp, message and status back to the pipeline. The two handle services take
 * change records from other servers, drop any carrying this server's own id, and apply the rest.
 */
package wm.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ModelManager;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import wm.econtent.econtent;

// -----( IS Java Code Template v1.2

public class model
{

	// ---( internal utility methods )---
	private static Object lock =  new Object();
	/**
	 * Names the interface used as the broadcast event prefix and passed to ServiceUtils.rethrow to
	 * tag errors with the failing service.
	 */
	final private static String IFC = "wm.prt.model";


	// ---( server methods )---




	public static final void addFragment (IData pipeline)
        throws ServiceException, ISRuntimeException
	{
		// Inputs are read before the try block, so a failure while reading them propagates
		// directly instead of going through rethrow.
		String    packageStr   = ServiceUtils.getRequiredParam(pipeline, "Package");
		String    fileStr      = ServiceUtils.getRequiredParam(pipeline, "Filename");
		Object    fragment     = ServiceUtils.getRequiredObject(pipeline, "Fragment");

		try {
			// A Fragment that is not a PRTFragmentDef fails this cast with ClassCastException,
			// which the generic handler below passes to rethrow.
			ModelManager.addFragment(packageStr, fileStr, (PRTFragmentDef) fragment);
		}
		catch (ISRuntimeException ie) {
			// ISRuntimeException is caught first and rethrown unchanged so the generic Exception
			// handler does not wrap it.
			throw ie;
		}
		catch (Exception e)
        {
            ServiceUtils.rethrow(e, IFC, "addFragment");

		}

		// --- <<IS-END>> ---

                
	}



	public static final void removeFragment (IData pipeline)
        throws ServiceException, ISRuntimeException
	{
		// Model id and version together form the key used to locate the fragment.
		ModelIdentifier modelIdentifier = new ModelIdentifier (
				ServiceUtils.getRequiredParam(pipeline, "ProcessModelID"),
				ServiceUtils.getRequiredParam(pipeline, "ProcessModelVersion")
		);
		String fragmentId = ServiceUtils.getRequiredParam(pipeline, "FragmentID");

		try {
			ModelManager.removeFragment(modelIdentifier, fragmentId);
		}
		catch (ISRuntimeException ie) {
			throw ie;
		}
		catch (Exception e)
        {
            ServiceUtils.rethrow(e, IFC, "removeFragment");

		}

		// --- <<IS-END>> ---

                
	}



	public static final void getFragment (IData pipeline)
        throws ServiceException, ISRuntimeException
	{
		// pipeline variables
		ModelIdentifier modelIdentifier = new ModelIdentifier (
				ServiceUtils.getRequiredParam(pipeline, "ProcessModelID"),
				ServiceUtils.getRequiredParam(pipeline, "ProcessModelVersion")
		);
		String fragmentId = ServiceUtils.getRequiredParam(pipeline, "FragmentID");

		try {
			PRTFragmentDef frag = ModelIndexer.getFragment(modelIdentifier, fragmentId);
			// When no fragment is found, no Fragment entry is added and no error is raised, so
			// callers must check for its absence.
			if (frag != null) {
				IDataCursor cursor = pipeline.getCursor();
				IDataUtil.put(cursor, "Fragment", frag);
				cursor.destroy();
			}
		}
		catch (ISRuntimeException ie) {
			throw ie;
		}
		catch (Exception e)
        {
            ServiceUtils.rethrow(e, IFC, "getFragment");

		}

		// --- <<IS-END>> ---

                
	}



	public static final void handleEnablementChange (IData pipeline)
        throws ServiceException, ISRuntimeException
	{
		IData pipe = JMSUtils.getPipe(pipeline);
		// The record is read from the key that completeEnablementChange broadcasts under, IFC plus
		// ":EnableRequest", which gives "wm.prt.model:EnableRequest".
		IData data = (IData) ServiceUtils.getRequiredObject(pipe, "wm.prt.model:EnableRequest");

		// Skip if this was the server that changed
		IDataCursor cursor = data.getCursor();
		String serverId = IDataUtil.getString(cursor, "SERVERID");
		cursor.destroy();
		// The sender already applied this change locally before adding its id, so applying it
		// again here is skipped. Calling equals on the local id means a record with no SERVERID is
		// treated as coming from another server.
		if (StorageJDBC.getServerId().equals(serverId)) {
			return;
		}

		try {
			// The record passed here is the same one the sender gave to handleModelControl, so
			// both servers apply identical keys.
			ModelManager.handleModelControl(data);
		}
		catch (ISRuntimeException ie) {
			throw ie;
		}
		catch (Exception e)
        {
            ServiceUtils.rethrow(e, IFC, "handleEnablementChange");

		}

		// --- <<IS-END>> ---

                
	}



	public static final void handleQoSChange (IData pipeline)
        throws ServiceException
	{
		// pipeline variables
		IData pipe = JMSUtils.getPipe(pipeline);
		// Unlike handleEnablementChange, no separate ISRuntimeException catch exists, so every
		// failure in the try block goes through rethrow.
		IData data = (IData) ServiceUtils.getRequiredObject(pipe, "wm.prt.model:QoSChange");

		// Skip if this was the server that changed
		IDataCursor cursor = data.getCursor();
		String serverId = IDataUtil.getString(cursor, "SERVERID");
		cursor.destroy();
		if (StorageJDBC.getServerId().equals(serverId)) {
			return;
		}

		try {
			QualityOfService qos = new QualityOfService(data);
			Storage.refreshQoSCache(qos);
		}
		catch (Exception e)
        {
            ServiceUtils.rethrow(e, IFC, "handleQoSChange");

		}

		// --- <<IS-END>> ---

                
	}



	/**
	 * Synchronizing on the shared lock serializes all six toggle services, so one change's storage
	 * update, local apply and broadcast finish before another starts.
	 */
	public static void enableProcessForExecution (IData pipeline)
	{
		// pipeline
		
		synchronized (lock) {
			String message = null;
			String status = "SUCCESS";
			// The time stays 0 if a failure occurs before the clock is read, and putResultsToPipe
			// then reports "0".
			long timeStamp = 0;
			
			ModelIdentifier modelIdentifier = getModelIdentifierFromPipe(pipeline);	
	
			IDataCursor pipelineCursor = pipeline.getCursor();	
			Boolean updateRunningInstances = IDataUtil.getBoolean( pipelineCursor,"UpdateRunningInstances");		
			pipelineCursor.destroy();
			
			// A false flag becomes null, so the record carries a non-null
			// EnableModelUpdateRunningInstances only when the input is true.
			if (updateRunningInstances.equals(false))
				updateRunningInstances = null;
			
			try {
				// Enable the model
				StorageJDBC.enableProcessForExecution(modelIdentifier);
				
				// Enable in econtent 
				econtent.enableEFormListener(modelIdentifier);
				
				// Send a message with the change so other servers pick it up
				timeStamp = System.currentTimeMillis();
				// This record is applied locally and broadcast unchanged, so receivers see exactly
				// these keys and this timestamp.
				IData data = IDataFactory.create(new Object[][] {
						{"EnableModelID", modelIdentifier.getModelId()},
						{"EnableModelVersion", modelIdentifier.getModelVersion()},
						{"EnableModelUpdateRunningInstances", updateRunningInstances },
						{"Timestamp", String.valueOf(timeStamp)},
				});
				
				completeEnablementChange(modelIdentifier, data);
			}
			catch (ProcessException pe) {
				message = pe.getLocalizedMessage();
				status = "ERROR";
			}
			
			// Results are written on both paths. On success, message stays null and status is
			// "SUCCESS".
			putResultsToPipe(pipeline, timeStamp, message, status);	
		}

		// --- <<IS-END>> ---

                
	}



	/**
	 * Mirrors enableProcessForExecution with Disable keys and no running-instances flag.
	 */
	public static void disableProcessForExecution (IData pipeline)
	{
		// pipeline
		
		synchronized (lock) {
			String message = null;
			String status = "SUCCESS";
			long timeStamp = 0;
			
			ModelIdentifier modelIdentifier = getModelIdentifierFromPipe(pipeline);	
			
			try {
				// Disable the model
				StorageJDBC.disableProcessForExecution(modelIdentifier);

				// Disable in econtent 
				econtent.disableEFormListener(modelIdentifier);
				
				// Send a message with the change so other servers pick it up
				timeStamp = System.currentTimeMillis();
				IData data = IDataFactory.create(new Object[][] {
						{"DisableModelID", modelIdentifier.getModelId()},
						{"DisableModelVersion", modelIdentifier.getModelVersion()},
						{"Timestamp", String.valueOf(timeStamp)},
				});
				
				completeEnablementChange(modelIdentifier, data);
			}
			catch (ProcessException pe) {
				message = pe.getLocalizedMessage();
				status = "ERROR";
			}
			
			putResultsToPipe(pipeline, timeStamp, message, status);	
		}

		// --- <<IS-END>> ---

                
	}



	/**
	 * Unlike the execution toggles, tracking changes make no econtent call.
	 */
	public static void enableProcessForTracking (IData pipeline)
	{
		// pipeline
		synchronized (lock) {
			String message = null;
			String status = "SUCCESS";
			long timeStamp = 0;
			
			ModelIdentifier modelIdentifier = getModelIdentifierFromPipe(pipeline);	

			try {
				// Enable the model
				StorageJDBC.enableProcessForTracking(modelIdentifier);

				// Send a message with the change so other servers pick it up
				timeStamp = System.currentTimeMillis();
				IData data = IDataFactory.create(new Object[][] {
						{"EnableTrackingModelID", modelIdentifier.getModelId()},
						{"EnableTrackingModelVersion", modelIdentifier.getModelVersion()},
						{"Timestamp", String.valueOf(timeStamp)},
				});
				
				completeEnablementChange(modelIdentifier, data);
			}
			catch (ProcessException pe) {
				message = pe.getLocalizedMessage();
				status = "ERROR";
			}
			
			putResultsToPipe(pipeline, timeStamp, message, status);	
		}

		// --- <<IS-END>> ---

                
	}



	public static void disableProcessForTracking (IData pipeline)
	{
		// pipeline
		synchronized (lock) {
			String message = null;
			String status = "SUCCESS";
			long timeStamp = 0;
			
			ModelIdentifier modelIdentifier = getModelIdentifierFromPipe(pipeline);	

			try {
				// Disable the model
				StorageJDBC.disableProcessForTracking(modelIdentifier);
				
				// Send a message with the change so other servers pick it up
				timeStamp = System.currentTimeMillis();
				IData data = IDataFactory.create(new Object[][] {
						{"DisableTrackingModelID", modelIdentifier.getModelId()},
						{"DisableTrackingModelVersion", modelIdentifier.getModelVersion()},
						{"Timestamp", String.valueOf(timeStamp)},
				});
				
				completeEnablementChange(modelIdentifier, data);
			}
			
			catch (ProcessException pe) {
				message = pe.getLocalizedMessage();
				status = "ERROR";
			}
			
			putResultsToPipe(pipeline, timeStamp, message, status);	
		}

		// --- <<IS-END>> ---

                
	}



	public static void enableProcessForInstanceLogging (IData pipeline)
	{
		// pipeline
		synchronized (lock) {
			String message = null;
			String status = "SUCCESS";
			long timeStamp = 0;
			
			ModelIdentifier modelIdentifier = getModelIdentifierFromPipe(pipeline);	

			try {
				// Enable the model
				StorageJDBC.enableProcessForInstanceLogging(modelIdentifier.getModelId());

				// Send a message with the change so other servers pick it up
				timeStamp = System.currentTimeMillis();
				IData data = IDataFactory.create(new Object[][] {
						{"EnableLoggingModelID", modelIdentifier.getModelId()},
						{"Timestamp", String.valueOf(timeStamp)},
				});
				
				completeEnablementChange(modelIdentifier, data);
			}
			catch (ProcessException pe) {
				message = pe.getLocalizedMessage();
				status = "ERROR";
			}
			
			putResultsToPipe(pipeline, timeStamp, message, status);	
		}

		// --- <<IS-END>> ---

                
	}



	public static void disableProcessForInstanceLogging (IData pipeline)
	{
		// pipeline
		synchronized (lock) {
			String message = null;
			String status = "SUCCESS";
			long timeStamp = 0;
			
			ModelIdentifier modelIdentifier = getModelIdentifierFromPipe(pipeline);	

			try {
				// Disable the model
				StorageJDBC.disableProcessForInstanceLogging(modelIdentifier.getModelId());
				
				// Send a message with the change so other servers pick it up
				timeStamp = System.currentTimeMillis();
				IData data = IDataFactory.create(new Object[][] {
						{"DisableLoggingModelID", modelIdentifier.getModelId()},
						{"Timestamp", String.valueOf(timeStamp)},
				});
				
				completeEnablementChange(modelIdentifier, data);
			}
			catch (ProcessException pe) {
				message = pe.getLocalizedMessage();
				status = "ERROR";
			}
			
			putResultsToPipe(pipeline, timeStamp, message, status);	
		}

		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	private static ModelIdentifier getModelIdentifierFromPipe(IData pipeline) {
		// Plain getString is used, not getRequiredParam, so a missing id or version becomes null
		// inside the identifier and raises no error here.
		IDataCursor cursor = pipeline.getCursor();
		String mid = IDataUtil.getString(cursor, "ProcessModelID");
		String modelVersion = IDataUtil.getString(cursor, "ProcessModelVersion");
		ModelIdentifier modelIdentifier = new ModelIdentifier(mid, modelVersion);
		cursor.destroy();
		
		return modelIdentifier;
		
	}
	
	/**
	 * The timestamp is stored as a decimal string, so the 0 left by an early failure becomes "0".
	 */
	private static void putResultsToPipe(IData pipeline, long timeStamp, String message, String status) {
		IDataCursor cursor = pipeline.getCursor();
				
		IDataUtil.put(cursor, "Timestamp", String.valueOf(timeStamp));
		IDataUtil.put(cursor, "message", message);	
		IDataUtil.put(cursor, "status", status);	
		
		cursor.destroy();		
	}
	
	/**
	 * Processing order is local apply first, then the optional broadcast. A ProcessException from
	 * handleModelControl stops the broadcast and reaches the caller's catch.
	 */
	private static void completeEnablementChange(ModelIdentifier modelIdentifier, IData data)  throws ProcessException {
		// Handle the change here
		ModelManager.handleModelControl(data);
		
		// Broadcast to the other servers unless this is a single-server model outside a cluster
		PRTFragmentDef eFrag = ModelIndexer.getFirstFragforMid(modelIdentifier);
		// The broadcast is skipped only when a fragment exists, is marked singleServer, and this
		// server is not in a cluster. With no fragment, or with singleServer false, the broadcast
		// always happens. With singleServer true, it happens only when isInCluster is true.
		if (eFrag == null || eFrag.singleServer == false || Storage.isInCluster)
		{
			IDataCursor cursor = data.getCursor();
			// SERVERID is added after the local apply, so the local handleModelControl never sees
			// it. Receivers compare it with their own id to skip their own changes.
			IDataUtil.put(cursor, "SERVERID", StorageJDBC.getServerId());
			cursor.destroy();
			
			// The event name built here matches the key that handleEnablementChange reads.
			EventPublish.broadcastControlEvent(data, IFC+":EnableRequest");
		}	
	}

	// --- <<IS-END-SHARED>> ---
}

// --- <<IS-START-SHARED>> ---


// --- <<IS-END-SHARED>> ---
