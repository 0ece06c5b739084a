/*
 * Drives instances of the ctl.hold model through the admin, monitor, status and duplicate
 * services, and checks the service outputs, the audit status from getProcessStatus and the engine
 * tables PRTPROCESS, PRTSTEPSUSPENSION and PRA_PROCESS_STEP. Each instance is started by start(),
 * which publishes a ctl.docs:Start document and waits until steps.pids holds its key. Because S1
 * waits for steps.release, a change made before the release hits an instance still in S1, and
 * steps.trace afterwards shows which steps ran. Iterations are addressed as "pid:iteration".
 */
package wm.prt;

import static com.wm.app.prt.TestHost.await;
import static com.wm.app.prt.TestHost.invoke;
import static com.wm.app.prt.TestHost.pipe;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.TestHost;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSTrigger;

import ctl.steps;

/**
 * Controlling and watching instances of the ctl.hold model (package JobControl): its start step S1
 * waits until the test releases it, then S2 runs.
 */
class ControlTest {

	@Test
	void suspendCancelPriorityAndDeleteThroughTheServices() throws Exception {
		String a = start("job-a"), b = start("job-b");
		// The priority change reports one escalated task, and the task search for a then shows the
		// priority in lower case.
		IData prio = invoke("wm.prt.monitor:changeProcessPriority", pipe("ProcessInstanceID", a, "Priority", "HIGH"));
		assertEquals(1, ((String[]) get(prio, "EscalatedTasks")).length);
		IData[] tasks = (IData[]) get(invoke("wm.task.taskclient:searchTasks", pipe("ProcessInstanceID", a)), "tasks");
		assertEquals("high", get(tasks[0], "priority"));

		// Both changes act while the instances still wait in S1; the audit for iteration 1 then
		// reads 8 for the suspension and 1024 for the cancellation.
		assertEquals("SUCCESS", get(change(a, "Suspend"), "status"));
		assertEquals("SUCCESS", get(change(b, "Cancel"), "status"));
		assertEquals("8", auditStatus(a, 1), "the audit records the suspension");
		assertEquals("1024", auditStatus(b, 1));
		// After the release a records a PRTSTEPSUSPENSION row for S2 instead of running it, and
		// b's TrackCount from inspectDB falls to 0 without S2 running.
		steps.release(pipe("key", "job-a"));
		steps.release(pipe("key", "job-b"));
		assertTrue(await(() -> count("select count(*) from PRTSTEPSUSPENSION where INSTANCEID = ? and STEPID = 'S2'", a + ":1") == 1));
		assertTrue(await(() -> "0".equals(inspect(b, "TrackCount"))));
		assertEquals(List.of("S1"), steps.trace.get("job-a"), "a suspended instance holds its next step");
		assertEquals(List.of("S1"), steps.trace.get("job-b"), "a cancelled instance goes no further");

		// Resume runs the held S2: the test waits for audit status 2, then finds stored status 5
		// and S2 added to the trace.
		change(a, "Resume");
		assertTrue(await(() -> "2".equals(auditStatus(a, 1))), "the audit records the completion");
		assertEquals(5, status(a + ":1"));
		assertEquals(List.of("S1", "S2"), steps.trace.get("job-a"));

		// deleteProcess takes the iteration id b:1 and removes its PRTPROCESS row; inspectDB then
		// reports b as UNKNOWN.
		assertEquals("true", get(invoke("pub.prt.admin:deleteProcess", pipe("ProcessInstanceID", b + ":1")), "success"));
		assertEquals(0, count("select count(*) from PRTPROCESS where INSTANCEID = ?", b + ":1"));
		assertEquals("UNKNOWN", inspect(b, "Status"));
	}

	@Test
	void suspendingAModelHoldsAllItsInstancesAndItsTrigger() throws Exception {
		String a = start("all-a"), b = start("all-b");
		NSTrigger trigger = (NSTrigger) Namespace.current().getNode("ctl.hold:trigger");
		// With a model id and SuspendAll false, both running instances get stored status 2 and
		// ctl.hold:trigger is disabled.
		assertEquals("true", get(invoke("pub.prt.admin:suspendProcesses", pipe("ProcessModelID", "ctl.hold", "SuspendAll", "false")), "success"));
		assertEquals(2, status(a + ":1"));
		assertEquals(2, status(b + ":1"));
		assertFalse(trigger.isEnabled(), "no new instance starts while the model is suspended");
		steps.release(pipe("key", "all-a"));
		steps.release(pipe("key", "all-b"));
		// Each released instance is held before S2 and leaves one suspension row, so a count of 2
		// covers both.
		assertTrue(await(() -> count("select count(*) from PRTSTEPSUSPENSION where INSTANCEID in (?, ?)", a + ":1", b + ":1") == 2));

		assertEquals("true", get(invoke("pub.prt.admin:resumeProcesses", pipe("ProcessModelID", "ctl.hold", "ResumeAll", "false")), "success"));
		assertTrue(await(() -> status(a + ":1") == 5 && status(b + ":1") == 5));
		assertTrue(trigger.isEnabled());

		// Without ProcessModelID the service does not throw; it returns success "false" with a
		// message containing "does not exist", and resume for an unknown model also returns
		// "false".
		IData missing = invoke("pub.prt.admin:suspendProcesses", pipe("SuspendAll", "false"));
		assertEquals("false", get(missing, "success"));
		assertTrue(((String) get(missing, "message")).contains("does not exist"), (String) get(missing, "message"));
		assertEquals("false", get(invoke("pub.prt.admin:resumeProcesses", pipe("ProcessModelID", "ctl.none", "ResumeAll", "false")), "success"));
	}

	@Test
	void changeCommandsOfOtherServersAreHandledAndOwnOnesSkipped() throws Exception {
		String a = start("cmd-a");
		// A command carrying another server's SERVERID is handled here, so a reaches stored status
		// 2.
		TestHost.publish("wm.prt.status:ChangeCommand", command(a, "Suspend", "other:5555"));
		assertTrue(await(() -> status(a + ":1") == 2));
		// Calling the handler directly with this server's own id from StorageJDBC.getServerId
		// leaves status 2, so the Resume is skipped.
		invoke("wm.prt.status:handleChangeCommand", pipe("wm.prt.status:ChangeCommand", command(a, "Resume", StorageJDBC.getServerId())));
		assertEquals(2, status(a + ":1"), "a command this server published is not handled again");

		// The command lacks ProcessIteration: under this server's id the bulk handler returns
		// normally, while under another id it throws.
		IData broken = pipe("ProcessInstanceID", a, "Action", "Done");
		invoke("wm.prt.status:handleBulkChangeCommand", pipe("wm.prt.status:ChangeCommandBulk",
				pipe("SERVERID", StorageJDBC.getServerId(), "Commands", new IData[] { broken })));
		assertThrows(ServiceException.class, () -> invoke("wm.prt.status:handleBulkChangeCommand",
				pipe("wm.prt.status:ChangeCommandBulk", pipe("SERVERID", "other:5555", "Commands", new IData[] { broken }))),
				"a bulk command without ProcessIteration");

		// A Cancel from another server gives status 4, and once S1 is released the instance ends
		// with only S1 in its trace.
		TestHost.publish("wm.prt.status:ChangeCommand", command(a, "Cancel", "other:5555"));
		assertTrue(await(() -> status(a + ":1") == 4));
		steps.release(pipe("key", "cmd-a"));
		assertTrue(await(() -> "0".equals(inspect(a, "TrackCount"))));
		assertEquals(List.of("S1"), steps.trace.get("cmd-a"));

		// The nanoTime suffix makes an id no earlier run has used, so no stack is stored for it;
		// the Cancel still leaves audit status 1024 for iteration 1.
		String gone = "gone-" + System.nanoTime();
		invoke("wm.prt.status:handleChangeCommand", pipe("wm.prt.status:ChangeCommand", command(gone, "Cancel", "other:5555")));
		assertEquals("1024", auditStatus(gone, 1), "an instance with no stored stack is cancelled all the same");
	}

	@Test
	void restartRunsAFailedInstanceAgainInItsNextIteration() throws Exception {
		String a = start("rst-a");
		// Fail gives stored status 3, and after the release S1 is the only step that ran.
		assertEquals("SUCCESS", get(change(a, "Fail"), "status"));
		assertEquals(3, status(a + ":1"));
		steps.release(pipe("key", "rst-a"));
		assertTrue(await(() -> "0".equals(inspect(a, "TrackCount"))));
		assertEquals(List.of("S1"), steps.trace.get("rst-a"));

		// The stored pipeline of a's S1 row with STATUS 1 is read as bytes and handed back as the
		// restart pipeline.
		byte[] s1Pipe;
		try (Connection c = TestHost.db(); PreparedStatement s = c.prepareStatement(
				"select PIPELINE from PRA_PROCESS_STEP where INSTANCEID = ? and STEPID = 'S1' and STATUS = 1")) {
			s.setString(1, a);
			ResultSet rs = s.executeQuery();
			assertTrue(rs.next());
			s1Pipe = rs.getBytes(1);
		}
		IData restart = pipe("ProcessInstanceID", a, "Action", "Restart");
		// Without RestartParameters the change throws; with TargetStepID S1 and that pipeline it
		// succeeds.
		assertThrows(ServiceException.class, () -> invoke("wm.prt.monitor:changeProcessStatus", restart),
				"a restart needs RestartParameters");
		IDataUtil.put(restart.getCursor(), "RestartParameters", pipe("TargetStepID", "S1", "Pipeline", s1Pipe));
		assertEquals("SUCCESS", get(invoke("wm.prt.monitor:changeProcessStatus", restart), "status"));
		// The restart runs as iteration 2, reaching audit status 2 and stored status 5, while the
		// trace gains S1 and S2 after the first S1 and iteration 1 keeps status 3.
		assertTrue(await(() -> "2".equals(auditStatus(a, 2))));
		assertEquals(5, status(a + ":2"));
		assertEquals(List.of("S1", "S1", "S2"), steps.trace.get("rst-a"));
		assertEquals(3, status(a + ":1"), "the failed iteration stays as it was");
	}

	@Test
	void changesTheInstanceCannotTakeAreRefused() throws Exception {
		String a = start("rule-a"), b = start("rule-b");
		// With EscalateFailure false a failure stores status 8; a later Cancel turns it into 3,
		// and Resume on it then throws.
		change(a, "Fail", "EscalateFailure", "false");
		assertEquals(8, status(a + ":1"), "failed, not escalated");
		change(a, "Cancel");
		assertEquals(3, status(a + ":1"), "cancelling a failed instance escalates the failure");
		assertThrows(ServiceException.class, () -> change(a, "Resume"));
		// A second Cancel neither throws nor moves b from status 4, while Suspend and Fail on the
		// cancelled instance throw.
		change(b, "Cancel");
		change(b, "Cancel");
		assertEquals(4, status(b + ":1"), "a second cancel changes nothing");
		assertThrows(ServiceException.class, () -> change(b, "Suspend"));
		assertThrows(ServiceException.class, () -> change(b, "Fail"));
		steps.release(pipe("key", "rule-a"));
		steps.release(pipe("key", "rule-b"));
		assertTrue(await(() -> "0".equals(inspect(b, "TrackCount"))));

		// An unknown instance id and an unknown action return status ERROR instead of throwing,
		// and getProcessStatus for an unknown id gives null.
		IData unknown = change("no-such-instance", "Suspend");
		assertEquals("ERROR", get(unknown, "status"));
		assertTrue(((String) get(unknown, "message")).contains("does not exist"));
		assertEquals("ERROR", get(change(a, "Jump"), "status"));
		assertNull(auditStatus("no-such-instance", 1));
		// A priority change on the cancelled b is refused with a "not running" message and no
		// EscalatedTasks, and deleteProcess with no id throws.
		IData prio = invoke("wm.prt.monitor:changeProcessPriority", pipe("ProcessInstanceID", b, "Priority", "low"));
		assertTrue(((String) get(prio, "message")).contains("not running"));
		assertNull(get(prio, "EscalatedTasks"));
		assertThrows(ServiceException.class, () -> invoke("pub.prt.admin:deleteProcess", pipe()));

		// getCaseTypeInfo gives id and name for step C1 of ctl.case, and null for ctl.hold's S1
		// and for an unknown model.
		IData caseInfo = invoke("wm.prt.monitor:getCaseTypeInfo", pipe("ProcessModelId", "ctl.case", "ProcessModelVersion", "1", "ProcessStepId", "C1"));
		assertArrayEquals(new Object[] { "ctl-claim", "Claim" }, new Object[] { get(caseInfo, "CaseTypeId"), get(caseInfo, "CaseTypeName") });
		assertNull(get(invoke("wm.prt.monitor:getCaseTypeInfo", pipe("ProcessModelId", "ctl.hold", "ProcessModelVersion", "1", "ProcessStepId", "S1")), "CaseTypeId"));
		assertNull(get(invoke("wm.prt.monitor:getCaseTypeInfo", pipe("ProcessModelId", "ctl.none", "ProcessModelVersion", "1", "ProcessStepId", "S1")), "CaseTypeName"),
				"a model not indexed here has no case type");
	}

	@Test
	void aStartDocumentSeenBeforeIsRecognisedWhenCheckingIsOn() throws Exception {
		TestHost.start();
		// checkDuplicates is a static flag, so the finally block turns it off whatever the
		// outcome, keeping it off for other tests.
		PRTProperties.checkDuplicates = true;
		try {
			// publish returns the document's uuid: while S1 still waits the uuid is IN_DOUBT,
			// after completion DUPLICATE, and a uuid never published is NEW.
			String uuid = TestHost.publish("ctl.docs:Start", pipe("key", "dup-a"));
			assertTrue(await(() -> steps.pids.containsKey("dup-a")));
			String a = steps.pids.get("dup-a");
			assertEquals("IN_DOUBT", duplicate(uuid), "its start step has not finished");
			steps.release(pipe("key", "dup-a"));
			assertTrue(await(() -> status(a + ":1") == 5));
			assertEquals("DUPLICATE", duplicate(uuid));
			assertEquals("NEW", duplicate("not-seen-" + uuid));
			// A trigger name with no model behind it throws instead of returning a status.
			assertThrows(ServiceException.class, () -> invoke("wm.prt.duplicate:checkDuplicates",
					pipe("uuid", uuid, "triggerName", "ctl.none:trigger")));
			PRTProperties.checkDuplicates = false;
			assertEquals("NEW", duplicate(uuid), "with checking off every document is new");
		} finally {
			PRTProperties.checkDuplicates = false;
		}
	}

	/** Publishes a start document and waits until its instance runs S1; returns the instance id. */
	private static String start(String key) throws Exception {
		TestHost.publish("ctl.docs:Start", pipe("key", key));
		assertTrue(await(() -> steps.pids.containsKey(key)), "instance " + key + " started");
		return steps.pids.get(key);
	}

	/**
	 * Extra arguments must come in key, value pairs: more[0] is a key, more[1] its value, and so
	 * on.
	 */
	private static IData change(String pid, String action, Object... more) throws Exception {
		IData p = pipe("ProcessInstanceID", pid, "Action", action);
		for (int i = 0; i < more.length; i += 2)
			IDataUtil.put(p.getCursor(), (String) more[i], more[i + 1]);
		return invoke("pub.prt.admin:changeProcessStatus", p);
	}

	/**
	 * Targets iteration 1 of ctl.hold version 1; the SERVERID decides whether the receiving server
	 * handles the command or skips it as its own.
	 */
	private static IData command(String pid, String action, String serverId) {
		return pipe("ProcessInstanceID", pid, "ProcessIteration", "1", "ProcessModelID", "ctl.hold", "ProcessModelVersion", "1",
				"Action", action, "SERVERID", serverId);
	}

	/**
	 * Asks about a ctl.docs:Start document received on ctl.hold:trigger and returns the status
	 * string, such as NEW, IN_DOUBT or DUPLICATE.
	 */
	private static String duplicate(String uuid) throws Exception {
		return (String) get(invoke("wm.prt.duplicate:checkDuplicates",
				pipe("documentTypeName", "ctl.docs:Start", "uuid", uuid, "triggerName", "ctl.hold:trigger")), "status");
	}

	/** What wm.prt.monitor:getProcessStatus reports: the last audit status of the iteration. */
	private static String auditStatus(String pid, int iteration) {
		// Checked exceptions are wrapped so this helper, like status, count and inspect, can be
		// called inside the lambdas given to await.
		try {
			return (String) get(invoke("wm.prt.monitor:getProcessStatus",
					pipe("ProcessInstanceID", pid, "InstanceIteration", String.valueOf(iteration))), "status");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns one key of inspectDB's output for the instance, such as TrackCount or Status.
	 */
	private static String inspect(String pid, String key) {
		try {
			return (String) get(invoke("wm.prt.debug:inspectDB", pipe("InstanceId", pid)), key);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The engine's stored status of the instance iteration "pid:iter", -1 when there is none. */
	private static int status(String pid) {
		// The lookup uses the full iteration id, so status(a + ":1") reads only iteration 1.
		try (Connection c = TestHost.db(); PreparedStatement s = c.prepareStatement("select STATUS from PRTPROCESS where INSTANCEID = ?")) {
			s.setString(1, pid);
			ResultSet rs = s.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each arg is bound in order as a string parameter; the query must return one row with the
	 * count in its first column.
	 */
	private static int count(String sql, String... args) {
		try (Connection c = TestHost.db(); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				s.setString(i + 1, args[i]);
			ResultSet rs = s.executeQuery();
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object get(IData data, String key) {
		return IDataUtil.get(data.getCursor(), key);
	}
}
