/*
 * Drives Storage, StorageJDBC, StorageMemory and Migrate directly against the shared test database
 * started by TestHost. Each test makes its own instances through create(), with ids made unique by
 * RUN so rows left by other runs do not clash, and most checks run once for database tracking (vol
 * false) and once for volatile tracking (vol true). Failures inside storage are forced from
 * outside: a trigger that refuses deletes, a lock row written under another server id, a pooled
 * connection with a closed statement. Static switches such as Storage.isInCluster and StorageLock
 * settings are put back in finally blocks so later tests see the defaults.
 */
package com.wm.app.prt.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.sql.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.StepDispatcherAgent;
import com.wm.app.prt.TestHost;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IDataUtil;

/**
 * The storage the engine rests on, against the MariaDB test database: Migrate run again on the
 * full schema, the schema against every statement of StorageJDBC, and the rules of Storage for
 * database (StorageJDBC) and volatile (StorageMemory) tracking.
 */
class StorageTest {

	/**
	 * The current time in base 36; put into every instance id so ids differ from run to run.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * The model every instance here is created with; due() also filters timers by it.
	 */
	private static final ModelIdentifier MID = new ModelIdentifier("storage.none", "1");
	/**
	 * T0 is a fixed instant far past today's clock and H is one hour in milliseconds (3,600,000),
	 * so the timers set below sit at known offsets such as T0 + 2H.
	 */
	private static final long T0 = Timestamp.valueOf("2999-01-01 00:00:00").getTime(), H = 3600000L;
	/**
	 * Lists each column with its type and nullability, and each index column with its position,
	 * sorted, so two schemas compare as equal lists of strings; the schema name is bound twice,
	 * once per half of the union.
	 */
	private static final String SCHEMA = "select concat(table_name, '.', column_name, ' ', column_type, ' ', is_nullable) "
			+ "from information_schema.columns where table_schema = ? union all select concat(table_name, ' ', "
			+ "index_name, ' ', seq_in_index, ' ', column_name) from information_schema.statistics where table_schema = ? order by 1";

	@BeforeAll
	static void start() throws Exception {
		// TestHost.start returns the same home on later calls, so the host is started once for the
		// whole run.
		TestHost.start();
	}

	@Test
	void migrateRunsAgainOnTheFullSchemaChangingNothingAndAnEmptyDatabaseGetsTheSameSchema() throws Exception {
		// A row that exists before Migrate runs, used to show that migration keeps data.
		String pid = create("mig", false);
		try (Connection c = TestHost.db(); Statement s = c.createStatement()) {
			String db = c.getCatalog(), empty = db + "_empty";
			// The schema before migration, the reference for both the rerun and the empty
			// database.
			List<String> before = sql(c, SCHEMA, db, db);
			// Removing the PRA row and setting the PRE level to 0 gives Migrate a missing and a
			// lower level to repair.
			sql(c, "delete from INSTALLED_COMPONENT where COMPONENT_CD = 'PRA'");
			sql(c, "update INSTALLED_COMPONENT set COMPONENT_LEVEL = '0' where COMPONENT_CD = 'PRE'");
			Migrate.migrateDatabase();
			assertEquals(before, sql(c, SCHEMA, db, db), "no table, column or index changed");
			assertEquals(List.of("1"), sql(c, "select STATUS from PRTPROCESS where INSTANCEID = ?", pid), "rows are kept");
			// Sorted by the concatenated text, so PRA=1 comes before PRE=1.
			assertEquals(List.of("PRA=1", "PRE=1"), sql(c, "select concat(COMPONENT_CD, '=', COMPONENT_LEVEL) from INSTALLED_COMPONENT order by 1"),
					"a missing level is added, a lower one raised");

			// Dropping first means a database left by an earlier failed run does not stop the
			// create.
			s.execute("drop database if exists " + empty);
			s.execute("create database " + empty);
			try {
				// The statement s belongs to c, so switching c's catalog sends the schema
				// statements into the empty database.
				c.setCatalog(empty);
				for (String schema : List.of("/sql/prt-engine-schema.sql", "/sql/prt-audit-schema.sql"))
					for (String stmt : Migrate.statements(schema))
						s.execute(stmt);
				assertEquals(before, sql(c, SCHEMA, empty, empty), "an empty database gets the same schema");
			} finally {
				// Dropped in finally so the extra database does not linger when an assertion
				// fails.
				s.execute("drop database " + empty);
			}
		}
	}

	@Test
	void everyStatementOfStorageJDBCIsAcceptedByTheSchema() throws Exception {
		List<String> statements = new ArrayList<>(), refused = new ArrayList<>();
		// Scans every declared field, private ones included, for SQL text held as a String or as a
		// String array.
		for (Field f : StorageJDBC.class.getDeclaredFields()) {
			f.setAccessible(true);
			// An instance field yields null, which the instanceof test below skips.
			Object v = java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? f.get(null) : null;
			// A String array is walked item by item; any other value is wrapped in a one-item
			// array so both cases share the loop.
			for (Object o : v instanceof String[] ? (Object[]) v : new Object[] { v })
				if (o instanceof String && ((String) o).matches("(?is)\\s*(select|insert|update|delete|truncate)\\s.*"))
					statements.add((String) o);
		}
		// A guard that the field scan found the statements at all; an empty list would otherwise
		// pass the final check.
		assertTrue(statements.size() > 80, statements.size() + " statements");
		try (Connection c = TestHost.db(); Statement s = c.createStatement()) {
			for (String stmt : statements) {
				// PREPARE checks tables and columns; it does not look into the table of a truncate
				String probe = stmt.replaceFirst("(?i)^truncate table", "select * from");
				try {
					// PREPARE makes the server parse the statement and resolve its tables and
					// columns without running it; single quotes are doubled because the statement
					// is placed inside a quoted string.
					s.execute("PREPARE probe FROM '" + probe.replace("'", "''") + "'");
				} catch (SQLException e) {
					// Refusals are collected rather than thrown, so one run names every statement
					// the schema does not accept.
					refused.add(stmt + ": " + e.getMessage());
				}
			}
		}
		assertEquals(List.of(), refused);
	}

	@Test
	void theStatusLockMakesASecondHolderWaitAndHandsItTheSavedStatus() throws Exception {
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			for (boolean vol : new boolean[] { false, true }) {
				String pid = create("lock" + vol, vol);
				// Passing true takes the status lock; this thread holds it until releaseStatus.
				ProcessStatus held = Storage.getStatus(pid, true, vol);
				assertEquals(1, held.getStatus(), "a new instance runs");
				Future<ProcessStatus> second = other.submit(() -> Storage.getStatus(pid, true, vol));
				// Waiting 300 ms without a result shows the second thread is blocked on the lock
				// held above.
				assertThrows(TimeoutException.class, () -> second.get(300, TimeUnit.MILLISECONDS), "a second holder waits");
				held.setStatus(2);
				// Releasing with true saves the status 2 and frees the lock for the waiting
				// thread.
				Storage.releaseStatus(held, true, vol);
				ProcessStatus next = second.get(10, TimeUnit.SECONDS);
				assertEquals(2, next.getStatus(), "the next holder reads the status saved at release");
				next.setStatus(9);
				// Releasing with false drops the change to 9, so the next read still sees 2.
				Storage.releaseStatus(next, false, vol);
				assertEquals(2, Storage.getStatus(pid, false, vol).getStatus(), "released without saving");
				// An instance that was never created reads as status 0 rather than failing.
				assertEquals(0, Storage.getStatus("storage-none-" + RUN + ":1", false, vol).getStatus(), "an unknown instance");
			}
			// the lock row of another server holds this server's holder until it goes
			String pid = create("cluster", false);
			// A lock row under another server id stands for a holder in another server of the
			// cluster.
			sql("insert into PRTLOCK (LOCKID,LOCKTYPE,SERVERID,OWNER) values (?, 'P', 'other:5555', 'x')", pid);
			Future<ProcessStatus> held = other.submit(() -> Storage.getStatus(pid, true, false));
			assertThrows(TimeoutException.class, () -> held.get(300, TimeUnit.MILLISECONDS), "held by the other server");
			sql("delete from PRTLOCK where LOCKID = ?", pid);
			ProcessStatus stat = held.get(10, TimeUnit.SECONDS);
			// While this server holds the lock, the row carries its own server id.
			assertEquals(List.of(StorageJDBC.getServerId()), sql("select SERVERID from PRTLOCK where LOCKID = ?", pid));
			Storage.releaseStatus(stat, false, false);
			// Release deletes the lock row.
			assertEquals(List.of(), sql("select SERVERID from PRTLOCK where LOCKID = ?", pid));
		} finally {
			other.shutdownNow();
		}
	}

	@Test
	void eachTrackingKeepsItsInstancesInItsOwnStoreWithTheirIterations() throws Exception {
		// dbId is what AuditLogging.getProcessID makes of the database instance's id;
		// PRTINSTANCEITER rows are keyed by that value.
		String db = create("db", false), vol = create("vol", true), dbId = AuditLogging.getProcessID(db);
		assertEquals(List.of("1"), sql("select STATUS from PRTPROCESS where INSTANCEID = ?", db));
		assertEquals(List.of(), sql("select STATUS from PRTPROCESS where INSTANCEID = ?", vol), "a volatile instance stays in memory");
		for (String pid : List.of(db, vol)) {
			// An identity comparison is enough here, since pid is taken from the list built from
			// these same two String objects.
			boolean v = pid == vol;
			String id = AuditLogging.getProcessID(pid);
			assertEquals(1, Storage.getLastIter(id));
			Storage.addNewIter(id, 3, v);
			Storage.addNewIter(id, 2, v);
			// Adding 3 and then 2 still leaves 3 as the last iteration: the highest wins, not the
			// latest added.
			assertEquals(3, Storage.getLastIter(id), "the highest iteration is the last");
		}
		// The database keeps one row per iteration: the 1 from creation plus the 3 and 2 added.
		assertEquals(List.of("3", "2", "1"), sql("select LASTITERATION from PRTINSTANCEITER where INSTANCEID = ? order by 1 desc", dbId));
		String retry = "storage-retry-" + RUN + ":2";
		Storage.createProcessInstance(retry, MID, new ProcessData(), true);
		// The id ends in :2, so the volatile instance starts at iteration 2 instead of 1.
		assertEquals(2, Storage.getLastIter(AuditLogging.getProcessID(retry)), "a retried volatile child keeps its iteration");

		// Dropping the cached entries forces the reads below to go to each store.
		StorageMemory.cacheCleanup(db);
		StorageMemory.cacheCleanup(vol);
		assertEquals(MID, Storage.getModelId(db), "read back from the database");
		assertNotNull(Storage.getProcessStack(db, false));
		assertNull(Storage.getModelId(vol));
		assertNull(Storage.getProcessStack(vol, true), "a volatile instance has no database to fall back on");

		String none = "storage-none-" + RUN;
		assertEquals(1, Storage.getLastIter(none), "an unknown instance");
		assertNull(Storage.getModelId(none + ":1"));
		assertFalse(Storage.isRunning(none));

		// deleteProcess reports true for the database instance that existed.
		assertTrue(Storage.deleteProcess(db));
		assertEquals(List.of(), sql("select INSTANCEID from PRTPROCESS where INSTANCEID = ? union all select INSTANCEID from WMPRTSTORE "
				+ "where INSTANCEID = ?", db, db));
		assertNull(Storage.getModelId(db));
		// After deletion the instance reads like one that was never created: no model and status
		// 0.
		assertEquals(0, Storage.getStatus(db, false, false).getStatus());
	}

	@Test
	void stepStatesAndQueuedEventsReadBackTheSameFromEitherStore() throws Exception {
		for (boolean vol : new boolean[] { false, true }) {
			String p = create("q" + vol, vol);
			StepState s = Storage.getStepState(p, "J", vol);
			// The state string is try count / loop counter / join state.
			assertEquals("1/0/{}", state(s), "a step without state starts at try 1");
			s.setLoopCounter(2);
			s.setJoinState(new HashMap<>(Map.of("A", "done")));
			Storage.saveStepState(s, vol);
			s = Storage.getStepState(p, "J", vol);
			assertEquals("1/2/{A=done}", state(s));
			s.setTryCount(7);
			// With the dirty mark cleared, saveStepState skips the write, so the stored try count
			// stays 1.
			s.setDirty(false);
			Storage.saveStepState(s, vol);
			assertEquals(1, Storage.getStepStateTryCount(p, "J", vol), "a clean state is not written");
			// A null join state is saved and reads back as an empty map.
			s.setJoinState(null);
			Storage.saveStepState(s, vol);
			assertEquals("7/2/{}", state(Storage.getStepState(p, "J", vol)), "saved over the first");

			// The event from X has no pipe, so labels() shows it as X:-.
			TransitionEvent a1 = tx(p, "A", "a1"), b1 = tx(p, "B", "b1"), dead = new TransitionEvent(p, MID, "J", "X", null, true, false);
			// Queued in this order: a1 and a2 from A, b1 from B, then the event from X.
			for (Event e : List.of(a1, tx(p, "A", "a2"), b1, dead))
				Storage.enqueueStepEvent(e, vol);
			// Only the first event of each source sits at the front; a2 waits behind a1.
			assertEquals(List.of("A:a1", "B:b1", "X:-"), front(p, vol), "one event of each source at the front");
			assertEquals(Set.of(id(a1), id(b1), id(dead)), Storage.getStepEventTypes(p, "J", null, vol).keySet());
			// With the filter {a1}, only a1 comes from the front, and the event passed in is
			// appended last (C:c1).
			assertEquals(List.of("A:a1", "C:c1"), labels(Storage.getStepEventData(p, "J", tx(p, "C", "c1"), Set.of(id(a1)), vol)),
					"the filtered front, the given event last");
			Storage.dequeueStepEvents(p, "J", Set.of(id(a1)), vol);
			// Removing a1 alone does not move a2 up, because b1 and X are still at the front.
			assertEquals(List.of("B:b1", "X:-"), front(p, vol), "a2 waits while the front is not empty");
			Storage.dequeueStepEvents(p, "J", vol);
			// Once the whole front is dequeued, a2 moves up from the waiting events.
			assertEquals(List.of("A:a2"), front(p, vol), "the front went and a2 moved up");
			Storage.enqueueStepEvent(tx(p, "A", "a3"), vol);
			// The instance's track count of 1 plus the 4 added gives 5.
			assertEquals(5, Storage.updateTrack(p, 4, vol));
			Storage.dequeueAllStepEvents(p, "J", vol);
			assertEquals(List.of(), front(p, vol));
			// Clearing the queue drops a2 at the front and the waiting a3; the a3 removal gives
			// back one track, so 5 becomes 4.
			assertEquals(4, Storage.getProcessThreadCount(p, vol), "the waiting a3 gave back its track");

			Storage.deleteProcess(p);
			// Deleting the instance also removes its step states and queued events.
			assertEquals(List.of(), sql("select STEPID from PRTSTEPSTATE where INSTANCEID = ? union all "
					+ "select STEPID from PRTSTEPQUEUE where INSTANCEID = ?", p, p));
		}
	}

	@Test
	void timersAreKeptPerStepIterationAndTypeAndTakenDueInOrder() throws Exception {
		String db = create("tdb", false), vol = create("tvol", true);
		// Step W of the database instance, due at T0 + 2H, with a pipe holding k=v.
		TimerEntry step = new TimerEntry(db, "W", 1, MID, new Timestamp(T0 + 2 * H), Timeout.STEP_TIMEOUT_TYPE);
		step.setPipe(TestHost.pipe("k", "v"));
		Storage.setTimerEntry(step, false);
		// A process timer: null step id, due at T0 + H.
		Storage.setTimerEntry(new TimerEntry(db, null, 1, MID, new Timestamp(T0 + H), Timeout.PROCESS_TIMEOUT_TYPE), false);
		// The volatile entries lie on both sides of T0: W at T0 − H and N at T0 + H/2.
		Storage.setTimerEntry(new TimerEntry(vol, "W", 1, MID, new Timestamp(T0 - H), Timeout.STEP_TIMEOUT_TYPE), true);
		Storage.setTimerEntry(new TimerEntry(vol, "N", 1, MID, new Timestamp(T0 + H / 2), Timeout.STEP_TIMEOUT_TYPE), true);
		for (boolean v : new boolean[] { false, true }) {
			String pid = v ? vol : db;
			// The type numbers here match those that due() prints for the step timer (3) and the
			// process timer (1).
			assertTrue(Storage.hasTimerEntry(pid, "W", 1, v, 3));
			assertFalse(Storage.hasTimerEntry(pid, "W", 2, v, 3), "another iteration");
			assertFalse(Storage.hasTimerEntry(pid, "W", 1, v, 2), "another type");
			// The same entry asked of the other store is not found: each store keeps its own
			// timers.
			assertFalse(Storage.hasTimerEntry(pid, "W", 1, !v, 3), "the other store");
		}
		TimerEntry back = Storage.getTimerEntry(db, "W", 1, false, 3);
		assertEquals(List.of(T0 + 2 * H, "v"), List.of(back.getExpires().getTime(), IDataUtil.getString(back.getPipe().getCursor(), "k")));
		// From T0 on, across both stores, N at T0 + H/2 is first; W of the volatile instance at T0
		// − H is earlier than T0 and not counted.
		assertEquals(T0 + H / 2, Storage.getNextExpiry(T0).getTime(), "the next expiry from the time on, of either store");
		Storage.removeTimerEntry(vol, "N", 1, true, 3);
		// With N removed, the next expiry is the process timer at T0 + H.
		assertEquals(T0 + H, Storage.getNextExpiry(T0).getTime());
		// At T0 + 90 minutes only the process timer (T0 + 60 minutes) is due; W at T0 + 120
		// minutes is not yet.
		assertEquals(List.of("null@1"), due(db, T0 + 90 * 60000L));
		// At T0 + 3H both are due, the process timer first and then W, which carries its pipe.
		assertEquals(List.of("null@1", "W@3+pipe"), due(db, T0 + 3 * H), "due entries, earliest first");

		// Removing with a null step and iteration and type 1 takes out only the process timer.
		Storage.removeTimerEntry(db, null, null, false, 1);
		assertFalse(Storage.hasTimerEntry(db, null, null, false, 1));
		assertTrue(Storage.hasTimerEntry(db, "W", 1, false, 3), "the step timer stays");
		Storage.deleteProcess(db);
		Storage.deleteProcess(vol);
		assertEquals(List.of(), sql("select STEPID from PRTTIMERENTRY where INSTANCEID = ?", db));
	}

	@Test
	void aPushOrResumeThatFailsInStorageLeavesThePidFreeForTheNext() throws Exception {
		// The model and fragment handed to resumeProcess below.
		ModelIdentifier hold = new ModelIdentifier("ctl.hold", "1");
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			for (boolean cluster : new boolean[] { false, true }) {
				String pid = create("push" + cluster, false);
				// A static switch; the finally below sets it back so no other test runs in cluster
				// mode.
				Storage.isInCluster = cluster;
				try {
					// a step id longer than its column is refused by the database
					assertThrows(ProcessException.class, () -> Storage.pushSuspensionList(pid, null, "S".repeat(300)));
					// The suspension lock is kept as a PRTLOCK row under the instance id plus
					// ||suspend, and the failed push left none.
					assertEquals(List.of(), sql("select LOCKID from PRTLOCK where LOCKID = ?", pid + "||suspend"), "no lock is left");
					// The push runs on another thread, so it succeeds only if the lock is really
					// free and not just reentrant for this thread; the 10 s wait fails the test if
					// it blocks.
					other.submit(() -> { Storage.pushSuspensionList(pid, null, "S2"); return null; }).get(10, TimeUnit.SECONDS);
					// Deletes of this instance's suspension rows now fail, so resumeProcess fails
					// inside storage.
					refuseDelete("PRTSTEPSUSPENSION", pid);
					try {
						assertThrows(ProcessException.class, () -> InstanceManager.resumeProcess(pid, hold, ModelIndexer.getFragment(hold, "F1")));
					} finally {
						// The trigger is on the table for everyone, so it is dropped even when the
						// assertion fails.
						sql("drop trigger refuse_delete");
					}
					assertEquals(List.of(), sql("select LOCKID from PRTLOCK where LOCKID = ?", pid + "||suspend"), "no lock is left");
					other.submit(() -> { Storage.pushSuspensionList(pid, null, "S3"); return null; }).get(10, TimeUnit.SECONDS);
				} finally {
					Storage.isInCluster = false;
				}
				// S2 and S3 are both stored: the overlong step id never was, and the failed resume
				// deleted nothing.
				assertEquals(List.of("S2", "S3"), sql("select STEPID from PRTSTEPSUSPENSION where INSTANCEID = ? order by 1", pid));
			}
		} finally {
			other.shutdownNow();
		}
	}

	@Test
	void aClusterStepLockThatCannotBeHadStopsTheStepAndLeavesTheHoldersLock() throws Exception {
		String pid = create("steplock", false);
		// A step lock row under another server id, named after the instance and step J.
		sql("insert into PRTLOCK (LOCKID,LOCKTYPE,SERVERID,OWNER) values (?, 'S', 'other:5555', 'x')", pid + "||Jlock");
		Properties quick = new Properties();
		quick.setProperty("watt.prt.maxdbretries", "1");
		// One database retry makes the step give up on the lock after a single attempt.
		StorageLock.init(quick);
		Storage.isInCluster = true;
		try {
			// J of run.flow is a join, which runs under the step lock
			PRTFragmentDef frag = ModelIndexer.getFragment(new ModelIdentifier("run.flow", "1"), "F1");
			StepDispatcherAgent join = new StepDispatcherAgent(pid, frag, frag.getStep("J"), "J", tx(pid, "A", "a"), false,
					Storage.getModelQoS(frag.getModelIdentifier()), true);
			// Unable to take the held step lock, the join step stops with an ISRuntimeException.
			assertThrows(ISRuntimeException.class, () -> join.synchRun(true, new java.util.Date()));
			assertEquals(List.of("other:5555"), sql("select SERVERID from PRTLOCK where LOCKID = ?", pid + "||Jlock"), "the holder keeps it");
		} finally {
			Storage.isInCluster = false;
			// Empty properties put StorageLock back to its default retries for later tests.
			StorageLock.init(new Properties());
			sql("delete from PRTLOCK where LOCKID = ?", pid + "||Jlock");
		}
	}

	@Test
	void aStorageTransactionThatFailsKeepsNothingOfItsWork() throws Exception {
		// the instance's track row is there before the instance: its create fails as a whole
		String left = "storage-left-" + RUN + ":1";
		// Making the track row first means the later create collides with it and fails.
		Storage.updateTrack(left, 1, false);
		assertThrows(ProcessException.class, () -> Storage.createProcessInstance(left, MID, new ProcessData(), false));
		// Neither the process row nor the iteration row is kept from the failed create.
		assertEquals(List.of(), sql("select INSTANCEID from PRTPROCESS where INSTANCEID = ? union all "
				+ "select INSTANCEID from PRTINSTANCEITER where INSTANCEID = ?", left, AuditLogging.getProcessID(left)));
		// Removes the track row made above.
		Storage.deleteProcess(left);

		String p = create("tx", false);
		for (String n : List.of("a1", "a2"))
			Storage.enqueueStepEvent(tx(p, "A", n), false);
		// Dequeuing J's events now fails in the database for this instance.
		refuseDelete("PRTSTEPQUEUE", p);
		try {
			assertThrows(ProcessException.class, () -> Storage.dequeueAllStepEvents(p, "J", false));
			// The count stays 1: a dequeue that fails gives back no track.
			assertEquals(1, Storage.getProcessThreadCount(p, false), "a failed dequeue gives back no track");
		} finally {
			sql("drop trigger refuse_delete");
		}

		// the pooled connection fails reading the count back after the update
		Connection c = StorageJDBC.connectToProcessEngine();
		// The statement is fetched under the name STORE_SEL and closed before the connection goes
		// back to the pool, so the next read of the count on that connection fails.
		StorageJDBC.getStatementFromProcessEngine(c, "select TRACKCOUNT from WMPRTSTORE where INSTANCEID = ?", "STORE_SEL").close();
		StorageJDBC.disposeProcessEngineConnection(c, null);
		try {
			assertThrows(ProcessException.class, () -> Storage.updateTrack(p, 4, false));
		} finally {
			// Taking the connection out of the pool keeps the broken one from being handed to
			// later work.
			StorageJDBC.removeConnectionFromPool(c, StorageJDBC.PROCESS_ENGINE_POOL);
		}
		// The track count is still 1, so the 4 was not kept when the read-back failed.
		assertEquals(1, Storage.getProcessThreadCount(p, false), "a failed update is not applied");
		Storage.deleteProcess(p);
	}

	/** Makes the database refuse deleting the instance's rows of the table, until refuse_delete is dropped. */
	private static void refuseDelete(String table, String pid) throws SQLException {
		// SQLSTATE 45000 raises a user error that aborts the delete; the pid is placed inside
		// quotes in the trigger text, and create or replace means only one trigger of this name
		// exists at a time.
		sql("create or replace trigger refuse_delete before delete on " + table + " for each row if old.INSTANCEID = '" + pid
				+ "' then signal sqlstate '45000' set message_text = 'refused'; end if");
	}

	/** A new instance of MID at iteration 1, tracked in memory (vol) or in the database. */
	private static String create(String name, boolean vol) throws Exception {
		// Ids take the form storage-name-RUN:1, with iteration 1 after the colon.
		String pid = "storage-" + name + "-" + RUN + ":1";
		Storage.createProcessInstance(pid, MID, new ProcessData(), vol);
		return pid;
	}

	private static TransitionEvent tx(String pid, String source, String name) {
		// Every event here targets step J of MID and carries the pipe n=name.
		return new TransitionEvent(pid, MID, "J", source, TestHost.pipe("n", name), false, false);
	}

	private static EventIdentifier id(Event e) {
		return EventIdentifier.createEventIdentifier(e);
	}

	private static List<String> labels(List<Event> events) {
		// Each event becomes source:n, or source:- when it has no pipe.
		return events.stream().map(Event::asTransitionEvent).map(t -> t.getSourceStepId() + ":"
				+ (t.getPipe() == null ? "-" : IDataUtil.getString(t.getPipe().getCursor(), "n"))).toList();
	}

	/** The front of step J's queue, sorted. */
	private static List<String> front(String pid, boolean vol) throws Exception {
		// A null event and a null filter ask for the whole front; sorting makes the comparison
		// independent of queue order.
		return labels(Storage.getStepEventData(pid, "J", null, null, vol)).stream().sorted().toList();
	}

	private static String state(StepState s) {
		return s.getTryCount() + "/" + s.getLoopCounter() + "/" + s.getJoinState();
	}

	/** The instance's stored timers due at the time, as the timer takes them: step@type, in order. */
	private static List<String> due(String pid, long time) throws Exception {
		// The database is read the way the timer takes its expired entries, not through Storage.
		Connection conn = StorageJDBC.connectToProcessEngine();
		ResultSet set = StorageJDBC.getExpiredTimerEntries(conn, time);
		List<String> out = new ArrayList<>();
		try {
			for (TimerEntry e = StorageJDBC.getNextEntry(set); e != null; e = StorageJDBC.getNextEntry(set))
				if (e.getProcessId().equals(pid) && MID.equals(e.getModelIdentifier()))
					out.add(e.getStepId() + "@" + e.getTimeoutType() + (e.getPipe() != null ? "+pipe" : ""));
		} finally {
			// Disposing closes the result set and returns the connection, also when reading fails.
			StorageJDBC.disposeProcessEngineConnection(conn, set);
		}
		return out;
	}

	private static List<String> sql(String sql, Object... args) throws SQLException {
		// Each call opens and closes its own connection.
		try (Connection c = TestHost.db()) {
			return sql(c, sql, args);
		}
	}

	/** Runs the statement; the first column of its rows, if any. */
	private static List<String> sql(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				s.setObject(i + 1, args[i]);
			List<String> out = new ArrayList<>();
			// execute is true only for a result set; for updates and DDL the returned list stays
			// empty.
			if (s.execute())
				try (ResultSet rs = s.getResultSet()) {
					while (rs.next())
						out.add(rs.getString(1));
				}
			return out;
		}
	}
}
