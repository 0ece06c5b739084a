package pub.prt;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSService;

public class log
{

// -----( SSN : logActivityMessages )

	public static void logActivityMessages (IData pipe)
        throws ServiceException
	{
	    // --- <<IS-START(logActivityMessages)>> ---
	    try {
	    	IDataCursor pipeCursor = pipe.getCursor();
	    	String fullMessage = IDataUtil.getString(pipeCursor, "FullMessage");
	    	String briefMessage = IDataUtil.getString(pipeCursor, "BriefMessage");
	    	IData processData = IDataUtil.getIData(pipeCursor, "ProcessData");
	    	pipeCursor.destroy();
	    	
	    	// get the entry type, will map to an integer
	    	String entryTypeStr = ServiceUtils.getRequiredParam(pipe, "EntryType");
	    	// The EntryType text is required and is turned into the numeric code the audit log
	    	// stores.
	    	int entryType = PRTConstants.getEntryType(entryTypeStr);
	    	
	    	// obtain the user if we have one
	    	String user = null;
	    	// Runs without a user context leave user null, and the entry is still logged.
	    	if (Service.getUser() != null)
	    	    user  = Service.getUser().getName();
	    	
	    	// we may have event data, or we may have to try and figure out
	    	// activity instance info for the calling service
	    	if (processData != null) {
	    		// With ProcessData the message is tied to that process step; without it, only the
	    		// calling service name is recorded.
	    		AuditLogging.logActivityMessage(entryType, briefMessage, fullMessage, user, processData);
	    	} else {
	    		String serviceName = null;
	    		NSService service = Service.getCallingService();
	    		// A top-level call has no calling service, so serviceName stays null.
	    		if (service != null)
	    			serviceName = service.toString();
	    		AuditLogging.logActivityMessageForNonProcess(entryType, briefMessage, fullMessage, serviceName, user);
	    	}
	    		
	    } catch (ServiceException e) {
	    	// Only ServiceException is caught and rewrapped; runtime exceptions from the logging
	    	// calls pass through unchanged.
	    	ServiceUtils.rethrow(e, "pub.prt.log", "logActivityMessages");
	    }
	    // --- <<IS-END>> ---

	                
	}



	/**
	 * Both inputs are required. The custom ID is audited first and then saved, so a failed save
	 * can leave an audit entry with no stored ID.
	 */
	public static void logCustomId (IData pipe)
        throws ServiceException
	{
	    // --- <<IS-START(logCustomId)>> ---
	    try {
	    	// get service inputs
	    	String pid = ServiceUtils.getRequiredParam(pipe, "ProcessInstanceID");
	    	String customID = ServiceUtils.getRequiredParam(pipe, "customID");
	    	
	    	// audit and save to storage
	    	AuditLogging.logCustomId(pid, customID);
	    	Storage.saveCustomID(pid, customID);
	    } catch (Exception e) {
	    	ServiceUtils.rethrow(e, "pub.prt.log", "logCustomId");
	    }
	    // --- <<IS-END>> ---

	                
	}
}
