/*
 * Starts instances of the run.* models by publishing documents, by request/reply and by emitting
 * events, waits until the engine table shows each instance ended, then checks what ran. Each start
 * document carries a key made unique by RUN. Under that key run.steps records the steps run, the
 * trigger of each and the instance id, and ended uses that id to find the instance's PRTPROCESS
 * row. The checks read those records and the audit tables PRA_PROCESS, PRA_PROCESS_STEP and
 * PRA_PROCESS_TRANSITION through query. Audit rows can land after the status, so row checks go
 * through assertRows, which waits first.
 */
package run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.TestHost;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

/**
 * Instances of the run.* models (package JobRun) started by published documents, requests and
 * events, run through wm.prt.dispatch to their end; what ran is read from run.steps and the
 * audit and engine tables.
 */
class RunTest {

	/**
	 * The start time in base 36, appended to each key so that keys of this run differ from those
	 * of earlier runs, whose rows stay in the tables; the same start name thus gives a new key
	 * each run.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	/** Publishes a start document with a key unique to this run, and returns the key. */
	private static String start(String docType, String name, Object... more) throws Exception {
		// For example name flow1 gives flow1-<RUN>; the key is put after the extra fields, so a
		// key passed in more is overwritten by it.
		String key = name + "-" + RUN;
		IData doc = TestHost.pipe(more);
		IDataUtil.put(doc.getCursor(), "key", key);
		TestHost.publish(docType, doc);
		return key;
	}

	private static List<String> trace(String key) {
		// An empty list when no step has run for the key, so equality checks and failure messages
		// need no null case.
		return steps.trace.getOrDefault(key, List.of());
	}

	/** The instance of the key (without iteration) once it has ended with the status (engine table). */
	private static String ended(String key, int status) throws Exception {
		// Polls until the step service has recorded the key's instance and that instance's
		// PRTPROCESS row, whose id carries the iteration suffix :1, holds exactly the one status;
		// the message lists the steps run to show how far it got. The id is returned without the
		// iteration, the form the audit queries here take.
		assertTrue(TestHost.await(() -> steps.pids.get(key) != null && query(
				"select STATUS from PRTPROCESS where INSTANCEID = ?", steps.pids.get(key) + ":1").equals(List.of(status))),
				key + " ended with " + status + ", ran " + trace(key));
		return steps.pids.get(key);
	}

	/** The rows' first column is the expected one, once the audit written after the status is there. */
	private static void assertRows(List<?> expected, String sql, Object... args) throws Exception {
		// The wait's result is ignored: if the rows never match, the assertEquals after it fails
		// showing the rows actually found.
		TestHost.await(() -> query(sql, args).equals(expected));
		assertEquals(expected, query(sql, args));
	}

	/** The first column of the rows. */
	private static List<Object> query(String sql, Object... args) {
		// Binds each argument by position, JDBC indexes starting at 1, and collects the first
		// column of every row; connection, statement and result set close on every path.
		try (Connection c = TestHost.db(); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				s.setObject(i + 1, args[i]);
			List<Object> rows = new ArrayList<>();
			try (ResultSet rs = s.executeQuery()) {
				while (rs.next())
					rows.add(rs.getObject(1));
			}
			return rows;
		} catch (Exception e) {
			// Any failure is rethrown unchecked, so the method can serve in wait conditions and
			// assertions alike.
			throw new IllegalStateException(e);
		}
	}

	/** The audit rows of the instance's steps, "step:status", in order. */
	private static List<Object> audit(String pid) {
		// Rows with the same AUDITTIME are ordered by STATUS, so their order in the list is the
		// same from run to run.
		return query("select concat(STEPID, ':', STATUS) from PRA_PROCESS_STEP where INSTANCEID = ? order by AUDITTIME, STATUS", pid);
	}

	@Test
	void publishedStartsRunTheirStepsJoinAndCallActivityToCompletionSideBySide() throws Exception {
		// Two instances of the same model run at once, to show that their records stay apart under
		// their own keys.
		String one = start("run.docs:Flow", "flow1"), two = start("run.docs:Flow", "flow2");
		for (String key : List.of(one, two)) {
			String pid = ended(key, 5);
			List<String> ran = trace(key);
			// A and B are the parallel branches, whose place among the other steps is not fixed,
			// so they are dropped here and only checked against J below.
			assertEquals(List.of("S1", "J", "CS", "CE", "E"), ran.stream().filter(s -> !s.equals("A") && !s.equals("B")).toList());
			assertTrue(ran.indexOf("J") > ran.indexOf("A") && ran.indexOf("J") > ran.indexOf("B"), "J waited for A and B: " + ran);
			assertTrue(audit(pid).contains("J:16"), "J was logged waiting");
			assertRows(List.of(1, 2), "select STATUS from PRA_PROCESS where INSTANCEID = ? order by AUDITTIME", pid);
			// The child names its parent by the id with the iteration suffix, while the parent's
			// own audit rows use the id without it.
			assertEquals(List.of(1, 2), query("select STATUS from PRA_PROCESS where PARENTINSTANCEID = ? order by AUDITTIME", pid + ":1"),
					"the called child started and completed");
			// run.steps stores "-" when the step ran with no trigger name in its invoke state.
			assertEquals("-", steps.triggers.get(key + "/E"), "the child's return was invoked locally");
		}
	}

	@Test
	void transitionsAndTheCallActivityArePublishedWhenTheModelDoesNotOptimizeLocally() throws Exception {
		String key = start("run.docs:Remote", "remote");
		String pid = ended(key, 5);
		assertEquals(List.of("S1", "RS", "S3"), trace(key));
		assertEquals("run.rchild:trigger", steps.triggers.get(key + "/RS"), "CallActivityStart was published to the child");
		assertEquals("wm.prt.dispatch:transitionTrigger", steps.triggers.get(key + "/S3"), "S2 to S3 came as ProcessTransition");
		// Each transition taken is audited as source>target, in the order taken.
		assertEquals(List.of("S1>S2", "S2>S3"),
				query("select concat(SOURCESTEPID, '>', TARGETSTEPID) from PRA_PROCESS_TRANSITION where INSTANCEID = ? order by AUDITTIME", pid));
	}

	@Test
	void gatewayTakesTheBranchItsConditionPicksAndFailuresAreRetriedOrTakeTheErrorTransition() throws Exception {
		// The route field of each start decides the gateway branch; w is a value for which the
		// test expects no condition to hold.
		String x = start("run.docs:Gate", "gx", "route", "x"), y = start("run.docs:Gate", "gy", "route", "y"),
				z = start("run.docs:Gate", "gz", "route", "w");
		String px = ended(x, 5);
		ended(y, 5);
		ended(z, 5);
		assertEquals(List.of("S1", "X", "H", "K"), trace(x), "X failed and took its error transition, not its output to Z");
		assertTrue(audit(px).contains("X:4"), "X was logged failed");
		assertEquals(List.of("S1", "Y", "Y", "K"), trace(y), "Y failed once and was retried");
		assertEquals(List.of("S1", "Z", "K"), trace(z), "no condition held: the default transition");
	}

	@Test
	void loopsRunTheirBodyToTheLimitAndARetryLimitTakesItsTransition() throws Exception {
		String key = start("run.docs:Loop", "loop");
		ended(key, 5);
		// Each run of a step adds one entry to the trace, so repeats of B and R count loop passes
		// and tries.
		assertEquals(List.of("S1", "B", "B", "B", "R", "R", "R", "R", "R", "M"), trace(key));
	}

	@Test
	void stepAndProcessTimeoutsFireThroughTheTimers() throws Exception {
		String key = start("run.docs:Tmo", "tmo");
		String pid = ended(key, 5);
		List<Object> audit = audit(pid);
		assertTrue(audit.containsAll(List.of("W:64", "T:2", "PT:2", "W2:2")), "W expired, both timeouts were taken: " + audit);
		assertTrue(audit.indexOf("PT:2") < audit.indexOf("W2:2"), "the process timeout came while W2 ran");
		// The pattern matches any audit row of step N or Z, whatever its status.
		assertTrue(audit.stream().noneMatch(a -> a.toString().matches("[NZ]:.*")), "W's output to N and T's timeout to Z were not taken");
		// Timers are stored under the id with the iteration suffix; none may remain once the
		// instance has ended.
		assertEquals(List.of(), query("select STEPID from PRTTIMERENTRY where INSTANCEID = ?", pid + ":1"), "no timer left");
	}

	@Test
	void anEndTerminateFailEscalatesOnlyWhereTheModelSaysSo() throws Exception {
		// The key goes straight from start to ended, since only the instance id is needed.
		String pid = ended(start("run.docs:Term", "term"), 5);
		// failed, not escalated (the model does not escalate unhandled failures), so the instance ran to its end
		assertRows(List.of(1, 4, 2), "select STATUS from PRA_PROCESS where INSTANCEID = ? order by AUDITTIME", pid);
	}

	@Test
	void subprocessReturnsToItsParentAndAFailedChildSendsItToItsErrorTransition() throws Exception {
		// The second start carries fail=true, which run.steps.check looks up in the pipeline and
		// its documents to decide to throw.
		String good = start("run.docs:Sub", "sub"), bad = start("run.docs:Sub", "subfail", "fail", "true");
		String pid = ended(good, 5);
		assertEquals(List.of("S1", "CS", "X", "E"), trace(good));
		// The child is found through the parent id with its iteration suffix.
		assertEquals(List.of(5), query("select STATUS from PRTPROCESS where PARENTINSTANCEID = ?", pid + ":1"));
		pid = ended(bad, 5);
		assertEquals(List.of("S1", "CS", "H"), trace(bad));
		assertTrue(audit(pid).contains("X:4"), "X was logged failed");
		assertEquals(List.of(3), query("select STATUS from PRTPROCESS where PARENTINSTANCEID = ?", pid + ":1"), "the child failed");
	}

	@Test
	void requestReplyStartAnswersTheRequester() throws Exception {
		// The key is built by hand rather than by start, since this document goes through
		// publishAndWait, which waits up to 10000 ms for the reply.
		String key = "ask-" + RUN;
		IData out = TestHost.invoke("pub.publish:publishAndWait", TestHost.pipe("documentTypeName", "run.docs:Ask",
				"document", TestHost.pipe("key", key), "waitTime", "10000"));
		IData reply = IDataUtil.getIData(out.getCursor(), "receivedDocument");
		assertNotNull(reply, "a reply came");
		assertEquals(key, IDataUtil.getString(reply.getCursor(), "key"));
		ended(key, 5);
		assertEquals(List.of("S2"), trace(key), "the enabled version 2 answered, not version 1");
	}

	@Test
	void eventsStartAnInstanceAndContinueItThroughTheEDAPath() throws Exception {
		String key = "eda-" + RUN;
		TestHost.invoke("pub.event:emit", TestHost.pipe("eventTypeName", "run.docs:Event", "event", TestHost.pipe("key", key)));
		// The second event is emitted only once S1 has run, so an instance with this key exists
		// for it to be correlated to.
		assertTrue(TestHost.await(() -> trace(key).contains("S1")));
		TestHost.invoke("pub.event:emit", TestHost.pipe("eventTypeName", "run.docs:More", "event", TestHost.pipe("key", key)));
		ended(key, 5);
		assertEquals(List.of("S1", "S2"), trace(key), "the second event was correlated to the instance by its key");
	}

	@Test
	void volatileTrackingKeepsTheInstanceInMemoryAndAuditsIt() throws Exception {
		String key = start("run.docs:Vol", "vol");
		// A volatile instance gets no PRTPROCESS row, so ended cannot be used; the wait is instead
		// for the memory store to report the instance, with its iteration suffix, dropped.
		assertTrue(TestHost.await(() -> steps.pids.get(key) != null
				&& StorageMemory.pidWasDecached(steps.pids.get(key) + ":1")), "the ended instance left the volatile store");
		String pid = steps.pids.get(key);
		// Sorted because the two start steps may run in either order.
		assertEquals(List.of("S1", "S2"), trace(key).stream().sorted().toList(), "both start steps ran");
		assertEquals(List.of(), query("select STATUS from PRTPROCESS where INSTANCEID = ?", pid + ":1"));
		assertRows(List.of(1, 2), "select STATUS from PRA_PROCESS where INSTANCEID = ? order by AUDITTIME", pid);
	}

	@Test
	void aDocumentNoModelListensForIsRefusedAndACallNoStepTakesIsIgnored() throws Exception {
		// A trigger that no enabled model listens for makes the dispatch service throw instead of
		// dropping the document.
		ServiceException e = assertThrows(ServiceException.class, () -> TestHost.invoke("wm.prt.dispatch:handlePublishedInput",
				TestHost.pipe("triggerName", "run.none:trigger", "documentType", "run.docs:None", "document", TestHost.pipe("key", "x"))));
		assertTrue(e.getMessage().contains("no enabled Processes matching this trigger: run.none:trigger"), e.getMessage());
		// A subprocess-done call without a ProcessModelID matches no model and is refused the same
		// way.
		e = assertThrows(ServiceException.class, () -> TestHost.invoke("wm.prt.dispatch:invokeSubprocessDone",
				TestHost.pipe("FragmentID", "F1", "ProcessInstanceID", "x", "Status", "2")));
		assertTrue(e.getMessage().contains("no enabled Processes matching this trigger"), "no model id, no model: " + e.getMessage());
		// A call activity start for run.gate under a made-up parent: the invoke itself must not
		// throw, and the check is that no instance row names this parent.
		String parent = "call-" + RUN + ":1";
		TestHost.invoke("wm.prt.dispatch:invokeCallActivityStart", TestHost.pipe("FragmentID", "F1", "ProcessModelID", "run.gate",
				"ParentInstanceID", new String[] { parent }, "ParentModelID", "run.flow", "ParentModelVersion", "1",
				"ParentStepID", new String[] { "CS" }, "Index", "0", "Data", TestHost.pipe("key", "call-" + RUN)));
		assertEquals(List.of(), query("select INSTANCEID from PRTPROCESS where PARENTINSTANCEID = ?", parent),
				"run.gate has no start-none event: the call starts nothing");
	}
}
