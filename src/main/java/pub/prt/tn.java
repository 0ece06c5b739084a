/*
 * Links business documents to process instances by their ConversationID: it maps a ConversationID
 * to a process correlation, looks up or deletes the process found through it, reads a named role
 * from ProcessData, and passes documents to TNDispatcher for matching or dispatch. Each service
 * changes the caller's pipeline in place, adding the keys that the correlation services expect and
 * removing them afterwards. deleteByCID runs getPIDforCID first and depends on the lookup having
 * left ProcessInstanceID in the pipeline. Failures are rethrown through ServiceUtils.rethrow,
 * except in matchBizDoc, which reports a ProcessException as errorMessage.
 */
package pub.prt;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.event.BizDocEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.tn.TNDispatcher;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.ArrayUtils;

public class tn
{
	private final static String IFC = "pub.prt.tn";

// -----( SSN : deleteByCID )

	public static final void deleteByCID (IData pipeline)
        throws ServiceException
	{
	    // --- <<IS-START(deleteByCID)>> ---
	    getPIDforCID(pipeline);
	    
	    IDataCursor pipeCursor = pipeline.getCursor();
	    
	    try {
			// If the lookup found no process for the ConversationID, this fails with EXC_TN_NOPID
			// before anything is deleted.
			if (IDataUtil.get(pipeCursor, "ProcessInstanceID") == null)
			    throw new ProcessException(PRTExceptionConstants.EXC_TN_NOPID, ArrayUtils.ary((Object[])null));
			
			// deleteProcess receives the whole pipeline, including ProcessInstanceID; the key is
			// removed afterwards so it does not stay in the caller's pipeline.
			Service.doInvoke("pub.prt.admin", "deleteProcess", pipeline);
			IDataUtil.remove(pipeCursor, "ProcessInstanceID");
			
	    } catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "deleteByCID");
	    } finally {
			pipeCursor.destroy();
	    }
	    // --- <<IS-END>> ---

	                
	}



	public static final void getPIDforCID (IData pipeline)
        throws ServiceException
	{
	    // --- <<IS-START(getPIDforCID)>> ---
	    IDataCursor pipeCursor = pipeline.getCursor();
	    
	    try {
	    	String cid = ServiceUtils.getRequiredParam(pipeline, "ConversationID");
	    
	    	// doInvoke is given the pipeline itself, so the lookup inputs are added to it
	    	// directly.
	    	IDataUtil.put(pipeCursor, "ProcessCorrelationID", cid);
	    	IDataUtil.put(pipeCursor, "MappingType", "TN");
	    	IDataUtil.put(pipeCursor, "CreateIfMissing", "false");	
	    
	    	Service.doInvoke("pub.prt.correlate", "lookupCorrelation", pipeline);
	    
	    	// Removing the helper keys and the Created output leaves only the lookup's other
	    	// results for the caller.
	    	IDataUtil.remove(pipeCursor, "ProcessCorrelationID");
	    	IDataUtil.remove(pipeCursor, "MappingType");
	    	IDataUtil.remove(pipeCursor, "CreateIfMissing");
	    	IDataUtil.remove(pipeCursor, "Created");
	    
	    } catch(Exception e) {
	    	ServiceUtils.rethrow(e, IFC, "getPIDforCID");
	    } finally {
	    	pipeCursor.destroy();
	    }
	    // --- <<IS-END>> ---

	                
	}



	public static final void mapCIDtoPID (IData pipeline)
        throws ServiceException
	{
	    // --- <<IS-START(mapCIDtoPID)>> ---
	    String cid = ServiceUtils.getRequiredParam(pipeline, "ConversationID");
	    
	    IDataCursor pipeCursor = pipeline.getCursor();
	    
	    try {
	    	// As in getPIDforCID, the correlation inputs go straight into the pipeline passed to
	    	// doInvoke and are removed once it returns.
	    	IDataUtil.put(pipeCursor, "ProcessCorrelationID", cid);
	    	IDataUtil.put(pipeCursor, "MappingType", "TN");
	       
	    	Service.doInvoke("pub.prt.correlate", "establishCorrelation", pipeline);
	    	
	    	IDataUtil.remove(pipeCursor, "ProcessCorrelationID");
	    	IDataUtil.remove(pipeCursor, "MappingType");
	    	
	    } catch (Exception e) {
	    	ServiceUtils.rethrow(e, IFC, "mapCIDtoPID");
	    } finally {
	    	pipeCursor.destroy();
	    }
	    // --- <<IS-END>> ---

	                
	}



	public static final void getRoleInfo (IData pipeline)
        throws ServiceException
	{
	    // --- <<IS-START(getRoleInfo)>> ---
	    String rname = ServiceUtils.getRequiredParam(pipeline, "roleName");
	    IData pdata = (IData)ServiceUtils.getRequiredObject(pipeline, "ProcessData");
	    
	    // get the Roles document from the ProcessData pipeline
	    IDataCursor pdataCursor = pdata.getCursor();
	    // ProcessData is required but its Roles document is optional; without it, no roleInfo is
	    // written.
	    IData roles = IDataUtil.getIData (pdataCursor, "Roles");
	    pdataCursor.destroy();
	
	    if (roles != null) {
	    	IDataCursor rolesCursor = roles.getCursor();
	    	IDataCursor pipeCursor = pipeline.getCursor();
	    
	     	// If Roles has no entry under rname, roleInfo is put with a null value.
	     	IDataUtil.put(pipeCursor, "roleInfo", IDataUtil.get(rolesCursor, rname));
	    	rolesCursor.destroy();
	    	pipeCursor.destroy();
	    }
	    // --- <<IS-END>> ---

	                
	}



	public static final void handleBizDoc (IData pipeline)
        throws ServiceException
	{
	IDataCursor pipeCursor = pipeline.getCursor();
	
	// This flag is read first, so an ignored document needs no bizdoc, ConversationID or model
	// inputs.
	Boolean ign = IDataUtil.getBoolean( pipeCursor, "prtIgnoreDocument" );
	// A missing prtIgnoreDocument reads as false, so the document is handled.
	if (Boolean.TRUE.equals(ign)) {
		pipeCursor.destroy();
		return;
	}
	
	String cid = (String)IDataUtil.get(pipeCursor, "ConversationID");
	        
	ModelIdentifier modelIdentifier = new ModelIdentifier(
	        IDataUtil.getString(pipeCursor, "ProcessModelID"),
	        IDataUtil.getString(pipeCursor, "ProcessModelVersion"));
	
	// done with pipeline
	pipeCursor.destroy();
	        
	// extract the biz doc from the pipeline   
	BizDocEnvelope bizdoc = (BizDocEnvelope)ServiceUtils.getRequiredObject(pipeline, "bizdoc");
	        
	try {
	        // persist the doc to the biz doc store
	    PreRoutingFlags flags = (PreRoutingFlags) ValuesEmulator.get( pipeline, "flags" );
	    // Without flags the option is "no", so the document is not stored; for example, flags null
	    // gives "no" and the insert is skipped. A document that is already persisted is never
	    // inserted again.
	    String persistOption = (flags!=null) ? flags.getPersist() : "no";
	    if (!bizdoc.isPersisted() && !"no".equals( persistOption ))
	        BizDocStore.insertDocument(bizdoc, false);
	        
	        // Dispatch
	    IData outPipe = TNDispatcher.handleBizDoc(bizdoc, cid, modelIdentifier);
	    // Any values the dispatcher returns are merged into the caller's pipeline.
	    if (outPipe != null)
	        IDataUtil.merge(outPipe, pipeline);
	    } catch (Exception e) {
	        ServiceUtils.rethrow(e, "pub.prt.tn", "handleBizDoc");
	    }
	}



	public static final void matchBizDoc (IData pipeline)
        throws ServiceException
	{
	// --- <<IS-START(matchBizDoc)>> ---
	    BizDocEnvelope bizDoc = (BizDocEnvelope) ServiceUtils.getRequiredObject( pipeline, "bizdoc" );
	    IDataCursor pipeCursor = pipeline.getCursor();
	    String useThisMid = (String) IDataUtil.get( pipeCursor, "useThisMid" );
	    Boolean requireStart = IDataUtil.getBoolean( pipeCursor, "requireStart" );
	    try {
	        // useThisMid and requireStart may be missing and are passed on as null; the model
	        // version is always null here.
	        TNDispatcher.MatchResult match = TNDispatcher.matchBizDoc( bizDoc, new ModelIdentifier( useThisMid, null ), requireStart );
	        BizDocEvent bizDocEvent = match.toEvent();
	        IDataUtil.put( pipeCursor, "modelId", bizDocEvent.getModelId() );
	        IDataUtil.put( pipeCursor, "trackCount", bizDocEvent.getTrackCount() );
	    } catch (ProcessException e) {
	        // Only a ProcessException is turned into errorMessage, and modelId and trackCount are
	        // then not set; other exceptions leave the service.
	        IDataUtil.put( pipeCursor, "errorMessage", e.getMessage() );
	    } finally {
	        pipeCursor.destroy();
	    }
	// --- <<IS-END>> ---

	                
	}
}
