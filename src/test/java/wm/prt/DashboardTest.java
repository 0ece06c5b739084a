/*
 * Checks the wm.prt.dashboard services against the deployed prf.flow model: model details and
 * listings, the environment and health report, startup messages, content repository restarts, the
 * main menu, and the files saved under WmPRT's pub folder. Results are read with
 * PerformanceTest.get and turned into lists by column, which gives an empty list when a service
 * returns no rows.
 */
package wm.prt;

import static com.wm.app.prt.TestHost.invoke;
import static com.wm.app.prt.TestHost.pipe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wm.prt.PerformanceTest.get;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.TestHost;
import com.wm.data.IData;

/** The dashboard services, on the deployed model prf.flow (package JobPerf). */
class DashboardTest {

	private static final String DASH = "wm.prt.dashboard:";

	@Test
	void deployedModelIsListedWithItsDetailsAndAnUnknownOneIsRefused() throws Exception {
		// The details come back as one IData under models; EnableResubmission holds a row per
		// step, here S1 and S2, and an unknown model id throws.
		IData details = (IData) get(invoke(DASH + "getProcessDetails", pipe("mid", "prf.flow", "version", "1")), "models");
		assertEquals(Boolean.TRUE, get(details, "Enabled"));
		assertEquals("false", get(details, "OptimizeLocally"));
		assertEquals("prf.flow:trigger", get(details, "triggerName"));
		assertEquals(List.of("S1", "S2"), column((IData[]) get(details, "EnableResubmission"), "StepID"));
		assertThrows(ServiceException.class, () -> invoke(DASH + "getProcessDetails", pipe("mid", "prf.none", "version", "1")));

		// mid has the form id?version; prf.flo?1 matches nothing, so a prefix does not match,
		// while _ALL_? lists every model.
		assertEquals(List.of("prf.flow"), column(models(invoke(DASH + "getAllModels", pipe("mid", "prf.flow?1"))), "ModelID"));
		assertEquals(List.of(), column(models(invoke(DASH + "getAllModels", pipe("mid", "prf.flo?1"))), "ModelID"),
				"an id without a closing / is matched whole");
		assertTrue(column(models(invoke(DASH + "getAllModels", pipe("mid", "_ALL_?"))), "ModelID").contains("prf.flow"));
		IData tree = invoke(DASH + "getProcessTree", pipe());
		assertTrue(column((IData[]) get(tree, "modelNodes"), "ModelID").contains("prf.flow"));
		assertTrue(Arrays.asList((Object[]) get(tree, "processTree")).contains("JobPerf"), "the packages of the models");
		// The resubmission steps are joined into one string, each id followed by a space.
		IData settings = Arrays.stream(models(invoke(DASH + "getProcessSettings", pipe())))
				.filter(m -> "prf.flow".equals(get(m, "ModelID"))).findFirst().orElseThrow();
		assertEquals("S1 S2 ", get(settings, "EnableResubmissionTrueList"));
	}

	@Test
	void environmentReportsPoolsHealthAndStartupMessages() throws Exception {
		IData env = invoke(DASH + "getEnvironmentData", pipe());
		assertEquals(Boolean.FALSE, get(env, "clustered"));
		assertEquals(List.of("ProcessAudit", "ProcessEngine"), column((IData[]) get(env, "pools"), "FunctionName"));
		assertEquals("wm.prt.status:controlTrigger", get(env, "triggerName"));

		// healthCheck returns five entries in fixed order; copyOfRange(3, 5) takes Process Engine
		// Database and Process Auditing, which must both be green.
		IData[] health = (IData[]) get(invoke(DASH + "healthCheck", pipe()), "health");
		assertEquals(List.of("Business Calendars", "JMS Control Status", "Control Triggers", "Process Engine Database", "Process Auditing"),
				column(health, "name"));
		assertEquals(List.of("green", "green"), column(Arrays.copyOfRange(health, 3, 5), "status"), "the database answers");

		// A message added under the restart timers source shows up in startupMessages under the
		// key Restart Timers.
		HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_RESTART_TIMERS, 3, new Object[] { "prf trouble" });
		IData timers = Arrays.stream((IData[]) get(invoke(DASH + "startupMessages", pipe()), "messages"))
				.filter(m -> "Restart Timers".equals(get(m, "key"))).findFirst().orElseThrow();
		assertTrue(Arrays.stream((Object[]) get(timers, "message")).anyMatch(m -> m.toString().contains("prf trouble")));

		// An empty RestartAllList leaves errorMessage unset; an unknown name prfNo appears in it
		// followed by a comma.
		String restart = DASH + "restartContentRepository";
		assertNull(get(invoke(restart, pipe("friendlyName", "_ALL_", "RestartAllList", new String[0])), "errorMessage"), "none failed");
		assertTrue(((String) get(invoke(restart, pipe("friendlyName", "_ALL_", "RestartAllList", new String[] { "prfNo" })), "errorMessage"))
				.contains("prfNo,"));

		// The first submenu item of the first section is dashboardHealth.jsp, taking the extension
		// passed in.
		IData[] items = (IData[]) get(((IData[]) get(invoke(DASH + "mainMenu", pipe("extension", "jsp")), "buttonUrls/sections"))[0], "submenu");
		assertEquals("dashboardHealth.jsp", get(items[0], "url"));
	}

	@Test
	void savedFilesAreWrittenToThePubFolderAndReadBack() throws Exception {
		// dashboard.xml lives under WmPRT's pub folder in the directory that TestHost.start
		// returns.
		File xml = new File(TestHost.start(), "packages/WmPRT/pub/dashboard.xml");
		// SaveXML true writes the file: dbRetries 7 appears as the value of Database Operation
		// Retry Limit, and the pool alias Default as AliasName.
		invoke(DASH + "saveToXML", pipe("SaveXML", "true", "dbRetries", "7", "jdbcFunctionNameList", new String[] { "ProcessEngine" },
				"jdbcAliasNameList", new String[] { "Default" }, "jdbcMinConnectionsList", new String[] { "1" },
				"jdbcMaxConnectionsList", new String[] { "20" }, "jdbcIdleTimeoutList", new String[] { "0" }));
		String text = Files.readString(xml.toPath());
		assertTrue(text.contains("<Name>Database Operation Retry Limit</Name>") && text.contains("<Value>7</Value>"), text);
		assertTrue(text.contains("<AliasName>Default</AliasName>"), text);
		assertTrue(((String) get(invoke(DASH + "lastSavedXML", pipe()), "xmlHREF")).contains(xml.getCanonicalPath()));

		// SaveXML false leaves the file unchanged even with a new dbRetries; once the file is
		// deleted, lastSavedXML returns an empty href.
		invoke(DASH + "saveToXML", pipe("SaveXML", "false", "dbRetries", "8"));
		assertEquals(text, Files.readString(xml.toPath()), "written only when asked");
		xml.delete();
		assertEquals("", get(invoke(DASH + "lastSavedXML", pipe()), "xmlHREF"), "a file gone is not offered");

		// saveTextFile writes dashboard.txt beside dashboard.xml, with Dashboard, Settings,
		// Environment and Processes sections holding "name: value" lines.
		assertEquals("dashboard.txt", get(invoke(DASH + "saveTextFile", pipe()), "savedURL"));
		String saved = Files.readString(new File(xml.getParentFile(), "dashboard.txt").toPath());
		for (String part : new String[] { "===Dashboard===", "name: Process Engine Database", "===Settings===", "dbRetries: ",
				"===Environment===", "FunctionName: ProcessEngine", "===Processes===", "ModelID: prf.flow" })
			assertTrue(saved.contains(part), part);
	}

	private static IData[] models(IData out) {
		return (IData[]) get(out, "models");
	}

	private static List<Object> column(IData[] rows, String key) {
		// Picks one key from each row in order; a null array gives an empty list, so checks can
		// compare with List.of().
		return rows == null ? List.of() : Arrays.stream(rows).map(r -> get(r, key)).collect(Collectors.toList());
	}
}
