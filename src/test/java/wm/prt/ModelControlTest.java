/*
 * Exercises deploying process models of package JobModel and controlling them through the
 * wm.prt.model, pub.prt.admin and wm.prt.monitor services. Each outcome is checked in up to three
 * ways: the service's reply, the latest WMPROCESSDEFINITION row read by row, and instances started
 * by publishing a document. run waits for steps.runs to hold the document's key. sent finds
 * control events that this server published in steps.control by matching its own SERVERID. Events
 * from other servers are imitated by publishing with a different SERVERID. Two tests restore what
 * they change before returning: mdl.one version 2 is re-enabled, and mdl.two's logging level is
 * reset to 5.
 */
package wm.prt;

import static com.wm.app.prt.TestHost.await;
import static com.wm.app.prt.TestHost.invoke;
import static com.wm.app.prt.TestHost.pipe;
import static com.wm.app.prt.TestHost.publish;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.TestHost;
import com.wm.app.prt.log.InstanceLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocInputDef;
import com.wm.app.prt.model.StartMessageEvent;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import mdl.steps;

/**
 * Deploying process models and controlling them (package JobModel: mdl.one in versions 1 and 2,
 * mdl.two). Each test sets the state it needs; the database keeps rows of earlier runs.
 */
class ModelControlTest {

	/**
	 * These trigger names are used with deliver, which calls the dispatch service directly, so a
	 * refused document shows up as a ServiceException.
	 */
	private static final String ONE = "mdl.JobModel:oneTrigger";
	private static final String TWO = "mdl.JobModel:twoTrigger";

	@Test
	void deployedModelStartsOnlyTheVersionEnabledAndTellsTheOtherServers() throws Exception {
		IData got = invoke("wm.prt.model:getFragment", model("mdl.one", "1", "FragmentID", "F1"));
		assertTrue(value(got, "Fragment") instanceof PRTFragmentDef, "fragment file deployed at startup");

		IData out = invoke("wm.prt.model:enableProcessForExecution", model("mdl.one", "1", "UpdateRunningInstances", "false"));
		assertEquals("SUCCESS", value(out, "status"));
		assertEquals(1, row("mdl.one", "1", "ENABLED"));
		assertEquals(0, row("mdl.one", "2", "ENABLED"), "enabling a version disables the others");
		assertEquals("1", value(run("mdl.docs:One", "job1"), "ProcessModelVersion"));
		// The reply's Timestamp identifies the EnableRequest this server sent, and sent matches it
		// together with EnableModelID.
		String stamp = (String) value(out, "Timestamp");
		assertTrue(await(() -> sent("wm.prt.model:EnableRequest", d -> stamp.equals(value(d, "Timestamp"))
				&& "mdl.one".equals(value(d, "EnableModelID")))), "sent to the other servers");

		invoke("wm.prt.model:enableProcessForExecution", model("mdl.one", "2", "UpdateRunningInstances", "false"));
		assertEquals("2", value(run("mdl.docs:One", "job2"), "ProcessModelVersion"));

		assertEquals("SUCCESS", value(invoke("wm.prt.model:disableProcessForExecution", model("mdl.one", "2")), "status"));
		assertEquals(0, row("mdl.one", "2", "ENABLED"));
		// By now version 1 was disabled when version 2 was enabled, so no version of mdl.one can
		// take the document and nothing is recorded under job3.
		assertThrows(ServiceException.class, () -> deliver(ONE, "mdl.docs:One", "job3"), "a disabled model starts no instance");
		assertNull(steps.runs.get("job3"));
		// Version 2 is enabled again before the test returns.
		invoke("wm.prt.model:enableProcessForExecution", model("mdl.one", "2", "UpdateRunningInstances", "false"));
	}

	@Test
	void scanPackageDeploysNewAndChangedFilesAndUndeploysRemovedOnes() throws Exception {
		// scan.xml is written, changed and then deleted in JobModel's fragments folder. A
		// scanPackage after each step reports it as new, then modified, then missing.
		File file = new File(TestHost.start(), "packages/JobModel/config/fragments/scan.xml");
		// %s is the place for an optional extra element: empty at first, then a modelName element
		// so that the file content differs.
		String xml = "<IData><record name=\"fragment\"><string name=\"modelId\">mdl.scan</string>"
				+ "<string name=\"fragmentId\">F1</string>%s</record></IData>";
		Files.writeString(file.toPath(), String.format(xml, ""));
		IData scan = invoke("pub.prt.admin:scanPackage", pipe("Package", "JobModel"));
		assertArrayEquals(new String[] {"scan.xml"}, (String[]) value(scan, "NewFragments"));
		// The three shipped files are looked for as a substring of the joined list, so they must
		// appear adjacent and in this order, with other names allowed around them.
		assertTrue(String.join(",", (String[]) value(scan, "ExistingFragments")).contains("one-1.xml,one-2.xml,two-1.xml"));
		assertEquals(0, ((String[]) value(scan, "ModifiedFragments")).length + ((String[]) value(scan, "MissingFragments")).length);
		// The first deployment number is kept so the modified file can be checked as exactly one
		// deployment later.
		int deployment = row("mdl.scan", "1", "DEPLOYMENTVERSION");
		// A newly scanned fragment comes up enabled.
		assertEquals(1, row("mdl.scan", "1", "ENABLED"));

		Files.writeString(file.toPath(), String.format(xml, "<string name=\"modelName\">Scan</string>"));
		scan = invoke("pub.prt.admin:scanPackage", pipe("Package", "JobModel"));
		assertArrayEquals(new String[] {"scan.xml"}, (String[]) value(scan, "ModifiedFragments"));
		assertEquals(deployment + 1, row("mdl.scan", "1", "DEPLOYMENTVERSION"), "a changed file is a new deployment");
		// The redeployed fragment carries the new modelName.
		assertEquals("Scan", ((PRTFragmentDef) value(invoke("wm.prt.model:getFragment", model("mdl.scan", "1", "FragmentID", "F1")), "Fragment")).modelName);

		Files.delete(file.toPath());
		scan = invoke("pub.prt.admin:scanPackage", pipe("Package", "JobModel"));
		assertArrayEquals(new String[] {"scan.xml"}, (String[]) value(scan, "MissingFragments"));
		// After the file is removed, getFragment returns no Fragment.
		assertNull(value(invoke("wm.prt.model:getFragment", model("mdl.scan", "1", "FragmentID", "F1")), "Fragment"));
		// A further scan no longer lists scan.xml as missing, since it is already undeployed.
		assertEquals(0, ((String[]) value(invoke("pub.prt.admin:scanPackage", pipe("Package", "JobModel")), "MissingFragments")).length);
	}

	@Test
	void addedFragmentRunsAtOnceThroughItsDeclaredTriggerAndRemovedOneStops() throws Exception {
		PRTPublishedDocInputDef input = new PRTPublishedDocInputDef();
		// docName and docType are both set to the same document type.
		input.docName = input.docType = "mdl.docs:Added";
		StartMessageEvent step = new StartMessageEvent();
		step.setIData(pipe("stepId", "S1", "serviceName", "mdl.steps:record", "isStart", "true", "pubDocInputs", new PRTPublishedDocInputDef[] {input}));
		PRTFragmentDef frag = new PRTFragmentDef();
		frag.setIData(pipe("modelId", "mdl.added", "fragmentId", "F1", "triggerName", "mdl.JobModel:addedTrigger", "steps", new BaseStep[] {step}));

		// addFragment writes added.xml into the package's fragments folder and declares the
		// trigger in triggers.cnf. run then shows that an Added document starts mdl.added.
		invoke("wm.prt.model:addFragment", pipe("Package", "JobModel", "Filename", "added.xml", "Fragment", frag));
		File pkg = new File(TestHost.start(), "packages/JobModel");
		assertTrue(new File(pkg, "config/fragments/added.xml").isFile());
		assertTrue(Files.readString(new File(pkg, "triggers.cnf").toPath()).contains("mdl.JobModel:addedTrigger | Subscribed inputs"));
		assertEquals("mdl.added", value(run("mdl.docs:Added", "added1"), "ProcessModelID"), "the declared trigger delivers without a reload");

		// removeFragment deletes the file and undeploys the fragment, so getFragment finds nothing
		// and delivery through the trigger throws.
		invoke("wm.prt.model:removeFragment", model("mdl.added", "1", "FragmentID", "F1"));
		assertFalse(new File(pkg, "config/fragments/added.xml").exists());
		assertNull(value(invoke("wm.prt.model:getFragment", model("mdl.added", "1", "FragmentID", "F1")), "Fragment"));
		assertThrows(ServiceException.class, () -> deliver("mdl.JobModel:addedTrigger", "mdl.docs:Added", "added2"));
	}

	@Test
	void trackingAndInstanceLoggingFollowTheirSwitches() throws Exception {
		assertEquals("SUCCESS", value(invoke("wm.prt.model:disableProcessForTracking", model("mdl.two", "1")), "status"));
		assertEquals(0, row("mdl.two", "1", "TRACKINGENABLED"));
		String pid = pid(run("mdl.docs:Two", "trk0"));
		invoke("wm.prt.model:enableProcessForTracking", model("mdl.two", "1"));
		assertEquals(1, row("mdl.two", "1", "TRACKINGENABLED"));
		String tracked = pid(run("mdl.docs:Two", "trk1"));
		assertTrue(await(() -> count("PRA_PROCESS_CUSTOMDATA", tracked) > 0), "a tracked model logs its step's custom data");
		// pid is the instance started while tracking was off, and it has no custom data rows.
		assertEquals(0, count("PRA_PROCESS_CUSTOMDATA", pid));

		assertEquals("SUCCESS", value(invoke("wm.prt.model:enableProcessForInstanceLogging", model("mdl.two", "1")), "status"));
		assertEquals(1, row("mdl.two", "1", "INSTANCELOGGING"));
		String logged = pid(run("mdl.docs:Two", "log1"));
		// The log file is looked up by the pid with ":1" appended.
		assertTrue(InstanceLogger.getLogFile(logged + ":1").isFile(), "instance log of " + logged);
		invoke("wm.prt.model:disableProcessForInstanceLogging", model("mdl.two", "1"));
		assertEquals(0, row("mdl.two", "1", "INSTANCELOGGING"));
		// The instance log0, started after logging was disabled, has no such file.
		assertFalse(InstanceLogger.getLogFile(pid(run("mdl.docs:Two", "log0")) + ":1").exists());
	}

	@Test
	void qualityOfServiceIsStoredReadBackAndApplied() throws Exception {
		assertEquals("SUCCESS", value(changeQoS("mdl.two", "LoggingLevel", "3", "LogTransitions", "false"), "status"));
		assertEquals(3, row("mdl.two", "1", "LOGGINGLEVEL"));
		// getModelQoS returns the settings as strings under the QoSChange document name.
		IData qos = (IData) value(invoke("wm.prt.monitor:getModelQoS", pipe("ModelID", "mdl.two", "ModelVersion", "1")), "wm.prt.model:QoSChange");
		assertEquals("3", value(qos, "LoggingLevel"));
		assertEquals("false", value(qos, "LogTransitions"));
		assertTrue(await(() -> sent("wm.prt.model:QoSChange", d -> "3".equals(value(d, "LoggingLevel")))), "sent to the other servers");
		String quiet = pid(run("mdl.docs:Two", "qos3"));
		assertTrue(await(() -> count("PRA_PROCESS", quiet) == 2), "level 3 logs the process");
		assertEquals(0, count("PRA_PROCESS_STEP", quiet), "but not its steps");

		changeQoS("mdl.two", "LoggingLevel", "5");
		String loud = pid(run("mdl.docs:Two", "qos5"));
		assertTrue(await(() -> count("PRA_PROCESS_STEP", loud) > 0));
	}

	@Test
	void changesFromOtherServersApplyAndThisServersEchoIsSkipped() throws Exception {
		// An echo of this server's own EnableRequest is skipped. The same request from another
		// SERVERID disables the model only in this server's storage state, and a later enable from
		// that server restores it. A QoSChange from elsewhere lowers the level to 1.
		ModelIdentifier two = new ModelIdentifier("mdl.two", "1");
		invoke("wm.prt.model:enableProcessForExecution", model("mdl.two", "1", "UpdateRunningInstances", "false"));
		// The request carries this server's SERVERID and is handed straight to
		// handleEnablementChange, so the model stays enabled.
		IData own = pipe("DisableModelID", "mdl.two", "DisableModelVersion", "1", "SERVERID", StorageJDBC.getServerId());
		invoke("wm.prt.model:handleEnablementChange", pipe("wm.prt.model:EnableRequest", own));
		assertTrue(Storage.isModelEnabled(two), "own echo skipped");

		publish("wm.prt.model:EnableRequest", pipe("DisableModelID", "mdl.two", "DisableModelVersion", "1", "SERVERID", "other:5555"));
		assertTrue(await(() -> !enabled(two)));
		// Storage reports the model disabled while the ENABLED column still reads 1.
		assertEquals(1, row("mdl.two", "1", "ENABLED"), "another server's change reaches this server's state only");
		assertThrows(ServiceException.class, () -> deliver(TWO, "mdl.docs:Two", "other1"));
		publish("wm.prt.model:EnableRequest", pipe("EnableModelID", "mdl.two", "EnableModelVersion", "1", "SERVERID", "other:5555"));
		assertTrue(await(() -> enabled(two)));

		// The level is set to 5 first so that the change to 1 from another server can be seen. It
		// is set back to 5 at the end.
		changeQoS("mdl.two", "LoggingLevel", "5");
		publish("wm.prt.model:QoSChange", pipe("ModelID", "mdl.two", "ModelVersion", "1", "LoggingLevel", "1", "SERVERID", "other:5555"));
		assertTrue(await(() -> {
			try {
				return Storage.getModelQoS(two).getLoggingLevel() == 1;
			} catch (Exception e) {
				return false;
			}
		}));
		changeQoS("mdl.two", "LoggingLevel", "5");
	}

	@Test
	void mistakesGiveTheServicesOwnErrors() throws Exception {
		ServiceException e = assertThrows(ServiceException.class,
				() -> invoke("wm.prt.model:getFragment", pipe("ProcessModelVersion", "1", "FragmentID", "F1")));
		assertTrue(e.getMessage().contains("ProcessModelID"), e.getMessage());
		e = assertThrows(ServiceException.class, () -> invoke("pub.prt.admin:scanPackage", pipe()));
		assertTrue(e.getMessage().contains("Package"), e.getMessage());
		e = assertThrows(ServiceException.class, () -> invoke("wm.prt.monitor:changeModelQoS",
				pipe("wm.prt.model:QoSChange", pipe("ModelVersion", "1"))));
		assertTrue(e.getMessage().contains("ModelID"), e.getMessage());
		assertThrows(ServiceException.class, () -> invoke("wm.prt.model:addFragment",
				pipe("Package", "JobModel", "Filename", "x.xml", "Fragment", "not a fragment")));

		IData out = changeQoS("mdl.none", "LoggingLevel", "5");
		assertEquals("ERROR", value(out, "status"));
		assertTrue(((String) value(out, "message")).contains("mdl.none"));
		assertEquals("ERROR", value(changeQoS("mdl.two", "LoggingLevel", "x"), "status"));
		assertTrue(((String) value(invoke("wm.prt.monitor:getModelQoS", pipe("ModelID", "mdl.none", "ModelVersion", "1")), "message")).contains("mdl.none"));
	}

	// ---- helpers

	private static IData model(String id, String version, Object... more) {
		// The extra pairs go in first. ProcessModelID and ProcessModelVersion are put afterwards,
		// and IDataUtil.put replaces an existing key, so these two win over any same keys in more.
		IData p = pipe(more);
		IDataCursor c = p.getCursor();
		IDataUtil.put(c, "ProcessModelID", id);
		IDataUtil.put(c, "ProcessModelVersion", version);
		c.destroy();
		return p;
	}

	/**
	 * Returns null when the key is absent.
	 */
	private static Object value(IData d, String key) {
		IDataCursor c = d.getCursor();
		Object v = IDataUtil.get(c, key);
		c.destroy();
		return v;
	}

	/** True when this server has sent a control event of the type that passes the test. */
	private static boolean sent(String docType, Predicate<IData> test) {
		// Each pipeline recorded in steps.control is looked up under docType. Only documents
		// carrying this server's SERVERID reach test, so events published as another server never
		// match.
		return steps.control.stream().map(p -> (IData) value(p, docType))
				.anyMatch(d -> d != null && StorageJDBC.getServerId().equals(value(d, "SERVERID")) && test.test(d));
	}

	private static IData changeQoS(String id, String... settings) throws Exception {
		// settings are alternating key and value strings. ModelID and ModelVersion 1 are put after
		// them, so they override any the caller gave.
		IData qos = pipe((Object[]) settings);
		IDataCursor c = qos.getCursor();
		IDataUtil.put(c, "ModelID", id);
		IDataUtil.put(c, "ModelVersion", "1");
		c.destroy();
		return invoke("wm.prt.monitor:changeModelQoS", pipe("wm.prt.model:QoSChange", qos));
	}

	/** Publishes a start document and returns the ProcessData of the step run it caused. */
	private static IData run(String docType, String key) throws Exception {
		// The wait ends once steps.runs holds the key, and the entry under it is returned as the
		// ProcessData.
		publish(docType, pipe("key", key));
		assertTrue(await(() -> steps.runs.containsKey(key)), "no instance started by " + key);
		return steps.runs.get(key);
	}

	private static String pid(IData processData) {
		return (String) value(processData, "ProcessInstanceID");
	}

	/** Hands a document to the trigger's service as the trigger does, on this thread. */
	private static void deliver(String trigger, String docType, String key) throws Exception {
		// Runs the dispatch service on the calling thread, so a refused document throws a
		// ServiceException to the caller.
		invoke("wm.prt.dispatch:handlePublishedInput", pipe("triggerName", trigger, "documentType", docType, "document", pipe("key", key)));
	}

	/**
	 * A storage error counts as not enabled, so an await on enabled keeps polling and an await on
	 * its negation may succeed.
	 */
	private static boolean enabled(ModelIdentifier mid) {
		try {
			return Storage.isModelEnabled(mid);
		} catch (Exception e) {
			return false;
		}
	}

	/** The column of the latest deployment of the model version. */
	private static int row(String id, String version, String column) throws Exception {
		// Rows are ordered by DEPLOYMENTVERSION descending, and only the first is read, the latest
		// deployment. The column name is joined into the SQL, while the id and version are bound.
		try (Connection c = TestHost.db(); PreparedStatement s = c.prepareStatement("select " + column
				+ " from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? order by DEPLOYMENTVERSION desc")) {
			s.setString(1, id);
			s.setString(2, version);
			try (ResultSet rs = s.executeQuery()) {
				// A model version with no definition row fails the test here.
				assertTrue(rs.next(), "no definition row of " + id + "/" + version);
				return rs.getInt(1);
			}
		}
	}

	private static int count(String table, String pid) {
		// The table name is joined into the SQL, and the pid is bound.
		try (Connection c = TestHost.db(); PreparedStatement s = c.prepareStatement("select count(*) from " + table + " where INSTANCEID = ?")) {
			s.setString(1, pid);
			try (ResultSet rs = s.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		} catch (Exception e) {
			// Checked exceptions are rethrown unchecked, so count can be called inside the await
			// lambdas.
			throw new IllegalStateException(e);
		}
	}
}
