/*
 * Static service entry points drive a process debugger: starting a debug run, stopping it with its
 * child processes, setting breakpoints, reading or editing step pipelines, stepping or resuming,
 * and cleanup. Every call except startInstance looks up its DebugRun by process instance id
 * through the shared DebugController, so startInstance (which returns the pid) must run first and
 * cleanupInstanceInfo last. Most entry points that change or query a run also write a snapshot of
 * the run's current state into the caller's pipeline under ProcessDebugInfo. The snapshot is built
 * from debug storage, and each distinct snapshot is logged once using a shared, synchronized set
 * of hashes.
 */
package wm.prt;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.debugger.DebugRun;
import com.wm.app.prt.debugger.DebugStatus;
import com.wm.app.prt.debugger.DebugStep;
import com.wm.app.prt.debugger.DebugStepContext;
import com.wm.app.prt.debugger.StepId;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.DebugStorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class debugger
{
/**
 * Pipeline key names that clients use to pass the instance id, step ids and the debug flag.
 */
public final static String PID_KEY = "ProcessInstanceID";
public final static String SIDS_KEY = "StepIDs";
public final static String SID_KEY = "StepID";
public final static String DEBUG_KEY = "debug";

public final static String  KEY_CLIENTID           = "ClientID";
public final static String  KEY_PROCESS_MODELS     = "ProcessModels";
public final static String  KEY_MODEL_ID           = "ModelID";
public final static String  STEP_PIPE              = "ProcessDebugStepPipeline";

private final static String LOOP_ITER_KEY  = "LoopIter";
private final static String STEP_ITER_KEY  = "StepIter";
private final static String SUBPROC_INSTANCE_KEY	=	"SubprocessInstanceID";

/**
 * Fetched once when the class loads and shared by all calls, so every method sees the same set of
 * debug runs.
 */
private static DebugController controller = DebugController.getInstance();

// Hashes of process info already dumped to the log
private static Set<Integer> loggedInfoHashes = Collections.synchronizedSet(new HashSet<Integer>());

	/**
	 * Marks the caller's pipeline with debug=true and passes that same pipeline to the dispatch
	 * service. The new instance id is read from the service's output pipeline, not the input. On a
	 * ProcessException nothing is thrown; the error is returned under "_dbgerror" instead.
	 */
	public static final void startInstance (IData pipe)
	{
		final String HPI = "wm.prt.dispatch:handlePublishedInput";
		IData perror;
		IData dbgError; 
		ValuesEmulator.put(pipe, DEBUG_KEY, "true");
		try {
			IData outPipe = IntegrationServer.invoke(HPI, pipe);
			String pid = ValuesEmulator.getString(outPipe, PID_KEY);
			// Add process debug information to the pipeline.
			pipe = addCurrentProcessInfoToPipeline(pipe, pid);
			JL.logDebugger(5, 1005, new Object[]{pid});		
		}
		catch (ProcessException e)
		{
			e.printStackTrace();
			// Error details are packed as {message, perror} so a client can show the failure
			// without the service failing.
			perror = IntegrationServer.getDebugErrorInfo(e);
			Object [][] tmp = {  {"message",e.getMessage()},{"perror",perror} };
			dbgError = IDataFactory.create(tmp);
			ValuesEmulator.put(pipe, "_dbgerror", dbgError);
		}
	}



	/**
	 * Applies Action to the run's root process and to all of its descendants, and reports
	 * "Success" when at least one status change went through. For example, with three pids where
	 * the first invocation throws and the second succeeds, the result is "Success". It stays
	 * "Failed" when no run is found or every invocation throws.
	 */
	public static final void stopInstance (IData pipe)
	{
		String pid = ValuesEmulator.getString(pipe, PID_KEY);
		String action = ValuesEmulator.getString(pipe, "Action");
		
		List<String> orderedPid = new LinkedList<String>();
		String result = "Failed";
		DebugRun debugRun = controller.getRun(pid);
		if(debugRun != null) {
			// The run's own id replaces the supplied pid, so the hierarchy walk starts from the
			// run's root.
			pid = debugRun.getRunId();
			orderedPid.add(pid);
			// Get the hierarchical pids of all the processes involved
			orderedPid = getHierarchicalPids(pid, orderedPid);
			Iterator<String> itr = orderedPid.iterator();
			while(itr.hasNext()) {
				String processId = itr.next();
				// Change status of the process to the requested action
				IData inPipe = IDataFactory.create();
				IDataCursor cur = inPipe.getCursor();
				cur.insertAfter( "ProcessInstanceID", processId);
				cur.insertAfter( "Action", action);
				cur.destroy();
				try {
					IntegrationServer.invoke("wm.prt.monitor:changeProcessStatus", inPipe);
					result = "Success";
				}
				catch (ProcessException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		ValuesEmulator.put(pipe, "Result", result);
	}
	/**
	 * Recursively appends the descendants of pid to orderedPid and returns the same list. When
	 * storage returns pid as its only child, pid is treated as a leaf and the list is returned
	 * unchanged. Child ids already in the list are not appended again.
	 */
	private static List<String> getHierarchicalPids(String pid, List<String> orderedPid)
	{
		List<String> childPids = DebugStorageJDBC.getProcessChildren(pid);
		// If each parent is not a child of itself, continue.
		if(!(childPids.size() == 1 && (childPids.get(0).equals(pid)))) {
			// Get the child pids for each child process
			Iterator<String> itr = childPids.iterator();
			while(itr.hasNext()) {
				String childPid = itr.next();
				if (!orderedPid.contains(childPid))
					orderedPid.add(childPid);
			}
			// The second pass runs only after all direct children have been appended, so siblings
			// are listed before any grandchild in that subtree.
			itr = childPids.iterator();
			while(itr.hasNext()) {
				String childPid = itr.next();
				getHierarchicalPids(childPid, orderedPid);
			}
		}
		return orderedPid;
	}


	/**
	 * Writes the snapshot into the caller's pipeline; if storage holds no debug status for the
	 * pid, the pipeline is left unchanged.
	 */
	public static final void getInstanceInfo (IData pipe)
	{
		String pid = ValuesEmulator.getString(pipe, PID_KEY);
		pipe = addCurrentProcessInfoToPipeline(pipe, pid);
	}


	public static final void cleanupInstanceInfo (IData pipe)
	{
		String pid = ValuesEmulator.getString(pipe, PID_KEY);
		JL.logDebugger(8, 1006, new Object[]{pid});

		controller.cleanupInstance(pid);
		
		// The whole hash set is cleared, not only this instance's entries, so the next snapshot of
		// any instance is logged again.
		loggedInfoHashes.clear();
	}


	/**
	 * Replaces every breakpoint on the run with a map from model id to the set of step ids. Each
	 * model entry needs a non-empty ModelID. Its StepIDs must be stored as a HashSet object; when
	 * StepIDs is absent, an empty set is stored for that model. If ModelID repeats, the later
	 * entry overwrites the earlier one. The instance id is logged before its presence is checked.
	 */
	public static final void setModelBreakpoints (IData pipe) throws ServiceException
	{
	  IDataCursor pipeCur = pipe.getCursor();
	  String pid = IDataUtil.getString( pipeCur, PID_KEY );
	  JL.logDebugger(8, 1007, new Object[]{pid});	
	  IData[]   models = IDataUtil.getIDataArray( pipeCur, KEY_PROCESS_MODELS );
	  pipeCur.destroy();

	  if (pid == null)
	    throw new ServiceException("[wm.prt.debugger:setModelBreakpoints] Required input \""+PID_KEY+"\" is not present.");
	  if (models == null)
	    throw new ServiceException("[wm.prt.debugger:setModelBreakpoints] Required input \""+KEY_PROCESS_MODELS+"\" is not present.");
	  
	  String mid = null;
	  Set<String> breakpoints = null;
	  Map<String, Set<String>> modelBPs = new HashMap<String, Set<String>>();
	  IDataCursor modelCur = null;
	  try {
	    // Build map of model ids against their sets of breakpoints
	    for (IData model : models) {
	      modelCur = model.getCursor();
	      mid = IDataUtil.getString( modelCur, KEY_MODEL_ID );
	      if (mid == null || mid.length() <= 0)
	        throw new ServiceException("[wm.prt.debugger:setModelBreakpoints] Required input \""+KEY_MODEL_ID+"\" is not present.");  
	  
	      breakpoints = (HashSet<String>)IDataUtil.get( modelCur, SIDS_KEY );
	      if (breakpoints == null)
	        breakpoints = new HashSet<String>();
	      modelBPs.put(mid, breakpoints);
	    }

	    DebugRun run = controller.getRun(pid);
	    run.setAllBreakpoints(modelBPs);
	  } finally {
	    if (modelCur != null) {
	      modelCur.destroy();
	    }
	  }
	}


	/**
	 * Returns the pipeline of one specific execution of a step. The execution is identified by the
	 * step id, the loop iteration, the step iteration and the subprocess instance that ran it. All
	 * five inputs are required, and the result is written under ProcessDebugStepPipeline.
	 */
	public static final void getStepPipeData (IData pipe)
	throws ServiceException {
	  IDataCursor pipeCur= pipe.getCursor();
	  String pid = IDataUtil.getString( pipeCur, PID_KEY);
	  String sid = IDataUtil.getString( pipeCur, SID_KEY);
	  String loopItr = IDataUtil.getString( pipeCur, LOOP_ITER_KEY);
	  String stepItr = IDataUtil.getString( pipeCur, STEP_ITER_KEY);
	  String subprocessInstanceID = IDataUtil.getString( pipeCur, SUBPROC_INSTANCE_KEY);
	  pipeCur.destroy();
	  
	  if (pid == null)
	    throw new ServiceException("[wm.prt.debugger:getStepPipeData] Required input \""+PID_KEY+"\" is not present.");
	  if (sid == null)
	    throw new ServiceException("[wm.prt.debugger:getStepPipeData] Required input \""+SID_KEY+"\" is not present.");  
	  if (loopItr == null)
	    throw new ServiceException("[wm.prt.debugger:getStepPipeData] Required input \"LoopItr\" is not present.");  
	  if (stepItr == null)
	    throw new ServiceException("[wm.prt.debugger:getStepPipeData] Required input \"StepItr\" is not present.");  
	  // SubprocessInstanceID is required in order to get the correct pipeline  
	  if (subprocessInstanceID == null)
	    throw new ServiceException("[wm.prt.debugger:getStepPipeData] Required input \"subprocessInstanceID\" is not present.");
	  JL.logDebugger(8, 1008, new Object[]{pid,sid,loopItr,stepItr});
	  IData pipeline = null;
	  
	  // The run is looked up by pid, and the same pid is also passed on to select the instance
	  // within that run.
	  DebugRun run = controller.getRun(pid);
	  try {
	    pipeline = run.getStepPipeData(pid, sid, loopItr, stepItr, subprocessInstanceID);
	    JL.logDebugger(8, 1009, new Object[]{pipeline});
	  } catch (Exception e) {
	    // The cause is wrapped, or the exception itself when it has no cause.
	    throw new ServiceException(e.getCause() != null ? e.getCause() : e);
	  }

	  ValuesEmulator.put(pipe, STEP_PIPE, pipeline);
	}


	/**
	 * Returns the pipeline carried by the event that feeds the step. Only a TransitionEvent
	 * carries one; for any other event type the output key is set to null.
	 */
	public static final void getStepInputPipeData (IData pipeInput)
	throws ServiceException {
	  IDataCursor pipeCurInput= pipeInput.getCursor();
	  String pid = IDataUtil.getString( pipeCurInput, PID_KEY);
	  String sid = IDataUtil.getString( pipeCurInput, SID_KEY);
	  pipeCurInput.destroy();
	  
	  if (pid == null)
	    throw new ServiceException("[wm.prt.debugger:getStepInputPipeData] Required input \""+PID_KEY+"\" is not present.");
	  if (sid == null)
	    throw new ServiceException("[wm.prt.debugger:getStepInputPipeData] Required input \""+SID_KEY+"\" is not present.");  
	  JL.logDebugger(8, 1010, new Object[]{pid, sid});  
	  IData pipeline = null;
	  Event ev = null;

	  DebugRun run = controller.getRun(pid);
	  try {
	    ev = run.getStepInputPipeData(pid, sid);
	    
	    if(ev instanceof TransitionEvent) {
	    	pipeline = ((TransitionEvent) ev).getPipe();
		    JL.logDebugger(8, 1011, new Object[]{pipeline});
	    }
	    
	  } catch (Exception e) {
	    throw new ServiceException(e.getCause() != null ? e.getCause() : e);
	  }

	  ValuesEmulator.put(pipeInput, STEP_PIPE, pipeline);
	}


	/**
	 * Replaces the pipeline on a step's stored input event and returns the pipeline that was
	 * stored. If no ProcessDebugStepPipeline is supplied, or the event is not a TransitionEvent,
	 * nothing is changed and null is returned.
	 */
	public static final void setStepInputPipeData (IData pipeInput)
	throws ServiceException {
	  IDataCursor pipeCurInput= pipeInput.getCursor();
	  String pid = IDataUtil.getString( pipeCurInput, PID_KEY);
	  String sid = IDataUtil.getString( pipeCurInput, SID_KEY);
	  IData pipe = IDataUtil.getIData( pipeCurInput, STEP_PIPE);
	  pipeCurInput.destroy();
	  
	  if (pid == null)
	    throw new ServiceException("[wm.prt.debugger:setStepInputPipeData] Required input \""+PID_KEY+"\" is not present.");
	  if (sid == null)
	    throw new ServiceException("[wm.prt.debugger:setStepInputPipeData] Required input \""+SID_KEY+"\" is not present.");  
	  JL.logDebugger(8, 1012, new Object[]{pid, sid});  
	  IData pipeline = null;
	  Event ev = null;

	  DebugRun run = controller.getRun(pid);
	  try {
	    ev = run.getStepInputPipeData(pid, sid);
	    
	    if(ev instanceof TransitionEvent) {
	    	if (pipe != null) {
	    		((TransitionEvent) ev).setPipe(pipe);
		    	// The event is changed first and then written back to the run; the change is only
		    	// kept after this write.
		    	run.setStepInputPipeData(pid, sid, ev);
		    	pipeline = ((TransitionEvent) ev).getPipe();
		    	JL.logDebugger(8, 1011, new Object[]{pipeline});
	    	}
	    }
	    
	  } catch (Exception e) {
	    throw new ServiceException(e.getCause() != null ? e.getCause() : e);
	  }

	  	  
	  ValuesEmulator.put(pipeInput, STEP_PIPE, pipeline);
	}



	/**
	 * DebugAction is written to the pipeline before the check, so it is left there even when the
	 * call fails. The check only tests that the SelectedStepID key exists. An empty value passes
	 * the check, and resumeInstance then resumes all eligible steps instead of stepping.
	 */
	public static final void stepOverActivity (IData pipe)
		throws ServiceException
	{
	  IDataCursor pipeCursor = pipe.getCursor();
	  boolean hasSelectedStep = pipeCursor.first("SelectedStepID");
	  IDataUtil.putInt(pipeCursor, "DebugAction", 2);
	  pipeCursor.destroy();
	  if (!hasSelectedStep) {
	    MessageLogger.exceptionDebugger(1003, new ServiceException(JL.debugger(1003)));
	    throw new ServiceException(JL.debugger(1003));
	  }
	  
	  resumeInstance(pipe);
	}



	/**
	 * Same contract as stepOverActivity, with DebugAction 3 (step into) and message 1000 when no
	 * step is selected.
	 */
	public static final void stepIntoActivity (IData pipe)
		throws ServiceException
	{
	  IDataCursor pipeCursor = pipe.getCursor();
	  boolean hasSelectedStep = pipeCursor.first("SelectedStepID");
	  IDataUtil.putInt(pipeCursor, "DebugAction", 3);
	  pipeCursor.destroy();
	  if (!hasSelectedStep) {
	    MessageLogger.exceptionDebugger(1000, new ServiceException(JL.debugger(1000)));
	    throw new ServiceException(JL.debugger(1000));
	  }
	  
	  resumeInstance(pipe);
	}



	/**
	 * Same contract as stepOverActivity, with DebugAction 4 (step out) and message 1001 when no
	 * step is selected.
	 */
	public static final void stepOutActivity (IData pipe)
		throws ServiceException
	{
	  IDataCursor pipeCursor = pipe.getCursor();
	  boolean hasSelectedStep = pipeCursor.first("SelectedStepID");
	  IDataUtil.putInt(pipeCursor, "DebugAction", 4);
	  pipeCursor.destroy();
	  if (!hasSelectedStep) {
	    MessageLogger.exceptionDebugger(1001, new ServiceException(JL.debugger(1001)));
	    throw new ServiceException(JL.debugger(1001));
	  }
	  
	  resumeInstance(pipe);
	}



	/**
	 * With a non-empty SelectedStepID, only that step is dispatched, after its stepping mode is
	 * set from DebugAction. DebugAction defaults to 1 when absent, and 1 or any unlisted value
	 * sets no stepping mode. Without a selected step, every currently eligible step is dispatched.
	 * Failures are reported under "_dbgerror" instead of being thrown.
	 */
	public static final void resumeInstance (IData pipe)
	{
	  IDataCursor pipeCursor = pipe.getCursor();
	  String target = IDataUtil.getString(pipeCursor, "SelectedStepID");
	  int action = IDataUtil.getInt(pipeCursor, "DebugAction", 1);
	  String pid = IDataUtil.getString(pipeCursor, PID_KEY);
	  pipeCursor.destroy();
	  
	  // The step id is only filled in the targeted branch, so a failure while resuming all steps
	  // is logged with an empty step id.
	  String sid = "";
	  DebugRun run = controller.getRun(pid);

	  try
	  {
	    if (target != null && target.length() > 0) {
	      DebugStep step = run.getEligibleStep(pid, target);
	      sid = step.getStepId().getBaseId();
	      // 2 = step over, 3 = step into, 4 = step out
	      switch (action) {
	        case 2: step.stepOver(); break;
	        case 3: step.stepIn();   break;
	        case 4: step.stepOut();  break;

	      }
	      dispatchOneStep(step);
	    } else { // resume all eligible steps
	      // Eligible steps are re-fetched one by one using their base ids, which gives a DebugStep
	      // that can be dispatched.
	      Set<StepId> eligibleSteps = run.getEligibleSteps(pid);
	      Iterator<StepId> iter = eligibleSteps.iterator();
	      while(iter.hasNext()) {
	        StepId stepId = iter.next();
	        DebugStep step = run.getEligibleStep(pid, stepId.getBaseId());
	        dispatchOneStep(step);
	      }
	    }
	    // Dispatching hands the work to other threads, so this snapshot can be taken before the
	    // dispatched steps have run.
	    pipe = addCurrentProcessInfoToPipeline(pipe, pid);
	  } catch (Exception e) {
	      MessageLogger.exceptionDebugger(1013, e, pid, sid);
	      IData perror = IntegrationServer.getDebugErrorInfo(e);
	      Object [][] tmp = {  {"message",e.getMessage()},{"perror",perror} };
	      IData dbgError = IDataFactory.create(tmp);
	      ValuesEmulator.put(pipe, "_dbgerror", dbgError);
	  }
	}

	/**
	 * Rebuilds the dispatch input from the step's context and starts it on a separate thread. A
	 * non-null Classification marks a timeout and routes the step to handleTimeout. For any
	 * classification other than processTimeout, the step's go flag in storage is cleared first.
	 * Without a classification, the step goes to dispatchStep.
	 */
	private static void dispatchOneStep(DebugStep step)
	throws ProcessException {
		final NSName dispatch;

		DebugStepContext context = step.getContext();
		IData input = getDebugContextAsIData(context);
		String timeoutType = ValuesEmulator.getString(input, "Classification");
		if (timeoutType != null) {
			if (!timeoutType.equals("processTimeout")) {
				DebugStorageJDBC.setGoFlag(step.getRunId(), step.getTrackId() , false);	
			}
			dispatch = NSName.create("wm.prt.dispatch:handleTimeout");
		} else {
			dispatch = NSName.create("wm.prt.dispatch:dispatchStep");
		}
		// Call dispatchStep (or handleTimeout) in a separate thread.
		Service.doThreadInvoke(dispatch, input);			
	}		
	
	/**
	 * Convert a DebugStepContext into an IData object that is suitable to pass as
	 * the input pipeline for the wm.prt.dispatch:dispatchStep or
	 * wm.prt.dispatch:handleTimeout service.
	 */
	private static IData getDebugContextAsIData(DebugStepContext context) {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		IDataUtil.put(c, "ProcessInstanceID", context.getProcessId());
		IDataUtil.put(c, "ProcessModelID", context.getModelId());
		IDataUtil.put(c, "ProcessModelVersion", context.getModelVersion());
		// Timeout contexts use the key names that handleTimeout reads (StepID, TimerEvent).
		// Ordinary steps use the names that dispatchStep reads (TargetStepID, $$$event$$$).
		if (context.getTimeoutType() != null) {
			IDataUtil.put(c, "StepID", context.getTargetStepId());
			IDataUtil.put(c, "TimerEvent", context.getEvent());		
		} else {
			IDataUtil.put(c, "TargetStepID", context.getTargetStepId());
			IDataUtil.put(c, "$$$event$$$", context.getEvent());
		}
		IDataUtil.put(c, "UseOptimizeVolatileTracking", context.isUseOptVolTracking());
		IDataUtil.put(c, "InputExec", context.isInputExec());
		// Written even when it is null; dispatchOneStep reads it back from this IData to choose
		// the service.
		IDataUtil.put(c, "Classification", context.getTimeoutType());

		c.destroy();

		return data;
	}		
	
	/*
	 * Convenience method to add current status and steps information to the debug pipeline.
	 */
	private static IData addCurrentProcessInfoToPipeline(IData pipe, String pid)
	{
		// No snapshot means storage has no debug status for this pid.
		IData info = getProcessInstanceInfoAsIData(pid);
		if (info == null) {
			return pipe;
		} else {
			ValuesEmulator.put(pipe, "ProcessDebugInfo", info);
		}

		// Log a debug dump once for each distinct process instance state.
		int idatahash = info.toString().hashCode();
		// add returns false when the same text has already been logged, so repeated calls on an
		// unchanged instance log nothing. The logged text is the whole pipeline, not only the
		// snapshot.
		boolean isNew = loggedInfoHashes.add(idatahash);
		if (isNew) {
			JL.logDebugger(5, 1004, new Object[]{pipe.toString()});			
		}
		return pipe;
	}
	
    /*
     * Return an IData object containing process instance information about the
     * specified process.  The info includes:
     * processId, modelId, status, startTime, endTime, parent reference,
     * step info, eligible steps, child processes and running user task steps.
     */	
	private static IData getProcessInstanceInfoAsIData(String pid) {
		
		IData info = null;

		// The run id covers the whole process tree; it is used only for the user-task lookup
		// below.
		String runId = controller.getRunId(pid);
		DebugStatus ds = DebugStorageJDBC.getDebugStatus(pid);
		if (ds != null) {
			info = IDataFactory.create();
			IDataCursor cInfo = info.getCursor();

			try {

				DebugStatus.Process procStatus = ds.getProcessStatus();
				if (procStatus != null) {
					cInfo.insertAfter("ProcessInstanceID", procStatus.getProcessId());
					cInfo.insertAfter("ProcessModelID", procStatus.getModelId());
					cInfo.insertAfter("ProcessStatus", procStatus.getStatus());
					cInfo.insertAfter("ProcessStartTimeInMillis", procStatus.getStart());
					cInfo.insertAfter("ProcessEndTimeInMillis", procStatus.getEnd());	
					
					// add parent reference if available
					String parentPid = procStatus.getParentProcessId();
					if (parentPid != null) {
						cInfo.insertAfter("ParentInstanceID", parentPid);	
						cInfo.insertAfter("ParentModelID", procStatus.getParentModelId());	
					}	
					
					ArrayList<IData> steps = new ArrayList<IData>();
					Set<String> eligibles = new HashSet<String>();
					ArrayList<IData> childProcesses = new ArrayList<IData>();					
					List<DebugStatus.Step> procSteps = ds.getProcessSteps();
					Iterator<DebugStatus.Step> iter = procSteps.iterator();
					while(iter.hasNext()) { 
						DebugStatus.Step step = iter.next();
						// Only steps with a status above zero appear in StepInfo. Eligibility and
						// child-process details are collected for every step, whatever its status.
						if (step.getStatus() > 0) {
							// add to step info
							IData stepIData = IDataFactory.create();
							IDataCursor c = stepIData.getCursor();
							c.insertAfter("Sequence", step.getSequence());		
							c.insertAfter("StepID", step.getStepId());	
							c.insertAfter("SubprocessInstanceID", step.getSubprocessId());
							c.insertAfter("StepStatus", step.getStatus());
							c.insertAfter("StepStartTimeInMillis", step.getStart());
							c.insertAfter("StepEndTimeInMillis", step.getEnd());
							c.insertAfter("LoopIter", step.getLoopIter());
							c.insertAfter("StepIter", step.getStepIter());
							c.insertAfter("ErrorStackTrace", step.getErrorStackTrace());
							c.destroy();					
							steps.add(stepIData);
						}
						// add to eligible steps
						if(step.isEligible()) {
							eligibles.add(step.getStepId());
						}
						// add to child process info
						String childPid = step.getChildProcessId();
						// Container steps are left out even when they record a child instance.
						if (!step.isContainer() && childPid != null) {
							IData childIData = IDataFactory.create();
							IDataCursor c = childIData.getCursor();
							c.insertAfter("StepID", step.getStepId());	
							c.insertAfter("ChildProcessInstanceID", childPid);
							c.insertAfter("HasEligibleSteps", DebugStorageJDBC.hasEligibleSteps(childPid));
							c.destroy();					
							childProcesses.add(childIData);
						}
					}
					// Each array key is added only when it has entries, so clients must treat a
					// missing key as empty.
					if (!steps.isEmpty()) {
						IData[] stepArray = steps.toArray(new IData[1]);
						cInfo.insertAfter("StepInfo", stepArray);
					}
					if (!eligibles.isEmpty()) {
						// The set removes repeated step ids; the array's order is not defined.
						String[] eligiblesArray = eligibles.toArray(new String[0]);
						cInfo.insertAfter("EligibleSteps", eligiblesArray);
					}
					if (!childProcesses.isEmpty()) {
						IData[] childArray = childProcesses.toArray(new IData[1]);
						cInfo.insertAfter("ChildProcessInfo", childArray);
					}	

					// are there running CAF steps for this entire tree?
					ArrayList<IData> userTaskSteps = new ArrayList<IData>();
					// Each row holds the task's process instance id, step id and model id, in that
					// order.
					List<String[]> cafsteps = DebugStorageJDBC.getRunningCAFSteps(runId);
					if (!cafsteps.isEmpty()) {
						Iterator<String[]> stepsI = cafsteps.iterator();
						while (stepsI.hasNext()) {
							String[] step = stepsI.next();
							String taskPid = step[0];
							String sid = step[1];
							String mid = step[2];
							IData taskIData = IDataFactory.create();
							IDataCursor c = taskIData.getCursor();
							c.insertAfter("ProcessInstanceID", taskPid);	
							c.insertAfter("StepID", sid);
							c.insertAfter("ProcessModelID", mid);
							c.destroy();					
							userTaskSteps.add(taskIData);
						}
						IData[] userTaskStepsArray = userTaskSteps.toArray(new IData[0]);						
						cInfo.insertAfter("UserTaskSteps", userTaskStepsArray);
					}
				}
			}
			finally {
				// The cursor is destroyed even when a storage call throws; the exception still
				// reaches the caller and no info is returned.
				cInfo.destroy();
			}
		}

		return info;
	}		
}
