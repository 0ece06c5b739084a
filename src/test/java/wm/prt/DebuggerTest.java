/*
 * Drives the process debugger services end to end against the dbg.basic and dbg.call models. Each
 * test starts an instance with startInstance, steers it with resume, step and stop calls, and
 * checks what the debugger records. The helpers ask getInstanceInfo afresh on every call.
 * awaitHeld and awaitStatus poll through TestHost.await until the held step list or the status
 * matches, and they count any exception as not yet. Two helpers read the database directly through
 * TestHost.db: one counts a run's debug rows, the other reads the engine's own status. Tests call
 * cleanupInstanceInfo on their instances before returning.
 */
package wm.prt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.Server;
import com.wm.app.prt.TestHost;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import dbg.steps;

/** The debugger services and the test harness, on the dbg.* models (package JobDebug). */
class DebuggerTest {

	/** Starts an instance of dbg.basic (or dbg.call) under the debugger; its pid. */
	private static String start(String model, String key) throws Exception {
		// Only dbg.call takes the Call document type. Any other model name, dbg.basic included,
		// gets the Start document.
		String doc = model.equals("dbg.call") ? "dbg.docs:Call" : "dbg.docs:Start";
		// The trigger name is the model name plus ":trigger". The document carries only key, and
		// the tests later read the steps.trace entry under that same key.
		IData out = TestHost.invoke("wm.prt.debugger:startInstance", TestHost.pipe("triggerName", model + ":trigger",
				"documentType", doc, "document", TestHost.pipe("key", key)));
		// IDataUtil.getString returns null when the reply has no ProcessInstanceID.
		return IDataUtil.getString(out.getCursor(), "ProcessInstanceID");
	}

	/**
	 * kv is handed unchanged to TestHost.pipe, and every caller fills it as alternating key and
	 * value arguments.
	 */
	private static IData call(String service, Object... kv) throws Exception {
		return TestHost.invoke(service, TestHost.pipe(kv));
	}

	/** ProcessDebugInfo of the instance, null when none is recorded. */
	private static IData info(String pid) throws Exception {
		// Each call asks the service again, so callers see the current state rather than a
		// snapshot.
		return IDataUtil.getIData(call("wm.prt.debugger:getInstanceInfo", "ProcessInstanceID", pid).getCursor(), "ProcessDebugInfo");
	}

	private static List<String> held(String pid) throws Exception {
		IData info = info(pid);
		// A missing ProcessDebugInfo and a missing EligibleSteps key both end up as an empty list.
		// awaitHeld can therefore poll an instance before the debugger has recorded it.
		String[] ids = info == null ? null : IDataUtil.getStringArray(info.getCursor(), "EligibleSteps");
		// Arrays.asList keeps the order of EligibleSteps, and awaitHeld compares with List.equals,
		// so order counts: S1, S2 does not equal S2, S1.
		return ids == null ? List.of() : Arrays.asList(ids);
	}

	private static int status(String pid) throws Exception {
		// Unlike held, this dereferences the info directly, so it throws when no ProcessDebugInfo
		// exists yet. A missing ProcessStatus reads as 0.
		return IDataUtil.getInt(info(pid).getCursor(), "ProcessStatus", 0);
	}

	/** Waits until the instance holds exactly these steps. */
	private static void awaitHeld(String pid, String... sids) throws Exception {
		// An exception inside the poll counts as false, so an instance not yet recorded keeps the
		// wait going. If the wait ends unmatched, the message names the pid and the expected
		// steps.
		assertTrue(TestHost.await(() -> {
			try {
				return held(pid).equals(Arrays.asList(sids));
			} catch (Exception e) {
				return false;
			}
		}), pid + " holds " + Arrays.toString(sids));
	}

	/**
	 * This is the same polling as awaitHeld, applied to ProcessStatus. status throws while no info
	 * exists, and the catch below turns that into a retry.
	 */
	private static void awaitStatus(String pid, int status) throws Exception {
		assertTrue(TestHost.await(() -> {
			try {
				return status(pid) == status;
			} catch (Exception e) {
				return false;
			}
		}), pid + " reaches status " + status);
	}

	/** Status of the step in StepInfo, 0 when it is not listed. */
	private static int stepStatus(String pid, String sid) throws Exception {
		// The loop condition checks for a null StepInfo on every pass, so an instance with no step
		// records returns 0 without iterating.
		IData[] steps = IDataUtil.getIDataArray(info(pid).getCursor(), "StepInfo");
		for (int i = 0; steps != null && i < steps.length; i++)
			if (sid.equals(IDataUtil.getString(steps[i].getCursor(), "StepID")))
				return IDataUtil.getInt(steps[i].getCursor(), "StepStatus", 0);
		// This 0 is also what a listed step without StepStatus yields, so callers cannot tell the
		// two cases apart.
		return 0;
	}

	private static String child(String pid) throws Exception {
		// Only the first ChildProcessInfo entry is read. With no children the array is null and
		// this throws, which the polling callers catch.
		IData[] children = IDataUtil.getIDataArray(info(pid).getCursor(), "ChildProcessInfo");
		return IDataUtil.getString(children[0].getCursor(), "ChildProcessInstanceID");
	}

	private static IData stepPipe(IData out) {
		// The debugger's pipeline services wrap the pipeline they return under
		// ProcessDebugStepPipeline, and this unwraps it.
		return IDataUtil.getIData(out.getCursor(), "ProcessDebugStepPipeline");
	}

	private static int debugRows(String runId) throws Exception {
		// One scalar query adds up the row counts of the three debug tables for the run, so a
		// result of 0 means all three hold nothing for it.
		try (Connection c = TestHost.db();
				PreparedStatement s = c.prepareStatement("select (select count(*) from PRTDEBUGSTEP where RUNID = ?)"
						+ " + (select count(*) from PRTDEBUGPROCESS where RUNID = ?) + (select count(*) from PRTDEBUGTRACK where RUNID = ?)")) {
			// The same run id binds all three placeholders, one per subquery.
			s.setString(1, runId);
			s.setString(2, runId);
			s.setString(3, runId);
			try (ResultSet rs = s.executeQuery()) {
				// A select of one expression without FROM returns exactly one row, so the result
				// of next is not checked.
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private static int engineStatus(String pid) throws Exception {
		// This reads the engine's PRTPROCESS row rather than the debugger's view of the instance.
		try (Connection c = TestHost.db(); PreparedStatement s = c.prepareStatement("select STATUS from PRTPROCESS where INSTANCEID = ?")) {
			s.setString(1, pid);
			try (ResultSet rs = s.executeQuery()) {
				// -1 marks an instance with no PRTPROCESS row.
				return rs.next() ? rs.getInt(1) : -1;
			}
		}
	}

	/**
	 * A breakpoint on S3 is added while the instance holds at S1. After a resume the instance
	 * holds at S3, its input is edited, and it then runs to status 2 with the edit visible in the
	 * trace. Cleanup then removes the info and every debug row of the run.
	 */
	@Test
	void anInstanceStopsAtItsBreakpointTakesChangedInputAndIsCleanedUp() throws Exception {
		String pid = start("dbg.basic", "job");
		awaitHeld(pid, "S1");
		// Breakpoints are set per model: ProcessModels is an array with one entry for dbg.basic,
		// whose StepIDs name only S3.
		IData model = TestHost.pipe("ModelID", "dbg.basic", "StepIDs", new HashSet<>(Set.of("S3")));
		call("wm.prt.debugger:setModelBreakpoints", "ProcessInstanceID", pid, "ProcessModels", new IData[] {model});

		// Resuming without SelectedStepID runs on from S1 until the breakpoint holds the instance
		// at S3.
		call("wm.prt.debugger:resumeInstance", "ProcessInstanceID", pid);
		awaitHeld(pid, "S3");
		// S2 has already run, so its pipeline is read back at LoopIter 0 and StepIter 1. Its last
		// field is S2.
		IData s2 = stepPipe(call("wm.prt.debugger:getStepPipeData", "ProcessInstanceID", pid, "StepID", "S2",
				"LoopIter", "0", "StepIter", "1", "SubprocessInstanceID", ""));
		assertEquals("S2", IDataUtil.getString(s2.getCursor(), "last"));
		// The held step's input pipeline is fetched, x is changed in it, and it is written back
		// before S3 runs. The service echoes the pipeline it stored.
		IData in = stepPipe(call("wm.prt.debugger:getStepInputPipeData", "ProcessInstanceID", pid, "StepID", "S3"));
		IDataUtil.put(in.getCursor(), "x", "changed");
		IData set = stepPipe(call("wm.prt.debugger:setStepInputPipeData", "ProcessInstanceID", pid, "StepID", "S3", "ProcessDebugStepPipeline", in));
		assertEquals("changed", IDataUtil.getString(set.getCursor(), "x"), "the pipeline that was set comes back");

		// Naming S3 in SelectedStepID releases that held step, which then runs with the edited
		// input and records S3=changed in the trace.
		call("wm.prt.debugger:resumeInstance", "ProcessInstanceID", pid, "SelectedStepID", "S3");
		awaitStatus(pid, 2);
		assertEquals(List.of("S1", "S2", "S3=changed"), steps.trace.get("job"));

		// The debug rows are counted by RUNID equal to the pid, and after cleanup both that count
		// and the info are gone.
		call("wm.prt.debugger:cleanupInstanceInfo", "ProcessInstanceID", pid);
		assertNull(info(pid));
		assertEquals(0, debugRows(pid));
	}

	/**
	 * Step over without a selected step is refused. Step into C stops the called process at CS.
	 * Step out from the child finishes it and holds the parent at S3. Stepping over C runs the
	 * child through without a stop.
	 */
	@Test
	void stepIntoStopsInTheCalledProcessStepOutAndOverStopAfterIt() throws Exception {
		String pid = start("dbg.call", "into");
		awaitHeld(pid, "S1");
		// stepOverActivity without SelectedStepID throws.
		assertThrows(Exception.class, () -> call("wm.prt.debugger:stepOverActivity", "ProcessInstanceID", pid));
		call("wm.prt.debugger:stepOverActivity", "ProcessInstanceID", pid, "SelectedStepID", "S1");
		awaitHeld(pid, "C");
		call("wm.prt.debugger:stepIntoActivity", "ProcessInstanceID", pid, "SelectedStepID", "C");
		// The child pid is only known once the parent lists it in ChildProcessInfo, so child(pid)
		// is re-read inside the poll until that child holds CS.
		assertTrue(TestHost.await(() -> {
			try {
				return held(child(pid)).equals(List.of("CS"));
			} catch (Exception e) {
				return false;
			}
		}), "step into stops at the first step of the called process");
		String child = child(pid);
		// The child's info points back to its parent's pid.
		assertEquals(pid, IDataUtil.getString(info(child).getCursor(), "ParentInstanceID"));

		// Stepping out of the child from CS runs the child to its end (trace CS, CE), and the
		// parent then holds at S3, the step after C.
		call("wm.prt.debugger:stepOutActivity", "ProcessInstanceID", child, "SelectedStepID", "CS");
		awaitHeld(pid, "S3");
		assertEquals(2, status(child));
		assertEquals(List.of("S1", "CS", "CE"), steps.trace.get("into"));
		// Cleanup is called on the child pid, yet the parent's info is gone afterwards too.
		call("wm.prt.debugger:cleanupInstanceInfo", "ProcessInstanceID", child);
		assertNull(info(pid), "cleaning up a child cleans up its whole run");

		// A second run, keyed over, steps over C. The called process runs whole without holding,
		// and the trace matches the step-into run.
		String over = start("dbg.call", "over");
		call("wm.prt.debugger:stepOverActivity", "ProcessInstanceID", over, "SelectedStepID", "S1");
		awaitHeld(over, "C");
		call("wm.prt.debugger:stepOverActivity", "ProcessInstanceID", over, "SelectedStepID", "C");
		awaitHeld(over, "S3");
		assertEquals(List.of("S1", "CS", "CE"), steps.trace.get("over"));
		call("wm.prt.debugger:cleanupInstanceInfo", "ProcessInstanceID", over);
	}

	/**
	 * Cancelling the child sets both its row and its parent's row in PRTPROCESS to status 4. It
	 * also clears the child's held steps and sets the child's debug status to 1024. A pid with no
	 * instance gives Failed.
	 */
	@Test
	void stopCancelsTheWholeRunAndItsHeldStepsGo() throws Exception {
		String pid = start("dbg.call", "stop");
		// Stepping into S1, which calls no process, only moves the hold on to C.
		call("wm.prt.debugger:stepIntoActivity", "ProcessInstanceID", pid, "SelectedStepID", "S1");
		awaitHeld(pid, "C");
		call("wm.prt.debugger:stepIntoActivity", "ProcessInstanceID", pid, "SelectedStepID", "C");
		assertTrue(TestHost.await(() -> {
			try {
				// info(pid) is checked for a child entry first, so child(pid) is reached only once
				// a child is listed.
				return info(pid).toString().contains("ChildProcessInstanceID") && held(child(pid)).equals(List.of("CS"));
			} catch (Exception e) {
				return false;
			}
		}));
		String child = child(pid);

		// Stop is sent to the child, and the asserts below show the parent's engine row changes as
		// well.
		IData out = call("wm.prt.debugger:stopInstance", "ProcessInstanceID", child, "Action", "Cancel");
		assertEquals("Success", IDataUtil.getString(out.getCursor(), "Result"));
		assertEquals(4, engineStatus(pid));
		assertEquals(4, engineStatus(child));
		assertEquals(List.of(), held(child));
		assertEquals(1024, status(child));
		// A pid with no instance reports Failed in Result rather than throwing.
		assertEquals("Failed", IDataUtil.getString(call("wm.prt.debugger:stopInstance", "ProcessInstanceID", "nosuch:1",
				"Action", "Cancel").getCursor(), "Result"));
		call("wm.prt.debugger:cleanupInstanceInfo", "ProcessInstanceID", pid);
	}

	/**
	 * Every debug row of the run old has its CREATETIME set back to 2001-01-01. A cutoff of
	 * 2002-06-30 then deletes old's rows and none of fresh's.
	 */
	@Test
	void cleanupDebugTablesRemovesRowsOlderThanTheDateGiven() throws Exception {
		String old = start("dbg.basic", "old");
		String fresh = start("dbg.basic", "fresh");
		try (Connection c = TestHost.db()) {
			for (String table : new String[] {"PRTDEBUGSTEP", "PRTDEBUGPROCESS", "PRTDEBUGTRACK"}) {
				// The table name comes from the fixed array above, and the run id is bound as a
				// parameter.
				try (PreparedStatement s = c.prepareStatement("update " + table + " set CREATETIME = '2001-01-01' where RUNID = ?")) {
					s.setString(1, old);
					s.executeUpdate();
				}
			}
		}
		int oldRows = debugRows(old);
		assertTrue(oldRows > 0);

		// 31.02.x does not match yyyy-MM-dd. The service reports that in message and deletes
		// nothing, as the unchanged count shows.
		IData out = call("pub.prt.debugger:cleanupDebugTables", "beforeDate", "31.02.x", "datePattern", "yyyy-MM-dd");
		assertEquals("Parameters supplied could not be formed into a date for deletion.", IDataUtil.getString(out.getCursor(), "message"));
		assertEquals(oldRows, debugRows(old));

		out = call("pub.prt.debugger:cleanupDebugTables", "beforeDate", "2002-06-30", "datePattern", "yyyy-MM-dd");
		assertTrue(IDataUtil.getString(out.getCursor(), "message").startsWith("Database tables were deleted before date"));
		assertEquals(0, debugRows(old));
		assertTrue(debugRows(fresh) > 0);
		// fresh still holds at S1 after the deletion.
		assertEquals(List.of("S1"), held(fresh));
		// Both instances are still held, so they are cancelled before their debug info is cleaned
		// up.
		call("wm.prt.debugger:stopInstance", "ProcessInstanceID", fresh, "Action", "Cancel");
		call("wm.prt.debugger:stopInstance", "ProcessInstanceID", old, "Action", "Cancel");
		call("wm.prt.debugger:cleanupInstanceInfo", "ProcessInstanceID", fresh);
		call("wm.prt.debugger:cleanupInstanceInfo", "ProcessInstanceID", old);
	}

	/**
	 * Without the harness enabled, opening a latch on S2 does not hold the step, and the instance
	 * runs to status 2. With the harness on, S2 reaches StepStatus 1 and waits until
	 * closeStepLatch. The completion is then reported as 5 under the pid in steps.completed.
	 */
	@Test
	void theTestHarnessHoldsAStepAtAnOpenLatchAndReportsCompletion() throws Exception {
		String free = start("dbg.basic", "nolatch");
		call("wm.prt.debug:openStepLatch", "ProcessInstanceID", free, "ProcessStepID", "S2");
		call("wm.prt.debugger:resumeInstance", "ProcessInstanceID", free);
		awaitStatus(free, 2);
		call("wm.prt.debugger:cleanupInstanceInfo", "ProcessInstanceID", free);

		// The finally block disables the harness even when an assertion fails, and the check after
		// it expects the disabled message.
		call("wm.prt.debug:enableTestHarness", "sleepBeforePublish", "10");
		try {
			assertEquals("Test Harness enabled; sleepBeforePublish: 10",
					IDataUtil.getString(call("wm.prt.debug:isTestHarnessEnabled").getCursor(), "Message"));
			String pid = start("dbg.basic", "latch");
			call("wm.prt.debug:openStepLatch", "ProcessInstanceID", pid, "ProcessStepID", "S2");
			call("wm.prt.debugger:resumeInstance", "ProcessInstanceID", pid);
			assertTrue(TestHost.await(() -> {
				try {
					return stepStatus(pid, "S2") == 1;
				} catch (Exception e) {
					return false;
				}
			}));
			// S2 has started but has not reached the trace, which holds only S1 until the latch
			// closes.
			assertEquals(List.of("S1"), steps.trace.get("latch"), "S2 started and waits at the latch");
			call("wm.prt.debug:closeStepLatch", "ProcessInstanceID", pid, "ProcessStepID", "S2");
			awaitStatus(pid, 2);
			assertEquals(List.of("S1", "S2", "S3"), steps.trace.get("latch"));
			// steps.completed is keyed by pid, not by the document key.
			assertTrue(TestHost.await(() -> "5".equals(steps.completed.get(pid))), "completion reported");
			call("wm.prt.debugger:cleanupInstanceInfo", "ProcessInstanceID", pid);
		} finally {
			call("wm.prt.debug:disableTestHarness");
		}
		assertEquals("Test Harness disabled", IDataUtil.getString(call("wm.prt.debug:isTestHarnessEnabled").getCursor(), "Message"));
	}

	@Test
	void diagnosticDataAndTimerStatusDescribeTheRunningProgram() throws Exception {
		String pid = start("dbg.basic", "diag");
		call("wm.prt.debugger:resumeInstance", "ProcessInstanceID", pid);
		awaitStatus(pid, 2);
		// getDiagnosticData takes the pid up to its first colon, so abc:1 becomes abc. A pid
		// without a colon makes substring throw.
		String bare = pid.substring(0, pid.indexOf(':'));
		IData out = call("wm.prt.debug:getDiagnosticData", "InstanceId", bare);
		// savedURL is resolved against the WmPRT package's pub directory to find the zip. Its
		// entries are then collected and checked by name.
		File zip = new File(Server.getResources().getPackagePubDir("WmPRT"), IDataUtil.getString(out.getCursor(), "savedURL"));
		List<String> names = new ArrayList<>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> names.add(e.getName()));
		}
		assertTrue(names.containsAll(List.of("InspectDB.xml", "process/F1.xml", "version.txt", "db.txt", "errors.txt")), names.toString());
		// An unknown id gives status ERROR in the reply rather than an exception.
		assertEquals("ERROR", IDataUtil.getString(call("wm.prt.debug:getDiagnosticData", "InstanceId", "nosuch").getCursor(), "status"));
		call("wm.prt.debugger:cleanupInstanceInfo", "ProcessInstanceID", pid);

		// After a restart the timer status must begin with "Timer thread running".
		call("wm.prt.debug:restartTimerThread");
		String timer = IDataUtil.getString(call("wm.prt.debug:getTimerStatus").getCursor(), "Status");
		assertTrue(timer.startsWith("Timer thread running"), timer);
	}
}
