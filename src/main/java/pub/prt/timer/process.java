/*
 * Reads, cancels and sets the process-level timeout of a process instance. Each public service
 * turns the caller's ProcessInstanceID into the ID of its latest iteration with
 * Storage.getLastIter and AuditLogging.combineIds. All storage and timer calls use that iteration
 * ID, while the cancel broadcast carries the plain ID. The three create services differ only in
 * how they get the expiration: a millisecond offset from a named base date, days, hours and
 * minutes counted on a business calendar, or a fixed date. Each create checks that the instance
 * exists and is not complete and refuses an expiration that is not in the future; only then does
 * it stop any existing timeout and create the new timer. A ProcessException is handed to
 * ServiceUtils.rethrow together with the interface and service names.
 */
package pub.prt.timer;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionBundle;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.timer.ProcessTimeout;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimeoutUtils;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

/**
 * Services to get, create and cancel the timeout of a process instance.
 * <p>
 * Input parameters:
 * <ul>
 * <li>ProcessInstanceID - the ID of the process instance whose timeout is handled.
 * </ul>
 */
public final class process
{
	/**
	 * Never instantiated; every member is static.
	 */
	private process()
	{}

	/**
	 * Passed with the bundle class and message constant to every ServiceException raised here.
	 */
	private static final String PRT_STR = "PRT";
	/**
	 * Passed with the service name to ServiceUtils.rethrow in each catch block.
	 */
	private static final String IFC = "pub.prt.timer.process";
	
	/**
	 * Pipeline key naming the base date of a relative timeout.
	 */
	private static final String BASE_DATE = "BaseDate";
	
	/**
	 * Accepted base date values, used by {@link #computeExpiration} and {@link #computeExpirationBizCal}.
	 */
	private static final String BD_INSTANCE_START_STR = "InstanceStart";
	private static final String BD_CURRENT_TIME_STR = "CurrentTime";
	private static final String BD_EXISTING_TIMEOUT_STR = "ExistingTimeout";
	
	/**
	 * Writes the current timeout's expiration, or null, to the ProcessTimeout key; reading never
	 * changes any timer.
	 */
	public static void get(IData pipeline) throws ServiceException
	{
		final String pid = ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID");
		
		try
		{
			// Timers are stored per iteration, so only the latest iteration's timer is read, never
			// an earlier one.
			final Integer iter = Storage.getLastIter(pid);
			final String iterPid = AuditLogging.combineIds(pid, iter);

			final QualityOfService qos = Storage.getModelQoS(iterPid);

			// Asks only for the process-type entry, so other timer types of the instance are
			// ignored.
			final TimerEntry timer = Storage.getTimerEntry(iterPid, null, 0, qos.isVolatileTracking(),
					Timeout.PROCESS_TIMEOUT_TYPE);

			final IDataCursor pipeCursor = pipeline.getCursor();
			/* When timer is null, the returned value is null. */
			IDataUtil.put(pipeCursor, "ProcessTimeout", timer != null ? timer.getExpires() : null);
			pipeCursor.destroy();
		}
		catch (final ProcessException e)
		{
			ServiceUtils.rethrow(e, IFC, "get");
		}
	}

	/**
	 * When no fragment is indexed for the iteration, this returns quietly with nothing stopped or
	 * broadcast, unlike the create services, which throw.
	 */
	public static void cancel(IData pipeline) throws ServiceException
	{
		final String pid = ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID");

		try
		{
			final Integer iter = Storage.getLastIter(pid);
			final String iterPid = AuditLogging.combineIds(pid, iter);
    		
    		final PRTFragmentDef frag = ModelIndexer.getFirstFragforPid(iterPid);
    		
    		if (frag != null)
    		{
        	    final QualityOfService qos = Storage.getModelQoS(iterPid);

        		handleProcessTimeoutCancel(
    				frag, qos, pid, iterPid);
    		}
		}
		catch (final ProcessException e)
		{
			ServiceUtils.rethrow(e, IFC, "cancel");
		}
	}

	public static void create(IData pipeline) throws ServiceException
	{
		final String pid = ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID");
		final String baseDate = ServiceUtils.getRequiredParam(pipeline, BASE_DATE);
		
		final IDataCursor pipeCur = pipeline.getCursor();
		// All five units are optional and default to 0 and are summed below into one offset. For
		// example, Days=1, Hours=2 and Seconds=30 give 86400000 + 7200000 + 30000 = 93630000 ms.
		// Negative values are accepted, as long as the result still lies in the future.
		final long days = IDataUtil.getLong(pipeCur, "Days", 0);
		final long hours = IDataUtil.getLong(pipeCur, "Hours", 0);
		final long minutes = IDataUtil.getLong(pipeCur, "Minutes", 0);
		final long seconds = IDataUtil.getLong(pipeCur, "Seconds", 0);
		final long milliSec = IDataUtil.getLong(pipeCur, "Milliseconds", 0);
		pipeCur.destroy();
		
		// Offset in milliseconds
		final long offset = days * 86400000L + hours * 3600000L + minutes * 60000L
			+ seconds * 1000L + milliSec;

		try
		{
			final Integer iter = Storage.getLastIter(pid);
			final String iterPid = AuditLogging.combineIds(pid, iter);

    		final PRTFragmentDef frag = ModelIndexer.getFirstFragforPid(iterPid);
    		
    		// An unknown or unindexed instance is refused before any timer is touched.
    		if (frag == null)
    		{
    			throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_PROC_NOT_FOUND, PRT_STR, new Object[] {iterPid});
    		}
    		
    		final ModelIdentifier modelIdentifier = frag.getModelIdentifier();

    	    final QualityOfService qos = Storage.getModelQoS(iterPid);

    		final ProcessStatus procStat = Storage.getStatus(iterPid, false, qos.isVolatileTracking());
    		// The fragment decides whether failed-but-not-escalated counts as complete; a complete
    		// instance may not get a new timeout.
    		if (procStat.isCompleted(frag.isFailedNotEscalatedConsideredComplete()))
    		{
    			throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_TIMER_PROC_COMPLETE, PRT_STR, new Object[] {iterPid});
    		}

    		// Computed before the old timeout is stopped below, so an ExistingTimeout base date
    		// uses the timer as it stood before this call.
    		final java.util.Date expires = computeExpiration(iterPid, baseDate, offset, qos);
    		
    		// An expiration equal to the current millisecond is refused too. So is an all-zero
    		// offset on CurrentTime, since the clock has not gone back by then.
    		if (expires.getTime() <= System.currentTimeMillis())
    		{
      			throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_TIMER_TIMEOUT_PAST, PRT_STR, new Object[] {expires.toString()});
    		}

    		// Runs only after every check has passed, so a refused request leaves the existing
    		// timeout in place.
    		handleProcessTimeoutCancel(
    				frag, qos, pid, iterPid);
    		
    		ProcessTimeout.createProcessTimer(iterPid, expires, modelIdentifier, qos);
		}
		catch (final ProcessException e)
		{
			ServiceUtils.rethrow(e, IFC, "create");
		}
	}

	/**
	 * Like create, but there are no Seconds or Milliseconds inputs, and the units are ints handed
	 * to the calendar computation instead of being summed.
	 */
	public static void createWithBusinessCalendar(IData pipeline) throws ServiceException
	{
		final String pid = ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID");
		final String baseDate = ServiceUtils.getRequiredParam(pipeline, BASE_DATE);

		final IDataCursor pipeCur = pipeline.getCursor();
		String bizCalendar = IDataUtil.getString(pipeCur, "BusinessCalendar");
		int days = IDataUtil.getInt(pipeCur, "Days", 0);
		int hours = IDataUtil.getInt(pipeCur, "Hours", 0);
		int minutes = IDataUtil.getInt(pipeCur, "Minutes", 0);
		pipeCur.destroy();
		
		try
		{
			final Integer iter = Storage.getLastIter(pid);
			final String iterPid = AuditLogging.combineIds(pid, iter);

    		final PRTFragmentDef frag = ModelIndexer.getFirstFragforPid(iterPid);
    		
    		if (frag == null)
    		{
    			throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_PROC_NOT_FOUND, PRT_STR, new Object[] {iterPid});
    		}
    		
    		final ModelIdentifier modelIdentifier = frag.getModelIdentifier();

    	    final QualityOfService qos = Storage.getModelQoS(iterPid);

    		final ProcessStatus procStat = Storage.getStatus(iterPid, false, qos.isVolatileTracking());
    		if (procStat.isCompleted(frag.isFailedNotEscalatedConsideredComplete()))
    		{
    			throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_TIMER_PROC_COMPLETE, PRT_STR, new Object[] {iterPid});
    		}

    		// Without an explicit BusinessCalendar input, the calendar alias of the process
    		// model's fragment is used.
    		if (bizCalendar == null)
    		{
    			bizCalendar = frag.getBusinessCalendarAlias();
    		}
    		
    		final java.util.Date expires = computeExpirationBizCal(iterPid, baseDate, bizCalendar,
		    		days, hours, minutes, qos);
    		
    		if (expires.getTime() <= System.currentTimeMillis())
    		{
      			throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_TIMER_TIMEOUT_PAST, PRT_STR, new Object[] {expires.toString()});
    		}

    		handleProcessTimeoutCancel(
    				frag, qos, pid, iterPid);
    		
    		ProcessTimeout.createProcessTimer(iterPid, expires, modelIdentifier, qos);
		}
		catch (final ProcessException e)
		{
			ServiceUtils.rethrow(e, IFC, "createWithBusinessCalendar");
		}
	}

	/**
	 * The expiration is taken as given, so no base date or offset applies. The same existence,
	 * completion and future checks run before the old timeout is replaced.
	 */
	public static void createWithDate(IData pipeline) throws ServiceException
	{
		final String pid = ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID");
		final java.util.Date expires = ServiceUtils.getRequiredDate(pipeline, "Date");

		try
		{
			final Integer iter = Storage.getLastIter(pid);
			final String iterPid = AuditLogging.combineIds(pid, iter);

    		final PRTFragmentDef frag = ModelIndexer.getFirstFragforPid(iterPid);
    		
    		if (frag == null)
    		{
    			throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_PROC_NOT_FOUND, PRT_STR, new Object[] {iterPid});
    		}
    		
    		final ModelIdentifier modelIdentifier = frag.getModelIdentifier();

    	    final QualityOfService qos = Storage.getModelQoS(iterPid);

    		final ProcessStatus procStat = Storage.getStatus(iterPid, false, qos.isVolatileTracking());
    		if (procStat.isCompleted(frag.isFailedNotEscalatedConsideredComplete()))
    		{
    			throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_TIMER_PROC_COMPLETE, PRT_STR, new Object[] {iterPid});
    		}

    		// A date at or before the current time is refused.
    		if (expires.getTime() <= System.currentTimeMillis())
    		{
      			throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_TIMER_TIMEOUT_PAST, PRT_STR, new Object[] {expires.toString()});
    		}

    		handleProcessTimeoutCancel(
    				frag, qos, pid, iterPid);
    		
    		ProcessTimeout.createProcessTimer(iterPid, expires, modelIdentifier, qos);
		}
		catch (final ProcessException e)
		{
			ServiceUtils.rethrow(e, IFC, "createWithDate");
		}
	}
	
	/**
	 * Stops the local process timeout and, when the model is not single-server or
	 * runs in a cluster, broadcasts a control event to cancel it elsewhere.
	 */
	private static void handleProcessTimeoutCancel(
		final PRTFragmentDef frag, final QualityOfService qos, final String pid, final String iterPid)
	throws ProcessException 
	{
		// Stops the timeout on this server first; other servers are reached only through the
		// broadcast below.
		InstanceManager.handleProcessTimeoutStop(
			iterPid, qos.isVolatileTracking(), false);

		// Broadcast when the model is not marked single-server or this server is part of a
		// cluster.
		if (!frag.singleServer || Storage.isInCluster)
		{
			final IData evt = IDataFactory.create();
			final IDataCursor cur = evt.getCursor();
			// The event carries the plain instance ID, not the iteration ID, plus this server's
			// ID, which is read from StorageJDBC.
			cur.insertAfter("ProcessInstanceID", pid);
			cur.insertAfter("SERVERID", StorageJDBC.getServerId());
			cur.destroy();

			// Published as a control event named wm.prt.status:CancelProcessTimer; its handlers
			// are not in this class.
			EventPublish.broadcastControlEvent(evt, "wm.prt.status:CancelProcessTimer");
		}
	}
	
	/**
	 * Adds a millisecond offset to the base date chosen by name: the instance creation time, the
	 * current time, or the expiration of the current process timeout. Any other name is refused.
	 */
	private static java.util.Date computeExpiration(
		final String iterPid, final String baseDate, final long offset, QualityOfService qos)
	throws ProcessException
	{
		// The names are compared case-sensitively, and the constant is the receiver of equals, so
		// a null baseDate reaches the exception instead of failing on null.
		if (BD_INSTANCE_START_STR.equals(baseDate))
		{
			final ProcessData procData = Storage.getProcessStack(iterPid, qos.isVolatileTracking());
			
			// Instance created at time T with an offset of 3600000 expires at T plus one hour.
			// That may already lie in the past, which the caller then refuses.
			return new Date(procData.getCreateTime().getTime() + offset);
		}
		else if (BD_CURRENT_TIME_STR.equals(baseDate))
		{
			return new Date(System.currentTimeMillis() + offset);
		}
		else if (BD_EXISTING_TIMEOUT_STR.equals(baseDate))
		{
			final TimerEntry timer = Storage.getTimerEntry(iterPid, null, 0, qos.isVolatileTracking(),
					Timeout.PROCESS_TIMEOUT_TYPE);
			
			// With no timer to extend, ExistingTimeout behaves exactly like CurrentTime.
			if (timer == null)
			{
				// No existing timeout: fall back to the current time
				return new Date(System.currentTimeMillis() + offset);
			}
			else
			{
				return new Date(timer.getExpires().getTime() + offset);
			}
		}
		else
		{
			// Reported as a bad value for the BaseDate parameter, quoting the rejected value.
			throw new ProcessException(PRTExceptionConstants.EXC_BAD_PARAM_VAL, BASE_DATE, baseDate);
		}
	}
	
	/**
	 * Same base-date choices as computeExpiration, but the days, hours and minutes are counted on
	 * the given business calendar rather than added as plain milliseconds. Any other base date
	 * is refused.
	 */
	private static java.util.Date computeExpirationBizCal(
		final String iterPid, final String baseDate, final String bizCalendar,
		final int days, final int hours, final int minutes, QualityOfService qos
	) throws ProcessException
	{
		// Same branch order and fallback as computeExpiration; only the date arithmetic is handed
		// to TimeoutUtils with the calendar name.
		if (BD_INSTANCE_START_STR.equals(baseDate))
		{
			final ProcessData procData = Storage.getProcessStack(iterPid, qos.isVolatileTracking());
			
			return TimeoutUtils.computeBusinessCalendarExpiration(
				bizCalendar, procData.getCreateTime(), days, hours, minutes);
		}
		else if (BD_CURRENT_TIME_STR.equals(baseDate))
		{
			// A fresh Date is the current time at the moment this branch runs.
			return TimeoutUtils.computeBusinessCalendarExpiration(
				bizCalendar, new Date(), days, hours, minutes);
		}
		else if (BD_EXISTING_TIMEOUT_STR.equals(baseDate))
		{
			final TimerEntry timer = Storage.getTimerEntry(iterPid, null, 0, qos.isVolatileTracking(),
					Timeout.PROCESS_TIMEOUT_TYPE);
			
			// With no existing timer, the calendar count starts from now.
			if (timer == null)
			{
				// No existing timeout: fall back to the current time
				return TimeoutUtils.computeBusinessCalendarExpiration(
					bizCalendar, new Date(), days, hours, minutes);
			}
			else
			{
				// Counting starts from the old expiration, so the new timeout extends the existing
				// one by the calendar time.
				return TimeoutUtils.computeBusinessCalendarExpiration(
					bizCalendar, timer.getExpires(), days, hours, minutes);
			}
		}
		else
		{
			// Any base date other than the three names ends here with the same bad-parameter
			// error.
			throw new ProcessException(PRTExceptionConstants.EXC_BAD_PARAM_VAL, BASE_DATE, baseDate);
		}
	}
}
