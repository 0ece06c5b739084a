/*
 * Receives pipelines from triggers or from direct invocation and routes them into the process
 * runtime. Each public handler gets a document out of the incoming pipeline. It finds the process
 * fragment either from the current trigger name, through ModelIndexer and Storage, or from an
 * explicit FragmentID, checks that the needed document is present, and passes everything to
 * StepDispatcher or to a timeout handler. The trigger-driven handle variants and the invoke
 * variants share private workers that parse the document fields. The invoke variants, apart from
 * invokeSubprocessDone, merge the worker's result back into the caller's pipeline, while the
 * trigger variants drop it. Most handlers convert failures through ServiceUtils.rethrow, tagged
 * with IFC and the service name; handleEDAEvent instead records the error in the pipeline, and
 * handleTimeout logs it and requests that the instance fail.
 */
package wm.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.FragmentIdentifier;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepDispatcher;
import com.wm.app.prt.StepDispatcherAgent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.timer.JoinTimeout;
import com.wm.app.prt.timer.ProcessTimeout;
import com.wm.app.prt.timer.StepTimeout;
import com.wm.app.prt.util.EDAUtils;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.ProcessData;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ArrayUtils;
import com.wm.util.StringUtils;

/**
* Public services contained in this namespace are intended to be started from
* triggers.
*
*/
public class dispatch
{
   /*==========================================================================*\
    *                             Private Constants                            *
   \*==========================================================================*/
   
   private static final String IFC = "wm.prt.dispatch";
   /**
    * Pipeline key read by handlePublishedInput; its value is compared to "true" after
    * lower-casing, so "TRUE" or "True" also turn debug on.
    */
   private static final String DEBUG = "debug";
   /**
    * Key under which handleEDAEvent stores the exception message inside the _dbgerror document it
    * builds.
    */
   private static final String MESSAGE = "message";
   
   /*==========================================================================*\
    *                              Public Services                             *
   \*==========================================================================*/
   
   /**
    * Receive document from a trigger, find the associated process fragment,
    * start the process fragment and return the results of the process.
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    */
   public static final void handleRequestReply (IData pipe) throws ServiceException
   {
      boolean debug = false;
      // Only ProcessException is caught here and converted through ServiceUtils.rethrow under the
      // handleRequestReply name; runtime failures propagate as thrown.
      try
      {
         IDataCursor pipeCur = pipe.getCursor ();
         IData businessPipe = null;

         businessPipe = JMSUtils.getPipe (pipe);

         // All later reads use the business pipeline returned by JMSUtils.getPipe, so the cursor
         // on the outer pipeline is destroyed right away.
         IDataCursor businessPipeCur = businessPipe.getCursor ();
         pipeCur.destroy ();
         
         String dtd = null;
         IData doc = null;
         
         // The trigger currently running this service decides which fragment starts; with no
         // trigger name the call fails with EXC_DISP_NOTRIG, and the open cursor is destroyed
         // before throwing.
         String trg = IntegrationServer.getTriggerName ();     
         if (trg == null)
         {
            businessPipeCur.destroy ();
            throw new ProcessException (PRTExceptionConstants.EXC_DISP_NOTRIG);
         }
         
         // identifyTrigger gives the fragment identifiers registered for this trigger, and
         // Storage.whichModelEnabled chooses one of them; a null choice ends in EXC_DISP_NOMOD
         // naming the trigger.
         FragmentIdentifier fragmentIdentifier =
          Storage.whichModelEnabled (ModelIndexer.identifyTrigger (trg));

         if (fragmentIdentifier == null)
         {
            businessPipeCur.destroy ();
            throw new ProcessException (
               PRTExceptionConstants.EXC_DISP_NOMOD,
               ArrayUtils.ary (trg)
            );
         }
               
         // Only the first entry of the business pipeline is used: its key becomes dtd and its
         // value the document, so a pipeline holding one entry "a:Order" maps to dtd "a:Order". An
         // empty pipeline leaves both null, and they are passed on as null.
         if (businessPipeCur.first ())
         {
            dtd = businessPipeCur.getKey ();
            doc = (IData) businessPipeCur.getValue ();
         }
         
         businessPipeCur.destroy ();
         
         // docType and docContent start as the received pair and are replaced only when the
         // document is a WebserviceRequest wrapper.
         String docType = dtd;
         IData docContent = doc;
         String operation = null;
            
         // if webservices producer is used, we need to get the document type
         // and its content out of the WebserviceRequest idata         
         if ((dtd != null) && (dtd.equals ("wm.prt.webservices:WebserviceRequest")))
         {
            IDataCursor docCursor = doc.getCursor ();
            docType = (String) IDataUtil.get (docCursor, "DocType");
            docContent = (IData) IDataUtil.get (docCursor, "DocData");
            // The wrapper's _env entry is copied into DocData, replacing any _env already there,
            // so the envelope travels with the unwrapped content.
            IData envelope = (IData) IDataUtil.get (docCursor, "_env");
            IDataCursor docContentCursor = docContent.getCursor ();
            IDataUtil.remove (docContentCursor, "_env");
            IDataUtil.put (docContentCursor, "_env", envelope);
            docContentCursor.destroy ();
            // operation is set only for wrapped requests; for plain documents it stays null when
            // handed to handleNativeDoc.
            operation = IDataUtil.getString (docCursor, "OperationName");
            docCursor.destroy ();
         }

         // Compared with handlePublishedInput, this call passes null for the filter and the start
         // time, and false where that method passes isSignal, so request-reply documents are not
         // dispatched as signals.
         IData outPipe = StepDispatcher.handleNativeDoc
          (fragmentIdentifier.getModelIdentifier (), fragmentIdentifier.getFragmentId (),
          docType, docContent, null, null, null, null, null, operation, debug, null, -1, -1, null, true, false);
         
         // A non-null result is merged into the caller's pipeline so it is returned as the reply;
         // a null result leaves the pipeline as it was.
         if (outPipe != null)
         {
            IDataUtil.merge (outPipe, pipe);
         }
      }
      catch (ProcessException e)
      {
         ServiceUtils.rethrow (e, IFC, "handleRequestReply");
      }
   }
   
   /**
    * Starts a process step at the specified instance.
    *
    * <table border="1" cellspacing="0" cellpadding="2">
    * <thead><tr><th>Parameter</th><th>Type</th><th>Description</th></tr></thead>
    * <tbody>
    * <tr><td valign="top">ProcessInstanceID</td>
    *     <td valign="top">java.lang.String</td>
    *     <td valign="top">Unique instance identifier</td></tr>
    * <tr><td valign="top">TargetStepID</td>
    *     <td valign="top">java.lang.String</td>
    *     <td valign="top">Target Step</td></tr>
    * <tr><td valign="top">$$$event$$$</td>
    *     <td valign="top">Event</td>
    *     <td valign="top">Optional event</td></tr>
    * <tr><td valign="top">UseOptimizeVolatileTracking</td>
    *     <td valign="top">java.lang.String</td>
    *     <td valign="top">Flag to derive volatile tracking from the target step</td></tr>
    * <tr><td valign="top">InputExec</td>
    *     <td valign="top">java.lang.String</td>
    *     <td valign="top">Input execution flag</td></tr>
    * <tr><td valign="top">ProcessModelID</td>
    *     <td valign="top">java.lang.String</td>
    *     <td valign="top">Unique model identifier</td></tr>
    * <tr><td valign="top">ProcessModelVersion</td>
    *     <td valign="top">java.lang.String</td>
    *     <td valign="top">Version number of the model version</td></tr>
    * </tbody>
    * </table>
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    */
   public static final void dispatchStep (IData pipe) throws ServiceException
   {
      // startTime stays null unless performance collection is enabled, and it is handed to
      // synchRun as it is.
      java.util.Date startTime = null;

      if (PerformanceCollector.isPerfCollectionEnabled ())
      {
         startTime = new java.util.Date ();
      }

      // ProcessInstanceID and TargetStepID are required through ServiceUtils.getRequiredParam,
      // while the event and the two flags are optional reads from the same pipeline.
      String pid = ServiceUtils.getRequiredParam (pipe, "ProcessInstanceID");
      String tgt = ServiceUtils.getRequiredParam (pipe, "TargetStepID");
      IDataCursor pipeCursor = pipe.getCursor ();
      Event evt = (Event) IDataUtil.get (pipeCursor, "$$$event$$$");
      boolean useOptimizeVolatileTracking =
       IDataUtil.getBoolean (pipeCursor, "UseOptimizeVolatileTracking");
      boolean inputExec =
       IDataUtil.getBoolean (pipeCursor, "InputExec");

      pipeCursor.destroy ();
      // The model identifier and the fragment and step lookups are built before the try block, so
      // failures in them are not routed through ServiceUtils.rethrow under the dispatchStep name.
      ModelIdentifier modelIdentifier = new ModelIdentifier (
       ServiceUtils.getRequiredParam (pipe, "ProcessModelID"),
       ServiceUtils.getRequiredParam (pipe, "ProcessModelVersion"));

      // The fragment holding TargetStepID is found first, and the step definition is then taken
      // from that fragment by the same id.
      PRTFragmentDef fdef = ModelIndexer.getFragmentForStep (modelIdentifier, tgt);

      BaseStep targetDef = fdef.getStep (tgt);

      // Any exception from the QoS lookup through the agent run is converted by the catch below
      // under the dispatchStep name.
      try
      {
         // get QoS for this model
         QualityOfService qos = Storage.getModelQoS (modelIdentifier);
         boolean volatileTracking;

         // determine if we even need to optimize volatile tracking
         if (useOptimizeVolatileTracking)
         {
            // With UseOptimizeVolatileTracking set, the model's QoS decides volatile tracking for
            // this particular target step; otherwise the model-wide isVolatileTracking value
            // applies.
            volatileTracking =
             qos.optimizeVolatileTracking (targetDef);
         }
         else
         {
            volatileTracking = qos.isVolatileTracking ();
         }

         // The agent gets the instance, fragment, step, optional event, the tracking decision, the
         // QoS and the InputExec flag; synchRun is called directly in this service, with
         // isOptimizeLocally from the same QoS.
         StepDispatcherAgent sda =
           new StepDispatcherAgent (pid, fdef, targetDef, tgt, evt,
                                    volatileTracking, qos, inputExec);
         sda.synchRun (qos.isOptimizeLocally (), startTime);
      }
      catch (Exception e)
      {
         ServiceUtils.rethrow (e, IFC, "dispatchStep");
      }
   }
   
   /**
    * Extracts the transition document from the business pipeline and continues
    * the process.
    *
    * - If the pipeline contains a ProcessTransition or ProcessTransitionVol document,
    * that document is used.
    *
    * - Otherwise the business pipeline itself is used directly.
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    * @throws  ISRuntimeException
    */
   public static final void handleTransition (IData pipe)
       throws ServiceException, ISRuntimeException

   {
      // startTime is set only when performance collection is enabled; otherwise null is passed to
      // StepDispatcher.handleTransition.
      java.util.Date startTime = null;

      if (PerformanceCollector.isPerfCollectionEnabled ())
      {
         startTime = new java.util.Date ();
      }

      // JMSUtils.getPipe is called before the try block, so a failure there is not rethrown under
      // the handleTransition name.
      IData businessPipe = JMSUtils.getPipe (pipe);

      try
      {
         IDataCursor businessPipeCursor = businessPipe.getCursor ();

         // ProcessTransition takes precedence; ProcessTransitionVol is looked up only when the
         // first key gives no document.
         IData evt = IDataUtil.getIData (businessPipeCursor, "wm.prt.dispatch:ProcessTransition");

         //Get from one of two documents
         if (evt == null)
         {
            evt = IDataUtil.getIData (businessPipeCursor,
                                      "wm.prt.dispatch:ProcessTransitionVol");
         }

         // The cursor is released before the fallback below, since evt may then become the
         // business pipeline itself.
         businessPipeCursor.destroy ();

         //used if body is neither ProcessTransition nor ProcessTransitionVol
         if (evt == null)
         {
            // With this fallback, evt is non-null whenever businessPipe is, so
            // StepDispatcher.handleTransition always gets a document to work on.
            evt = businessPipe;
         }

         StepDispatcher.handleTransition (evt, startTime);
      }
      catch (ISRuntimeException e)
      {
         // ISRuntimeException is rethrown unchanged ahead of the general catch, so
         // ServiceUtils.rethrow does not wrap it.
         throw (e);
      }
      catch (Exception e)
      {
         ServiceUtils.rethrow (e, IFC, "handleTransition");
      }
   } // handleTransition
   
   
   /**
    * Handle a published document and start the matching process fragment.
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    * @throws  ISRuntimeException
    */
   public static final void handlePublishedInput (IData pipe)
    throws ServiceException, ISRuntimeException
   {
      // Unlike handleRequestReply, this start time is passed on to handleNativeDoc, and it is null
      // when performance collection is off.
      java.util.Date startTime = null;

      if (PerformanceCollector.isPerfCollectionEnabled ())
      {
         startTime = new java.util.Date ();
      }

      // debug and isSignal are decided from the pipeline below; triggeredByJMS decides how the
      // document type is read when no trigger name is given.
      boolean debug                   = false;
      boolean triggeredByJMS          = false;
      boolean isSignal                = false;
      
      try
      {
         triggeredByJMS = JMSUtils.triggeredByJMS ();
         
         IDataCursor pipeCursor = pipe.getCursor ();
         
         // debug flag
         String debugStr = IDataUtil.getString (pipeCursor, DEBUG);
         // A missing key or any other value, such as "yes", leaves debug false.
         debug = (debugStr != null) && debugStr.toLowerCase ().equals ("true");      
         String dtd = null;
         String trg = null;
         IData doc = null;
         // Explicit triggerName, documentType and document entries are read first; when
         // triggerName is present these are used as they are, and the first-entry lookup and
         // signal unpacking are skipped.
         trg = (String) IDataUtil.get (pipeCursor, "triggerName");
         dtd = (String) IDataUtil.get (pipeCursor, "documentType");
         doc = (IData) IDataUtil.get (pipeCursor, "document");         
         // no trigger name given: use the current trigger
         // and grab the first document type
         if (trg == null)
         {
            // With no explicit trigger name, the current trigger's name is used and the document
            // comes from the first pipeline entry.
            trg = IntegrationServer.getTriggerName ();
   
            if (pipeCursor.first ())
            {
               // Under a JMS trigger the document type comes from JMSUtils.getDocumentType rather
               // than the first key, while the document is still the first entry's value.
               if (triggeredByJMS)
               {
                  dtd = JMSUtils.getDocumentType (pipe);
               }
               else
               {
                  dtd = pipeCursor.getKey (); 
               }
               
               doc = (IData) pipeCursor.getValue ();
            }
            
            // Unpack any signals        
            if ("wm.prt.dispatch:Signal".equals (dtd))
            {
               IData innerDoc = JMSUtils.getPipe (doc);
               IDataCursor innerDocCur = innerDoc.getCursor ();
               
               dtd = IDataUtil.getString (innerDocCur, "DocType");
               
               innerDocCur.destroy ();
               isSignal = true;
            }
         }
               
         // The cursor is destroyed before the validation steps, each of which may throw.
         pipeCursor.destroy ();
         
         // trg can still be null here when no explicit name was given and no trigger is running,
         // which ends in EXC_DISP_NOTRIG.
         if (trg == null)
         {
            throw new ProcessException (PRTExceptionConstants.EXC_DISP_NOTRIG);         
         }
         
         // Fails with EXC_DISP_NODOCT when no type was found, or with EXC_DISP_DOCMISS when the
         // document is missing.
         verifyDocAndType (doc, dtd);
       
         // Figure out which model version to run in this node's version set         
         FragmentIdentifier [] fragmentIdentifiers =
          ModelIndexer.identifyTrigger (trg);
         
         // As in handleRequestReply, a null choice among the trigger's fragment identifiers ends
         // in EXC_DISP_NOMOD naming the trigger.
         FragmentIdentifier fragmentIdentifier =
          Storage.whichModelEnabled (fragmentIdentifiers);

         if (fragmentIdentifier == null)
         {
            throw new ProcessException (
               PRTExceptionConstants.EXC_DISP_NOMOD,                  
               ArrayUtils.ary (trg)
            );
         }
         
         // The filter is built from the trigger, the type and the signal flag; in debug mode, when
         // JMSUtils.debugTriggeredByJMS holds for the trigger, JMSUtils.getFilter supplies it
         // instead.
         String filter = StepDispatcher.getFilterString (trg, dtd, isSignal);
         
         // see if this is a test
         if (debug && JMSUtils.debugTriggeredByJMS (trg))
         {
            filter = JMSUtils.getFilter (trg, isSignal, dtd);
         }

         // This call passes the filter, the start time and isSignal, where handleRequestReply
         // passes null, null and false.
         IData outPipe =
          StepDispatcher.handleNativeDoc
          (fragmentIdentifier.getModelIdentifier (), fragmentIdentifier.getFragmentId (),
           dtd, doc, null, null, null, null, filter, null, debug, startTime, -1, -1, null, true, isSignal);
         
         // A non-null result from handleNativeDoc is merged into the caller's pipeline.
         if (outPipe != null)
         {
            IDataUtil.merge (outPipe, pipe);
         }
      }
      catch (ISRuntimeException e)
      {
         throw (e);
      }
      catch (Exception e)
      {
         ServiceUtils.rethrow (e, IFC, "handlePublishedInput");
      }
   } // handlePublishedInput
   
   /**
    * Handles call activity start received through a trigger.
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    * @throws  ISRuntimeException
    */
   public static final void handleCallActivityStart (IData pipe)
    throws ServiceException, ISRuntimeException
   {
      // The start time is taken whether or not performance collection is on, because
      // callActivityStart stores it in the ProcessData stack.
      java.util.Date startTime = new java.util.Date ();
      
      try
      {
         // Throws EXC_DISP_NOTRIG when there is no current trigger name.
         String triggerName = getTriggerName ();
         
         // Only the fragment id of the first identifier registered for the trigger is used;
         // callActivityStart resolves the model version separately from the document's
         // ProcessModelID.
         String fid = getFragIdentifier (triggerName).getFragmentId ();

         // The document is the value of the first entry in the pipeline returned by
         // getInnerDocData.
         IData doc = getInnerDocData (pipe);
         
         IDataCursor docCursor = doc.getCursor ();
         // The envelope is read from the document's own _env entry and passed separately, so
         // callActivityStart can attach it to the inner Data document.
         IData envelope = IDataUtil.getIData (docCursor, "_env");
         docCursor.destroy ();
         
         // Unlike invokeCallActivityStart, the result of callActivityStart is not merged back into
         // the pipeline here.
         callActivityStart (doc, envelope, triggerName, fid, startTime);
      }
      catch (ISRuntimeException e)
      {
         throw e;
      }
      catch (NumberFormatException e)
      {
         // NumberFormatException comes from parsing the Index field in callActivityStart.
         ServiceUtils.rethrow (e, IFC, "handleCallActivityStart");
      }
      catch (ProcessException e)
      {
         ServiceUtils.rethrow (e, IFC, "handleCallActivityStart");
      }
   } // handleCallActivityStart
   
   /**
    * Invoke call activity start for the fragment named by "FragmentID".
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    * @throws  ISRuntimeException
    */
   public static final void invokeCallActivityStart (IData pipe)
    throws ServiceException, ISRuntimeException
   {
      java.util.Date startTime = new java.util.Date ();
      
      try
      {
         IDataCursor pipeCursor = pipe.getCursor ();
         // FragmentID is read straight from the pipeline instead of from a trigger lookup; the
         // whole pipeline serves as the document, and the envelope and trigger name are null.
         String fid = IDataUtil.getString (pipeCursor, "FragmentID");      
         pipeCursor.destroy ();

         IData outPipe = callActivityStart (pipe, null, null, fid, startTime);
         
         if (outPipe != null)
         {
            // A non-null result of the start is merged back so the invoker can see it.
            IDataUtil.merge (outPipe, pipe);
         }
      }
      catch (ISRuntimeException e)
      {
         throw e;
      }
      catch (NumberFormatException e)
      {
         ServiceUtils.rethrow (e, IFC, "invokeCallActivityStart");
      }
      catch (ProcessException e)
      {
         ServiceUtils.rethrow (e, IFC, "invokeCallActivityStart");
      }
   } // invokeCallActivityStart
   
   /**
    * Reads the call-activity fields from doc, picks the enabled model version for ProcessModelID,
    * and starts the child fragment through StepDispatcher.handleSubprocessStart with a ProcessData
    * stack that describes the parent. It needs a non-null doc, a numeric Index and a Data
    * document, and it returns whatever handleSubprocessStart returns.
    */
   private static final IData callActivityStart (IData doc, IData envelope, String triggerName,
                                                 String fid, java.util.Date startTime)
      throws ProcessException, NumberFormatException
   {

      IDataCursor docCursor = doc.getCursor ();      
      
      String modelId =
       IDataUtil.getString (docCursor, "ProcessModelID");
      // The version does not come from the document; Storage.whichModelVersionEnabled supplies it
      // for the given model id.
      ModelIdentifier modelIdentifier = new ModelIdentifier (modelId, Storage.whichModelVersionEnabled (modelId));
      
      String [] ppid =
       IDataUtil.getStringArray (docCursor, "ParentInstanceID");
         
      // getModelIdentifier turns a missing or empty ParentModelVersion into "1".
      ModelIdentifier pmid      =
         getModelIdentifier (docCursor, "ParentModelID", "ParentModelVersion");                           
        
      String [] parentStepId    = IDataUtil.getStringArray (docCursor,
       "ParentStepID");
      
      Integer [] parentStepIter = (Integer[])
       IDataUtil.get (docCursor, "ParentStepIter");
      
      Integer [] parentLoopIter = (Integer[])
       IDataUtil.get (docCursor, "ParentLoopIter");
      
      // ChildInstanceID is later passed as the instance id of the child, so when it is absent null
      // is passed.
      String retryPid =
       IDataUtil.getString (docCursor, "ChildInstanceID");
      
      // ChildRetryCount is 1 when the key is absent.
      int retryCount =
       IDataUtil.getInt (docCursor, "ChildRetryCount", 1);
      
      // Index is required: a missing or non-numeric value makes Integer.parseInt throw
      // NumberFormatException, which both callers convert through ServiceUtils.rethrow.
      int subprocessIndex =
       Integer.parseInt (IDataUtil.getString (docCursor, "Index"));
      
      // Boolean.valueOf is true only for "true" in any letter case, so a missing NeedsReply, or
      // "yes", gives false.
      boolean needsReply =
       (Boolean.valueOf (IDataUtil.getString (
         docCursor, "NeedsReply"))).booleanValue ();
      
      IData data = IDataUtil.getIData (docCursor, "Data");
      
      boolean debug = IDataUtil.getBoolean (docCursor, "IsDebug");
      
      // All fields are read before the cursor is destroyed; nothing below reads from doc again.
      docCursor.destroy ();
      // Data must be present, or EXC_DISP_DOCMISS is raised with a null type argument.
      verifyDoc (data, null);
      
      // When modelIdentifier.isNull() holds or fid is null, EXC_DISP_NOMOD is raised naming the
      // trigger, which is null on the invoke path.
      if (!modelIdentifier.isNull () && fid != null)
      {
         // add in the envelope
         if (envelope != null)
         {
            // A given envelope is stored under _env in Data, overwriting any entry already there.
            IDataCursor innerDocCursor = data.getCursor ();
            IDataUtil.put (innerDocCursor, "_env", envelope);
            innerDocCursor.destroy ();
         }
            
         // 1 marks a call activity
         ProcessData stack = 
          new ProcessData (null, ppid, pmid,
           parentStepId, 1, null, subprocessIndex,
           needsReply, parentStepIter, parentLoopIter, retryCount, startTime, debug);
            
         // handleSubprocessStart(pid, modelIdentifier, fid, document, data, parent, filter, isDebug)
         // the pid is the retry pid
         return StepDispatcher.handleSubprocessStart
          (retryPid, modelIdentifier, fid, null,
            data, stack, null, debug);
      }
      else
      {
         throw new ProcessException
         (PRTExceptionConstants.EXC_DISP_NOMOD,  
          ArrayUtils.ary (triggerName));         
      }
   } // callActivityStart
   
   /**
    * Handle call activity return received through a trigger.
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    * @throws  ISRuntimeException
    */
   public static final void handleCallActivityReturn (IData pipe)
    throws ServiceException, ISRuntimeException
   {
      // startTime stays null unless performance collection is on; it is used only for the CPU-time
      // record in callActivityReturn.
      java.util.Date startTime = null;
      
      if (PerformanceCollector.isPerfCollectionEnabled ())
      {
         startTime = new java.util.Date ();
      }      
      
      try
      {
         String triggerName = getTriggerName ();
         
         // Only the fragment id is taken from the trigger; the parent's model identifier comes
         // from the document fields.
         String fid = getFragIdentifier (triggerName).getFragmentId ();

         IData doc = getInnerDocData (pipe);
         
         // The return data of callActivityReturn is dropped here, while invokeCallActivityReturn
         // merges it.
         callActivityReturn (doc, triggerName, fid, startTime);
      }
      catch (ISRuntimeException e)
      {
         throw e;
      }
      catch (NumberFormatException e)
      {
         ServiceUtils.rethrow (e, IFC, "handleCallActivityReturn");
      }
      catch (ProcessException e)
      {
         ServiceUtils.rethrow (e, IFC, "handleCallActivityReturn");
      }
   } // handleCallActivityReturn
   
   /**
    * Invoke call activity return for the fragment named by "FragmentID".
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    * @throws  ISRuntimeException
    */
   public static final void invokeCallActivityReturn (IData pipe)
    throws ServiceException, ISRuntimeException
   {
      java.util.Date startTime = null;
      
      if (PerformanceCollector.isPerfCollectionEnabled ())
      {
         startTime = new java.util.Date ();
      }      
      
      try
      {
         IDataCursor pipeCursor = pipe.getCursor ();
         String fid = IDataUtil.getString (pipeCursor, "FragmentID");      
         pipeCursor.destroy ();

         // The pipeline itself is the document and the trigger name is null, so a failed model
         // check reports a null name.
         IData outPipe = callActivityReturn (pipe, null, fid, startTime);
         
         if (outPipe != null)
         {
            IDataUtil.merge (outPipe, pipe);
         }         
      }
      catch (ISRuntimeException e)
      {
         throw e;
      }
      catch (NumberFormatException e)
      {
         ServiceUtils.rethrow (e, IFC, "invokeCallActivityReturn");
      }
      catch (ProcessException e)
      {
         ServiceUtils.rethrow (e, IFC, "invokeCallActivityReturn");
      }
   } // invokeCallActivityReturn
   
   /**
    * Reads the child's completion fields and routes them by Status: the ended status resumes the
    * parent through handleSubprocessReturn, the escalate-event status forwards Data through
    * handleSubprocessEvent, and any other status goes to handleSubprocessDone. Only the ended
    * branch produces a non-null result.
    */
   private static final IData callActivityReturn (IData doc, String triggerName, String fid,
                                                  java.util.Date startTime)
      throws ProcessException, NumberFormatException
   {

      IData returnData = null;
      
      IDataCursor docCursor = doc.getCursor ();

      String pid =
       IDataUtil.getString (docCursor, "ProcessInstanceID");
      
      String ppid =
        IDataUtil.getString (docCursor, "ParentInstanceID");
         
      ModelIdentifier parentModelIdentifier =
       getModelIdentifier (docCursor, "ParentModelID", "ParentModelVersion");                           
        
      String parentStepId =
        IDataUtil.getString (docCursor, "ParentStepID");
      
      // ParentStepIter stays -1 when absent but must be numeric when present; for example "3"
      // gives 3, and "x" throws NumberFormatException.
      int parentStepIter = -1;      
      String parentStepIterStr =
       IDataUtil.getString (docCursor, "ParentStepIter");
      if (parentStepIterStr != null)
      {
         parentStepIter =
          Integer.parseInt (parentStepIterStr);
      }
      
      int childRetryCount =
       IDataUtil.getInt (docCursor, "ChildRetryCount", 1);
      
      // The cast needs Status stored as an Integer object; its value is then compared with equals
      // against the status constants below.
      Integer status =
       (Integer) IDataUtil.get (docCursor, "Status");
      
      boolean escalateFailure = 
       IDataUtil.getBoolean (docCursor, "EscalateFailure");
      
      // Index follows the same rule as ParentStepIter: -1 when absent, parsed when present.
      int subprocessIndex = -1;
      String subprocessIndexStr = 
       IDataUtil.getString (docCursor, "Index");
      if (subprocessIndexStr != null)
      {
         subprocessIndex =
          Integer.parseInt (subprocessIndexStr);
      }
      
      String subprocessModelId =
       IDataUtil.getString (docCursor, "SubprocessModelId");
      
      // Data is held as a plain Object because the escalate-event branch forwards it uncast; the
      // other branches cast it to IData.
      Object data = IDataUtil.get (docCursor, "Data");
      
      docCursor.destroy ();
      
      // The check uses the parent's model identifier here, since the return is delivered to the
      // parent instance ppid.
      if (!parentModelIdentifier.isNull () && fid != null)
      {
         if (status.equals (AuditStatus.ENDED_INT))
         {
            // A missing Data becomes an empty document, so handleSubprocessReturn gets a non-null
            // IData.
            if (data == null)
            {
               data = IDataFactory.create ();
            }
            
            returnData =
             StepDispatcher.handleSubprocessReturn
              (parentModelIdentifier, fid, null, (IData) data, ppid, parentStepId,
               subprocessIndex, parentStepIter, subprocessModelId);
         }
         else if (status.equals (PRTConstants.KEY_SP_STATUS_ESCALATE_EVENT))
         {
            StepDispatcher.handleSubprocessEvent
             (ppid, parentModelIdentifier, fid, parentStepId, data);
         }
         else
         {
            // Same defaulting for the done path, where Data is passed on as the child's result
            // data.
            if (data == null)
            {
               data = IDataFactory.create ();
            }
                     
            StepDispatcher.handleSubprocessDone (
             parentModelIdentifier, ppid, fid, parentStepId, pid, childRetryCount,
             status, (IData) data, escalateFailure);
         }
         
         // CPU time is booked against the parent instance ppid, from the startTime the caller set
         // when collection was on at entry.
         if (PerformanceCollector.isPerfCollectionEnabled ())
         {
            // add in the instance CPU time
            PerformanceCollector.addInstanceCPUTime (ppid, parentModelIdentifier, 
             startTime, new java.util.Date ());
         }         
      }
      else
      {
         throw new ProcessException
         (PRTExceptionConstants.EXC_DISP_NOMOD,  
          ArrayUtils.ary (triggerName));         
      }
      
      // Null unless the ended-status branch ran.
      return returnData;
   } // callActivityReturn
   
   /**
    * Handles Subprocess start received through a trigger.
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    * @throws  ISRuntimeException
    */
   public static final void handleSubprocessStart (IData pipe)
    throws ServiceException, ISRuntimeException
   {
      // Taken whether or not collection is on, since subprocessStart stores it in the ProcessData
      // stack.
      java.util.Date startTime = new java.util.Date ();
      
      try
      {
         String triggerName = getTriggerName ();
         
         // this name will be used to look up valid model identifiers
         String fid = getFragIdentifier (triggerName).getFragmentId ();

         IData doc = getInnerDocData (pipe);
         
         IData envelope = null;
         
         // Under a JMS trigger the envelope is the message header from JMSUtils.getHeader;
         // otherwise it is the document's own _env entry.
         if (JMSUtils.triggeredByJMS ())
         {
            envelope = JMSUtils.getHeader (pipe); 
         }
         else
         {
            IDataCursor docCursor = doc.getCursor ();
            envelope = IDataUtil.getIData (docCursor, "_env");
            docCursor.destroy ();
         }
         
         // As in the other trigger handlers, the start result is not merged into the pipeline.
         subprocessStart (doc, envelope, triggerName, fid, startTime);
      }
      catch (ISRuntimeException e)
      {
         throw (e);
      }
      catch (NumberFormatException e)
      {
         ServiceUtils.rethrow (e, IFC, "handleSubprocessStart");
      }
      catch (ProcessException e)
      {
         ServiceUtils.rethrow (e, IFC, "handleSubprocessStart");
      }
   } // handleSubprocessStart
   
   /**
    * Invoke Subprocess start for the fragment named by "FragmentID".
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    * @throws  ISRuntimeException
    */
   public static final void invokeSubprocessStart (IData pipe)
    throws ServiceException, ISRuntimeException
   {
      java.util.Date startTime = new java.util.Date ();
   
      try
      {
         IDataCursor pipeCursor = pipe.getCursor ();
         String fid = IDataUtil.getString (pipeCursor, "FragmentID");      
         pipeCursor.destroy ();

         // The pipeline is the request document, with no envelope and no trigger name, so
         // subprocessStart builds no filter.
         IData outPipe = subprocessStart (pipe, null, null, fid, startTime);
         
         if (outPipe != null)
         {
            IDataUtil.merge (outPipe, pipe);
         }         
      }
      catch (ISRuntimeException e)
      {
         throw (e);
      }
      catch (NumberFormatException e)
      {
         ServiceUtils.rethrow (e, IFC, "invokeSubprocessStart");
      }
      catch (ProcessException e)
      {
         ServiceUtils.rethrow (e, IFC, "invokeSubprocessStart");
      }
   } // invokeSubprocessStart

   /**
    * Parses a subprocess start request whose payload is DocData, typed by DocType, and starts the
    * child fragment through StepDispatcher.handleSubprocessStart. Several fields are accepted
    * either as arrays or as single strings, so both forms of request are handled. It needs a
    * numeric Index, a StepIter and a DocData document.
    */
   private static final IData subprocessStart (IData doc, IData envelope, String triggerName,
                                               String fid, java.util.Date startTime)
      throws ProcessException, NumberFormatException
   {
      IDataCursor docCursor = doc.getCursor ();
      
      String dtd = IDataUtil.getString (docCursor, "DocType");
      
      IData innerDoc = IDataUtil.getIData (docCursor, "DocData");
      
      // ParentInstanceID may come as an array or a single string; when no array is read, a lone
      // string "abc" becomes {"abc"}, and a missing key leaves ppid null.
      String [] ppid =
       IDataUtil.getStringArray (docCursor, "ParentInstanceID");
      
      if (ppid == null)
      {
         String ppidTmp =
          IDataUtil.getString (docCursor, "ParentInstanceID");
         if (ppidTmp != null)
         {
            ppid = new String [] {ppidTmp};
         }
      }
       
      boolean debug = IDataUtil.getBoolean (docCursor, "IsDebug");      
      
      ModelIdentifier pmid =
       getModelIdentifier (docCursor, "ParentModelID", "ParentModelVersion");               
                        
      String modelId =
       IDataUtil.getString (docCursor, "ProcessModelID");
      
      // As in callActivityStart, the child's version comes from Storage.whichModelVersionEnabled,
      // not from the document.
      ModelIdentifier modelIdentifier = new ModelIdentifier (modelId, Storage.whichModelVersionEnabled (modelId));
            
      // Wrapper follows the same array-or-single-string rule as ParentInstanceID.
      String [] parentStepId = IDataUtil.getStringArray (docCursor,
       "Wrapper");
      if (parentStepId == null)
      {
         String wrapperTmp =
          IDataUtil.getString (docCursor, "Wrapper");
         if (wrapperTmp != null)
         {
            parentStepId = new String [] {wrapperTmp};
         }
      }         

      String [] reqDocs = IDataUtil.getStringArray (docCursor,
       "RequiredDocuments");
      
      // A missing or non-numeric Index throws NumberFormatException, which the callers convert.
      int subprocessIndex =
       Integer.parseInt (IDataUtil.getString (docCursor, "Index"));
      
      boolean needsReply =
       (Boolean.valueOf (IDataUtil.getString (
         docCursor, "NeedsReply"))).booleanValue ();
      
      // StepIter may be an Integer array or a single string value
      Integer [] subprocessStepIter;
      
      // An Integer[] StepIter is used as it is; any other form is read as a string and wrapped in
      // a one-element array, so "2" gives {2}, and a missing StepIter makes Integer.valueOf throw
      // NumberFormatException.
      Object stepIterObj = IDataUtil.get (docCursor, "StepIter");
      if (stepIterObj instanceof Integer[])
      {
         subprocessStepIter = (Integer[]) stepIterObj;
      }
      else
      {
         subprocessStepIter = new Integer [1];
         subprocessStepIter [0] =
          Integer.valueOf (IDataUtil.getString (
           docCursor, "StepIter"));
      }
      
      // ParentLoopIter must be stored as an Integer array or be absent, because of the cast.
      Integer [] subprocessLoopIter = (Integer[])
       IDataUtil.get (docCursor, "ParentLoopIter");
            
      String retryPid =
       IDataUtil.getString (docCursor, "ChildInstanceID");
      
      int retryCount =
       IDataUtil.getInt (docCursor, "ChildRetryCount", 1);
      
      docCursor.destroy ();
      
      // DocData is required, and dtd appears in the EXC_DISP_DOCMISS message.
      verifyDoc (innerDoc, dtd);
      
      if (!modelIdentifier.isNull () && fid != null)
      {
         // add in the envelope
         if (envelope != null)
         {
            // The envelope is written under _env in the inner document, replacing any value
            // already there.
            IDataCursor innerDocCursor = innerDoc.getCursor ();
            IDataUtil.put (innerDocCursor, "_env", envelope);
            innerDocCursor.destroy ();
         }
            
         // A filter is built only on the trigger path, in the same way handlePublishedInput builds
         // it, with the signal flag fixed to false.
         String filter = null;  
         if (triggerName != null)  
         {
            filter = StepDispatcher.getFilterString (triggerName, dtd, false);

            // see if this is a test
            if (debug && JMSUtils.debugTriggeredByJMS (triggerName))
            {
                filter = JMSUtils.getFilter (triggerName, false, dtd);
            }   
         }           
         
         // handleSubprocessStart(pid, modelIdentifier, fid, document, data, parent, filter, isDebug)
         // the pid is the retry pid; 2 marks a subprocess
         ProcessData stack = new ProcessData (null, ppid, pmid,
          parentStepId, 2, reqDocs, subprocessIndex, needsReply,
          subprocessStepIter, subprocessLoopIter, retryCount, startTime);
         
         // Unlike callActivityStart, the stack carries the RequiredDocuments list, and dtd is
         // passed as the document type.
         return StepDispatcher.handleSubprocessStart (retryPid, modelIdentifier, fid,
          dtd, innerDoc, stack, filter, debug);
      }
      else
      {
         throw new ProcessException
         (PRTExceptionConstants.EXC_DISP_NOMOD,  
          ArrayUtils.ary (triggerName));         
      }
   } // subprocessStart
  
   /**
    * Handles the Subprocess done status received through a trigger.
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    * @throws  ISRuntimeException
    */
   public static final void handleSubprocessDone (IData pipe)
    throws ServiceException, ISRuntimeException
   {
      // startTime stays null unless collection is on, and it is used only for the CPU-time record.
      java.util.Date startTime = null;
      
      if (PerformanceCollector.isPerfCollectionEnabled ())
      {
         startTime = new java.util.Date ();
      }
      
      try
      {
         String triggerName = getTriggerName ();
         
         // this name will be used to look up valid model identifiers
         String fid = getFragIdentifier (triggerName).getFragmentId ();
         
         IData doc = getInnerDocData (pipe);
         
         // subprocessDone returns nothing, so neither the trigger nor the invoke variant merges a
         // result.
         subprocessDone (doc, triggerName, fid, startTime);

      }
      catch (ISRuntimeException e)
      {
         throw (e);
      }
      catch (NumberFormatException e)
      {
         ServiceUtils.rethrow (e, IFC, "handleSubprocessDone");
      }
      catch (ProcessException e)
      {
         ServiceUtils.rethrow (e, IFC, "handleSubprocessDone");
      }
   } // handleSubprocessDone
   
   /**
    * Invoke Subprocess done status for the fragment named by "FragmentID".
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    * @throws  ISRuntimeException
    */
   public static final void invokeSubprocessDone (IData pipe)
    throws ServiceException, ISRuntimeException
   {
      java.util.Date startTime = null;
         
      if (PerformanceCollector.isPerfCollectionEnabled ())
      {
         startTime = new java.util.Date ();
      }
      
      try
      {
         IDataCursor pipeCursor = pipe.getCursor ();
         String fid = IDataUtil.getString (pipeCursor, "FragmentID");      
         pipeCursor.destroy ();    
         
         // The pipeline is the request document, and the trigger name is null.
         subprocessDone (pipe, null, fid, startTime);
         
      }
      catch (ISRuntimeException e)
      {
         throw (e);
      }
      catch (NumberFormatException e)
      {
         ServiceUtils.rethrow (e, IFC, "invokeSubprocessDone");
      }
      catch (ProcessException e)
      {
         ServiceUtils.rethrow (e, IFC, "invokeSubprocessDone");
      }
   } // invokeSubprocessDone
   
   /**
    * Reports a finished child, ChildInstanceID, to the wrapping step TargetStepID of the instance
    * ProcessInstanceID through StepDispatcher.handleSubprocessDone. It then records CPU time for
    * that instance when collection is on.
    */
   private static final void subprocessDone (IData doc, String triggerName, String fid,
                                             java.util.Date startTime)
      throws ProcessException, NumberFormatException
   {
      IDataCursor docCursor = doc.getCursor ();
      
      String pid = IDataUtil.getString (docCursor, "ProcessInstanceID");

      String wrapperID = IDataUtil.getString (docCursor, "TargetStepID");
      
      String childPid = IDataUtil.getString (docCursor, "ChildInstanceID");
        
      // ChildRetryCount is 1 when absent.
      int childRetryCount =
       IDataUtil.getInt (docCursor, "ChildRetryCount", 1);
      
      // Status is required here and parsed from a string, unlike callActivityReturn, which reads
      // it as an Integer object; a missing value throws NumberFormatException.
      int status = Integer.parseInt (IDataUtil.getString (docCursor, "Status"));
      
      boolean escalateFailure = 
       IDataUtil.getBoolean (docCursor, "EscalateFailure");
      
      IData errorData = IDataUtil.getIData (docCursor, "ErrorData");
      
      // The version becomes "1" when ProcessModelVersion is missing or empty.
      ModelIdentifier modelIdentifier =
       getModelIdentifier (docCursor, "ProcessModelID", "ProcessModelVersion");
      
      docCursor.destroy ();
      
      if (!modelIdentifier.isNull () && fid != null)
      {
         // A missing ErrorData becomes an empty document, so handleSubprocessDone gets a non-null
         // IData.
         if (errorData == null)
         {
            errorData = IDataFactory.create ();
         }

         StepDispatcher.handleSubprocessDone
          (modelIdentifier, pid, fid, wrapperID, childPid, childRetryCount, status,
           errorData, escalateFailure);
         
         if (PerformanceCollector.isPerfCollectionEnabled ())
         {
            // add in the instance CPU time
            PerformanceCollector.addInstanceCPUTime (pid, modelIdentifier, 
             startTime, new java.util.Date ());
         }
      }
      else
      {
         throw new ProcessException
         (PRTExceptionConstants.EXC_DISP_NOMOD,  
          ArrayUtils.ary (triggerName));         
      }
   } // subprocessDone
   
   /**
    * Handles the Subprocess return received through a trigger.
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    * @throws  ISRuntimeException
    */
   public static final void handleSubprocessReturn (IData pipe)
    throws ServiceException, ISRuntimeException
   {
      // No start time is taken, since subprocessReturn has no timing parameter.
      try
      {
         String triggerName = getTriggerName ();
         
         // this name will be used to look up valid model identifiers
         String fid = getFragIdentifier (triggerName).getFragmentId ();

         IData doc = getInnerDocData (pipe);
         
         subprocessReturn (doc, triggerName, fid);
      }
      catch (ISRuntimeException e)
      {
         throw (e);
      }
      catch (NumberFormatException e)
      {
         ServiceUtils.rethrow (e, IFC, "handleSubprocessReturn");
      }
      catch (ProcessException e)
      {
         ServiceUtils.rethrow (e, IFC, "handleSubprocessReturn");
      }
   } // handleSubprocessReturn
   
   /**
    * Invoke Subprocess return for the fragment named by "FragmentID".
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    * @throws  ISRuntimeException
    */
   public static final void invokeSubprocessReturn (IData pipe)
    throws ServiceException, ISRuntimeException
   {
      try
      {
         IDataCursor pipeCursor = pipe.getCursor ();
         String fid = IDataUtil.getString (pipeCursor, "FragmentID");      
         pipeCursor.destroy ();
         
         // A non-null return result is merged into the pipeline, as the other invoke variants do.
         IData outPipe = subprocessReturn (pipe, null, fid);
         
         if (outPipe != null)
         {
            IDataUtil.merge (outPipe, pipe);
         }
      }
      catch (ISRuntimeException e)
      {
         throw (e);
      }
      catch (NumberFormatException e)
      {
         ServiceUtils.rethrow (e, IFC, "invokeSubprocessReturn");
      }
      catch (ProcessException e)
      {
         ServiceUtils.rethrow (e, IFC, "invokeSubprocessReturn");
      }
   } // invokeSubprocessReturn
   
   /**
    * Delivers a child's return document to the wrapping step. The escalate-event status goes to
    * handleSubprocessEvent and gives null; any other status, including a missing one, resumes the
    * parent through handleSubprocessReturn, and that result is returned.
    */
   private static final IData subprocessReturn (IData doc, String triggerName, String fid)
      throws ProcessException, NumberFormatException
   {
      IDataCursor docCursor = doc.getCursor ();
      
      String dtd = IDataUtil.getString (docCursor, "DocType");
      
      // DocData is held as an Object because the event branch forwards it uncast.
      Object innerdoc = IDataUtil.get (docCursor, "DocData");   
      
      String pid = IDataUtil.getString (docCursor, "ProcessInstanceID");
       
      ModelIdentifier modelIdentifier =
       getModelIdentifier (docCursor, "ProcessModelID", "ProcessModelVersion");
      
      // The cast needs TargetStepID stored as a String.
      String wrapperID = (String)
       IDataUtil.get (docCursor, "TargetStepID");
      
      int subprocessIndex = -1;
      String subprocessIndexStr = 
       IDataUtil.getString (docCursor, "Index");
      if (subprocessIndexStr != null)
      {
         subprocessIndex =
          Integer.parseInt (subprocessIndexStr);
      }
      
      // StepIter is a single int here, -1 when absent, unlike the array form in subprocessStart.
      int subprocessStepIter = -1;
      String subprocessStepIterStr =
       IDataUtil.getString (docCursor, "StepIter");
      if (subprocessStepIterStr != null)
      {
         subprocessStepIter =
          Integer.parseInt (subprocessStepIterStr);
      }
      
      String subprocessModelId =
       IDataUtil.getString (docCursor, "SubprocessModelId");
      
      Integer status = (Integer)
        IDataUtil.get (docCursor, "Status");
      
      docCursor.destroy ();

      if (!modelIdentifier.isNull () && fid != null)
      {
         IData returnData = null;
         // The null test lets a return without Status fall through to the normal return path
         // instead of failing on equals.
         if (status != null && status.equals (PRTConstants.KEY_SP_STATUS_ESCALATE_EVENT))
         {
            StepDispatcher.handleSubprocessEvent
             (pid, modelIdentifier, fid, wrapperID, innerdoc);
         }
         else
         {
            // A missing DocData becomes an empty document before the cast to IData.
            if (innerdoc == null)
            {
               innerdoc = IDataFactory.create ();
            }
            returnData =
             StepDispatcher.handleSubprocessReturn
              (modelIdentifier, fid, dtd, (IData) innerdoc, pid, wrapperID,
               subprocessIndex, subprocessStepIter, subprocessModelId);
         }
         
         return returnData;
      }
      else
      {
         throw new ProcessException
         (PRTExceptionConstants.EXC_DISP_NOMOD,  
          ArrayUtils.ary (triggerName));         
      }
   }
   
   /*==========================================================================*\
    *                             Private Methods                              *
   \*==========================================================================*/

   private static IData getInnerDocData (IData pipe)
   {
      // Returns the value of the first entry in the pipeline given by JMSUtils.getPipeNoHeader, or
      // null when that pipeline has no entries; the cast needs that value to be an IData.
      IData businessPipe = JMSUtils.getPipeNoHeader (pipe);
      IDataCursor businessPipeCur = businessPipe.getCursor ();
      
      IData doc = null;
      
      if (businessPipeCur.first ())
      {
         doc = (IData) businessPipeCur.getValue ();
      }
      
      businessPipeCur.destroy ();
      
      return doc;
   }
   
   /**
    * Handles timeouts for three classifications: processTimeout, stepTimeout, and
    * joinTimeout.  The type of timeout is identified from the "Classification"
    * argument in the invoking pipeline.
    * <p>
    * The timer thread pool counter is incremented on entry and decremented
    * when the timeout has been handled.
    *
    * @param   pipe   The pipeline
    * @throws  ServiceException
    */
   public static final void handleTimeout (IData pipe) throws ServiceException
   {
      // The increment is paired with the decrement in the finally block below.
      PRTProperties.incrementTimerThreadPool ();
      
      String pid = ServiceUtils.getRequiredParam
       (pipe, "ProcessInstanceID");
      
      IDataCursor pipeCursor = pipe.getCursor ();
      // StepID, TimerEvent and Pipeline are optional reads; StepID feeds the step and join
      // handlers and the error log.
      String sid = IDataUtil.getString (pipeCursor, "StepID");      
      BoundaryTimerEvent timerEvent =
       (BoundaryTimerEvent) IDataUtil.get (pipeCursor, "TimerEvent");
      IData inPipe =
      IDataUtil.getIData(pipeCursor, "Pipeline");
      pipeCursor.destroy ();
      
      ModelIdentifier modelIdentifier = new ModelIdentifier (
       ServiceUtils.getRequiredParam (pipe, "ProcessModelID"),
       ServiceUtils.getRequiredParam (pipe, "ProcessModelVersion"));
      
      // Classification is required, so a pipeline without it fails with the ServiceException from
      // getRequiredParam.
      String classification = ServiceUtils.getRequiredParam
       (pipe, "Classification");
      
      try
      {
         // Classification picks the handler by exact, case-sensitive name; any other value does
         // nothing apart from the counter update.
         if (classification.equals ("processTimeout"))
         {
            ProcessTimeout.handle (modelIdentifier, pid);
         }
         else if (classification.equals ("stepTimeout"))
         {
            // Only step timeouts get the boundary timer event and the stored Pipeline.
            StepTimeout.handle
             (modelIdentifier, pid, sid, timerEvent, inPipe);
         }
         else if (classification.equals ("joinTimeout"))
         {
            JoinTimeout.handle (modelIdentifier, pid, sid);
         }
      }
      catch (ProcessException pex)
      {
         //Log error and set to failed
         MessageLogger.exceptionExecutionStep (
          pid, sid, null, PRTMessageConstants.SDA_ERR_GENERAL,
          pex, new Object [] {pid, sid}
         );
         
         // A ProcessException from any handler is logged against pid and sid and ends in a fail
         // request for the instance, so the service returns normally; other exceptions propagate
         // after the finally.
         InstanceManager.requestFailHandled (modelIdentifier, pid);
      }
      finally
      {
         // Runs whether or not a handler threw, keeping the counter in step with the increment.
         PRTProperties.decrementTimerThreadPool ();
      }
   } // handleTimeout
   
   /**
    * Returns the current trigger's name, failing with EXC_DISP_NOTRIG when
    * IntegrationServer.getTriggerName gives null.
    */
   private static String getTriggerName () throws ProcessException
   {
      //get the trigger name, this will be used to look up the model/fragment identifier
      final String trg = IntegrationServer.getTriggerName ();
           
      if (trg == null)
      {
         throw new ProcessException (PRTExceptionConstants.EXC_DISP_NOTRIG);
      }
      
      return trg;
   }
   
   /**
    * Returns the first identifier registered for the trigger, without the enabled-model choice
    * that Storage.whichModelEnabled makes in the document handlers; a null array or a null first
    * element gives EXC_DISP_NOMOD.
    */
   private static FragmentIdentifier getFragIdentifier (String triggerName)
      throws ProcessException
   {
      FragmentIdentifier [] fragmentIdentifiers = null;
      FragmentIdentifier fragmentIdentifier     = null;
      
      fragmentIdentifiers = ModelIndexer.identifyTrigger (triggerName);
      if (fragmentIdentifiers != null)
      {
         fragmentIdentifier = fragmentIdentifiers [0];
      }

      if (fragmentIdentifier == null)
      {
         throw new ProcessException
         (PRTExceptionConstants.EXC_DISP_NOMOD,  
          ArrayUtils.ary (triggerName));
      }
      
      return fragmentIdentifier;
   }

   private static ModelIdentifier getModelIdentifier (IDataCursor cursor, String modelIdKey, String modelVersionKey)
   {
     // Both keys are read from the caller's open cursor; a missing id is passed on, and callers
     // then check the result with isNull().
     String modelId = IDataUtil.getString (cursor, modelIdKey);
     String modelVersion = IDataUtil.getString (cursor, modelVersionKey);
      
     // default to version 1 when no version is given
     if (!StringUtils.neitherNullNorEmpty (modelVersion))
     {
         // For example, a ParentModelID of "M" with no version gives the identifier ("M", "1").
         modelVersion = "1";
     }
     return new ModelIdentifier (modelId, modelVersion);
   }
   
   private static void verifyDocAndType (IData doc, String docType)
      throws ProcessException
   {
      // The type is checked before the document, so a call with both missing reports
      // EXC_DISP_NODOCT.
      if (docType == null)
      {
        throw new ProcessException (PRTExceptionConstants.EXC_DISP_NODOCT);
      }
        
      verifyDoc (doc, docType);
   }
   
   private static void verifyDoc (IData doc, String docType) throws ProcessException
   {
      // docType is used only in the message arguments and may be null, as callActivityStart passes
      // it.
      if (doc == null)
      {
         throw new ProcessException
         (PRTExceptionConstants.EXC_DISP_DOCMISS, ArrayUtils.ary (docType));
      }
   }
   
   /**
    * Handles receipt of a document via one of the configured Event
    * Adapters.
    *
    * @param   pipe   The pipeline
    */

   public static final void handleEDAEvent (IData pipe)
   {
      // debug and isSignal never change below, so EDA documents go out without debug and as
      // non-signals.
      boolean debug                   = false;
      boolean isSignal                = false;
      // The cursor is opened before the try so the finally can always destroy it and the catch can
      // write _dbgerror through it.
      IDataCursor pipeCursor = pipe.getCursor ();
      
      try
      {
         java.util.Date startTime = null;
   
         if (PerformanceCollector.isPerfCollectionEnabled ())
         {
               startTime = new java.util.Date ();
         }  
               
         String eventTypeId = null;
         String dtd = null;
         String trg = null;
         
         //Retrieve the event type and convert to a document
         eventTypeId = EDAUtils.getEventType (pipe);
         dtd = EDAUtils.getDocTypeFromEventType(eventTypeId); 
         trg = IntegrationServer.getTriggerName ();      
      
         //invoke event to document and get the eda/nerv data
         IData edaPipe = IDataFactory.create ();
         // edaPipe is the input for the conversion service and carries documentTypeName plus
         // either xmldata or JMSMessage.
         IDataCursor edaCursor = edaPipe.getCursor ();
         IDataUtil.put (edaCursor, "documentTypeName", dtd);
         
         IData edaDoc = null;
         String eventMessage = EDAUtils.getEventMessage (pipe);
         // When EDAUtils.checkIfEDA accepts the event message, the message text goes to
         // pub.event.eda:eventToDocument; otherwise the JMSMessage document from the pipeline goes
         // to pub.event.nerv:eventToDocument.
         if (EDAUtils.checkIfEDA (eventMessage))
         {
            IDataUtil.put (edaCursor, "xmldata", eventMessage);
            edaDoc = IntegrationServer.invoke ("pub.event.eda:eventToDocument", edaPipe);
         }
         else
         {
            IData message = IDataUtil.getIData (pipeCursor, "JMSMessage");
            IDataUtil.put (edaCursor, "JMSMessage", message);
            edaDoc = IntegrationServer.invoke ("pub.event.nerv:eventToDocument", edaPipe);        
         }
         
         // The converted document is taken from the service output by EDAUtils.getData and must
         // then be non-null, along with dtd.
         IData doc = EDAUtils.getData (edaDoc);
         
         edaCursor.destroy ();
         
         verifyDocAndType (doc, dtd);
       
         // Figure out which model version to run in this node's version set         
         FragmentIdentifier [] fragmentIdentifiers =
          ModelIndexer.identifyTrigger (trg);
         
         // A null choice ends in EXC_DISP_NOMOD, which the catch below records rather than
         // rethrows.
         FragmentIdentifier fragmentIdentifier =
          Storage.whichModelEnabled (fragmentIdentifiers);

         if (fragmentIdentifier == null)
         {
               throw new ProcessException (
                  PRTExceptionConstants.EXC_DISP_NOMOD,                  
                  ArrayUtils.ary (trg)
               );
         }
         
         // Unlike handlePublishedInput, the filter is never replaced by a debug filter here.
         String filter = StepDispatcher.getFilterString (trg, dtd, false);
         
         // Send the document information to the Step Dispatcher      
         IData outPipe =
            StepDispatcher.handleNativeDoc
               (fragmentIdentifier.getModelIdentifier (), fragmentIdentifier.getFragmentId (),
               dtd, doc, null, null, null, null, filter, null, debug, startTime, -1, -1, null, true, isSignal);
         
         // A non-null dispatch result is merged into the caller's pipeline.
         if (outPipe != null)
         {
               IDataUtil.merge (outPipe, pipe);
         }
      }            
      catch (ProcessException e)
      {
      	// A ProcessException is not rethrown: its message and the getDebugErrorInfo output are
      	// stored under _dbgerror in the caller's pipeline, so the service returns normally.
      	IData perror = IntegrationServer.getDebugErrorInfo (e);
      	
      	Object [] [] dbgErrorFields = { {MESSAGE, e.getMessage ()},
      	                  {"perror", perror} };
      	IData dbgError = IDataFactory.create (dbgErrorFields);
      	IDataUtil.put (pipeCursor, "_dbgerror", dbgError);
      	
         return;
      }
      finally 
      {
	      // Destroying the cursor here covers the normal path, the early return and any
	      // propagating runtime exception.
	      pipeCursor.destroy ();
	   }
   } // handleEDAEvent
} // dispatch
