/*
 * Drives cor.flow instances through the host's public services and published documents, then reads
 * the audit tables through TestHost.rows. start() publishes a Start document with a key made
 * unique by RUN and waits until the pid recorded for that key in steps.pids shows S2 in
 * steps.trace; finish() releases that key and waits for S3. Correlation, logging and timer
 * services are called through call(), whose errors are checked by the text of their messages.
 * Timers are read back through timer(), and noTimer() lets await poll until one is gone.
 */
package cor;

import static com.wm.app.prt.TestHost.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.wm.app.prt.TestHost;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

/**
 * Correlation ids, activity messages and custom ids, truncation of the at-rest audit, and process
 * timers, on instances of the cor.flow model (S1 maps its key and logs, S2 holds while asked to,
 * S3 ends, S9 takes the process timeout).
 */
class CorrelationTest {

	/**
	 * The current time in base 36, appended to every key so runs do not see each other's
	 * instances.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	/** Starts an instance with a key unique to this run and returns its id (no iteration) once it is in S2. */
	private static String start(String name, boolean hold) throws Exception {
		String key = name + "-" + RUN;
		TestHost.publish("cor.docs:Start", TestHost.pipe("key", key, "hold", String.valueOf(hold)));
		// The pid is null until steps.pids has it, which ran() treats as not yet reached.
		assertTrue(TestHost.await(() -> ran(steps.pids.get(key), "S2")), key + " reached S2");
		return steps.pids.get(key);
	}

	private static boolean ran(String pid, String sid) {
		return pid != null && steps.trace.getOrDefault(pid, List.of()).contains(sid);
	}

	private static void finish(String name) throws Exception {
		// Releasing the key lets a held instance go on from S2; the wait then confirms it reached
		// S3.
		steps.release(name + "-" + RUN);
		assertTrue(TestHost.await(() -> ran(steps.pids.get(name + "-" + RUN), "S3")), name + " ended");
	}

	private static String out(IData pipe, String key) {
		return IDataUtil.getString(pipe.getCursor(), key);
	}

	private static IData call(String svc, Object... kv) throws Exception {
		return TestHost.invoke(svc, TestHost.pipe(kv));
	}

	private static Date timer(String pid) throws Exception {
		// The get service puts ProcessTimeout in the output, null when the instance has no timer.
		return (Date) IDataUtil.get(call("pub.prt.timer.process:get", "ProcessInstanceID", pid).getCursor(), "ProcessTimeout");
	}

	private static boolean noTimer(String pid) {
		try {
			return timer(pid) == null;
		} catch (Exception x) {
			// An error counts as a timer still there, so await keeps polling instead of ending
			// early.
			return false;
		}
	}

	@Test
	void twoInstancesAreCorrelatedLoggedAndTimed() throws Exception {
		String a = start("job1", true);
		String b = start("job2", true);
		for (String[] p : new String[][] { { "job1", a }, { "job2", b } }) {
			// Keys are name-RUN, so each instance is found under the key it was started with.
			IData found = call("pub.prt.correlate:lookupCorrelation", "ProcessCorrelationID", p[0] + "-" + RUN);
			assertEquals("true", out(found, "success"));
			// The lookup answers with the iteration added: pid:1.
			assertEquals(p[1] + ":1", out(found, "ProcessInstanceID"));
			// One activity message from S1 at iteration 1 with entry type 3, its brief text built
			// from the key, under the Administrator user.
			assertEquals(List.of("S1|1|3|begin " + p[0] + "-" + RUN + "|Administrator"),
					rows("select STEPID, INSTANCEITERATION, ENTRYTYPE, BRIEFMESSAGE, USERID from PRA_ACTIVITY_MESSAGE where INSTANCEID = ?", p[1]));
			assertEquals(List.of("cust-" + p[0] + "-" + RUN), rows("select distinct CUSTOMID from PRA_PROCESS where INSTANCEID = ?", p[1]));
		}

		// One second from now, so the timeout fires while the test waits.
		call("pub.prt.timer.process:create", "ProcessInstanceID", a, "BaseDate", "CurrentTime", "Seconds", "1");
		// A day ahead, so b's timer is still waiting when it is read and cancelled.
		Date when = new Date(System.currentTimeMillis() + 86400000L);
		call("pub.prt.timer.process:createWithDate", "ProcessInstanceID", b, "Date", when);
		assertEquals(when, timer(b));
		assertTrue(TestHost.await(() -> ran(a, "S9")), "the timeout went to S9");
		// A timer that fired is removed.
		assertNull(timer(a), "a fired timer is gone");
		call("pub.prt.timer.process:cancel", "ProcessInstanceID", b);
		assertNull(timer(b));
		// another server cancels its timer and tells this one to stop its own
		call("pub.prt.timer.process:createWithDate", "ProcessInstanceID", b, "Date", when);
		// SERVERID names another server, so this server only stops its own timer for b.
		TestHost.publish("wm.prt.status:CancelProcessTimer", TestHost.pipe("ProcessInstanceID", b, "SERVERID", "other"));
		assertTrue(TestHost.await(() -> noTimer(b)), "the event stopped this server's timer");

		for (String[] p : new String[][] { { "job1", a }, { "job2", b } }) {
			assertEquals("true", out(call("pub.prt.correlate:deleteCorrelation", "ProcessInstanceID", p[1]), "success"));
			// After the delete, lookup by the same key finds nothing.
			assertEquals("false", out(call("pub.prt.correlate:lookupCorrelation", "ProcessCorrelationID", p[0] + "-" + RUN), "success"));
		}
		finish("job1");
		finish("job2");
		// b never ran S9, since each of its timers was cancelled before it was due.
		assertFalse(ran(b, "S9"));
	}

	@Test
	void correlationKeepsTheFirstMappingAndChecksItsInputs() throws Exception {
		String pid = start("map", false);
		String other = start("map2", false);
		String key = "map-" + RUN;
		// the id is taken: another instance does not get it
		IData again = call("pub.prt.correlate:establishCorrelation", "ProcessCorrelationID", key, "ProcessInstanceID", other);
		assertEquals("false", out(again, "success"));
		assertEquals(pid + ":1", out(call("pub.prt.correlate:lookupCorrelation", "ProcessCorrelationID", key), "ProcessInstanceID"));
		// a document-exchange id is another namespace
		assertEquals("false", out(call("pub.prt.correlate:lookupCorrelation", "ProcessCorrelationID", key, "MappingType", "TN"), "success"));
		assertEquals("true", out(call("pub.prt.correlate:establishCorrelation", "ProcessCorrelationID", key, "ProcessInstanceID", pid, "MappingType", "tn"), "success"));
		// an instance that does not exist has nothing to delete
		assertEquals("false", out(call("pub.prt.correlate:deleteCorrelation", "ProcessInstanceID", "nosuch" + RUN), "success"));

		// A missing correlation id fails with a message naming the field; an empty one fails the
		// same way.
		Exception e = assertThrows(Exception.class, () -> call("pub.prt.correlate:lookupCorrelation", "MappingType", "CID"));
		assertTrue(e.getMessage().contains("ProcessCorrelationID"), e.getMessage());
		e = assertThrows(Exception.class, () -> call("pub.prt.correlate:establishCorrelation", "ProcessCorrelationID", "", "ProcessInstanceID", pid));
		assertTrue(e.getMessage().contains("ProcessCorrelationID"), e.getMessage());

		// deleting by the bare id removes the mappings of every type
		assertEquals("true", out(call("pub.prt.correlate:deleteCorrelation", "ProcessInstanceID", pid), "success"));
		// The like pattern catches the ids with or without an iteration suffix.
		assertEquals(List.of(), rows("select CORRELATIONID from WMPRTXREF where INSTANCEID like ?", pid + "%"));

		// an instance of no model known here is mapped once, in memory only
		String nomodel = "nomodel" + RUN;
		assertEquals("true", out(call("pub.prt.correlate:establishCorrelation", "ProcessCorrelationID", nomodel, "ProcessInstanceID", nomodel), "success"));
		assertEquals(nomodel + ":1", out(call("pub.prt.correlate:lookupCorrelation", "ProcessCorrelationID", nomodel), "ProcessInstanceID"));
		// Nothing reaches WMPRTXREF for the instance of no known model.
		assertEquals(List.of(), rows("select INSTANCEID from WMPRTXREF where CORRELATIONID = ?", nomodel));
	}

	@Test
	void timerRulesKeepTheOldTimerOnAMistake() throws Exception {
		String pid = start("rule", true);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The date text has no zone, so it is compared with the same fields parsed in the default
		// zone.
		call("pub.prt.timer.process:createWithDate", "ProcessInstanceID", pid, "Date", "2031-01-06T16:00:00");
		assertEquals(f.parse("2031-01-06 16:00"), timer(pid));

		// An unreadable date is refused and the message quotes the text given.
		Exception e = assertThrows(Exception.class,
				() -> call("pub.prt.timer.process:createWithDate", "ProcessInstanceID", pid, "Date", "6 Jan 2031"));
		assertTrue(e.getMessage().contains("6 Jan 2031"), e.getMessage());
		e = assertThrows(Exception.class,
				() -> call("pub.prt.timer.process:create", "ProcessInstanceID", pid, "BaseDate", "CurrentTime", "Seconds", "-5"));
		assertTrue(e.getMessage().contains("in the past"), e.getMessage());
		e = assertThrows(Exception.class, () -> call("pub.prt.timer.process:createWithBusinessCalendar", "ProcessInstanceID", pid,
				"BaseDate", "CurrentTime", "BusinessCalendar", "noSuchCalendar", "Hours", "1"));
		assertTrue(e.getMessage().contains("noSuchCalendar"), e.getMessage());
		assertEquals(f.parse("2031-01-06 16:00"), timer(pid), "rejected requests left the timer as it was");

		// one day from the existing timer skips the holiday (Tue 7th) to Wed 16:00; two working
		// hours then end on Thu at 10:00. No calendar given: the model's own, the shipped
		// "standard", with a holiday added here.
		Files.writeString(new File(TestHost.start(), "packages/WmPRT/config/businessCalendars.cnf").toPath(),
				"standard.holidays=2031-01-07\n", StandardOpenOption.APPEND);
		call("pub.prt.timer.process:createWithBusinessCalendar", "ProcessInstanceID", pid, "BaseDate", "ExistingTimeout",
				"Days", "1", "Hours", "2");
		assertEquals(f.parse("2031-01-09 10:00"), timer(pid));
		// A plain timer has no calendar: 1 day 30 minutes on from Thu 10:00 ends Fri 10:30.
		call("pub.prt.timer.process:create", "ProcessInstanceID", pid, "BaseDate", "ExistingTimeout", "Days", "1", "Minutes", "30");
		assertEquals(f.parse("2031-01-10 10:30"), timer(pid));

		// the end of the instance stops its timer; a finished instance takes no new one
		finish("rule");
		assertTrue(TestHost.await(() -> noTimer(pid)), "the ended instance has no timer");
		e = assertThrows(Exception.class,
				() -> call("pub.prt.timer.process:create", "ProcessInstanceID", pid, "BaseDate", "CurrentTime", "Minutes", "5"));
		// The instance ended at S3, so a new timer is refused as already completed.
		assertTrue(e.getMessage().contains("already completed"), e.getMessage());

		e = assertThrows(Exception.class, () -> call("pub.prt.timer.process:createWithDate", "ProcessInstanceID", "nosuch" + RUN,
				"Date", "2031-01-06T16:00:00"));
		// An unknown instance is refused with a could not be found message, yet cancelling its
		// timer raises no error.
		assertTrue(e.getMessage().contains("could not be found"), e.getMessage());
		call("pub.prt.timer.process:cancel", "ProcessInstanceID", "nosuch" + RUN);
	}

	@Test
	void loggingChecksItsInputsAndNamesTheCallerOutsideAProcess() throws Exception {
		String brief = "outside-" + RUN;
		call("cor.steps:note", "EntryType", "ERROR", "BriefMessage", brief, "FullMessage", "full");
		// Called outside a process, the row has a null instance, entry type 1 for ERROR, and the
		// calling service as its name.
		assertEquals(List.of("null|1|cor.steps:note"),
				rows("select INSTANCEID, ENTRYTYPE, SERVICENAME from PRA_ACTIVITY_MESSAGE where BRIEFMESSAGE = ?", brief));

		// Leaving out EntryType fails with a message naming it; logCustomId without customID
		// likewise names customID.
		Exception e = assertThrows(Exception.class, () -> call("pub.prt.log:logActivityMessages", "BriefMessage", brief));
		assertTrue(e.getMessage().contains("EntryType"), e.getMessage());
		e = assertThrows(Exception.class, () -> call("pub.prt.log:logCustomId", "ProcessInstanceID", "x" + RUN));
		assertTrue(e.getMessage().contains("customID"), e.getMessage());
	}

	@Test
	void truncationRemovesTheAtRestRecordsOfEndedInstances() throws Exception {
		// The flag is static, so its value is saved here and put back in finally.
		boolean before = Storage.isAuditLogProcessAtRest;
		Storage.isAuditLogProcessAtRest = true; // watt.prt.auditLogProcessAtRest
		try {
			String a = start("rest1", false);
			String b = start("rest2", false);
			for (String pid : new String[] { a, b })
				assertTrue(TestHost.await(() -> !rows("select STATUS from WMPROCESSATREST where INSTANCEID = ?", pid).isEmpty()),
						"at-rest record of " + pid);
			assertEquals("true", out(call("pub.prt.audit:truncateProcessAtRest"), "success"));
			// Truncation empties WMPROCESSATREST.
			assertEquals(List.of(), rows("select INSTANCEID from WMPROCESSATREST"));
			// Both instances keep their rows in PRA_PROCESS.
			assertEquals(2, rows("select distinct INSTANCEID from PRA_PROCESS where INSTANCEID in (?, ?)", a, b).size(),
					"the process audit stays");
		} finally {
			Storage.isAuditLogProcessAtRest = before;
		}
	}
}
