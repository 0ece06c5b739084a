/*
 * Classifies an incoming document as NEW, DUPLICATE or IN_DOUBT and writes the result under
 * "status" in the pipeline. When duplicate checking is switched off, the result is always NEW.
 * Otherwise the trigger name is mapped to a process model. The document's uuid is then looked up
 * together with that model, and the stored audit status decides the outcome. An ISRuntimeException
 * during the check also gives NEW, while any other failure is rethrown as a service error.
 */
package wm.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class duplicate
{

	public static void checkDuplicates (IData pipeline)
        throws ServiceException,
               ISRuntimeException
	{
		String dtd = null;
		String uuid = null; 
		IDataCursor pipelineCursor = pipeline.getCursor();	
		try {
		    if (!PRTProperties.checkDuplicates) {
		      IDataUtil.put(pipelineCursor, STATUS_KEY, NEW_STR);
		    } else {
		      String trg=null;
		      dtd = IDataUtil.getString(pipelineCursor, "documentTypeName");
		      uuid = IDataUtil.getString(pipelineCursor, "uuid");
		      trg = IDataUtil.getString(pipelineCursor, "triggerName");
		      // Only the first model matched to the trigger is used.
		      ModelIdentifier modelIdentifier = ModelIndexer.identifyTrigger(trg)[0].getModelIdentifier();

		      if (modelIdentifier == null || modelIdentifier.isNull()) {
		        throw new ServiceException("Model id is null");
		      }
		      
		      String[] res = StorageJDBC.getPidUUIDXRef(uuid, modelIdentifier);
		      JL.logGeneral(5, PRTMessageConstants.DUP_CHK_BEGIN, new Object[]{dtd, uuid});
		      // No cross-reference record means this uuid has not been seen for this model.
		      if (res == null) {
		        IDataUtil.put(pipelineCursor, STATUS_KEY, NEW_STR);
		      } else {
		        // The fifth column holds the audit status; only "C" or "W" count as a confirmed
		        // duplicate, and any other value gives IN_DOUBT.
		        String auditStatus = res[4].trim();
		        if ("C".equals(auditStatus) || "W".equals(auditStatus)) {
		          IDataUtil.put(pipelineCursor, STATUS_KEY, DUPLICATE_STR); 
		        } else {
		          IDataUtil.put(pipelineCursor, STATUS_KEY, IN_DOUBT_STR);
		        }
		      }
		    }
		    // log the duplicate check status
		    JL.logGeneral(5, PRTMessageConstants.DUP_CHK_END, new Object[]{dtd, uuid, IDataUtil.getString(pipelineCursor, STATUS_KEY)});
		} catch (ISRuntimeException e) {
		  JL.logGeneral(5, PRTMessageConstants.DUP_CHK_ISEXP, new Object[]{dtd, uuid});
		  // The check could not be made; treat the document as "NEW"
		  IDataUtil.put(pipelineCursor, STATUS_KEY, NEW_STR);
		} catch (Exception e) {
		  ServiceUtils.rethrow(e, "wm.prt.duplicate", "checkDuplicates");	
		} finally {
		  pipelineCursor.destroy();
		}
	}

	private final static String STATUS_KEY = "status";
	private final static String IN_DOUBT_STR = "IN_DOUBT";
	private final static String NEW_STR = "NEW";
	private final static String DUPLICATE_STR = "DUPLICATE";
}
