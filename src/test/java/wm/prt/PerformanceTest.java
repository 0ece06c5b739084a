/*
 * Checks the performance collector through the wm.prt.performance services. A collection can be
 * started, stopped and cleared, exported as XML or CSV under WmPRT's performance folder, imported
 * from folders of XML collections, and analyzed. analyzeCollection returns nested IData. get reads
 * it by slash-separated paths, with figures as strings that num parses. The collector holds one
 * collection across tests, so each test begins by clearing it or importing with ClearData, and
 * stopCollection runs after every test. folder empties a working folder before use, so files left
 * by an earlier run do not collide.
 */
package wm.prt;

import static com.wm.app.prt.TestHost.await;
import static com.wm.app.prt.TestHost.invoke;
import static com.wm.app.prt.TestHost.pipe;
import static com.wm.app.prt.TestHost.publish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.wm.app.prt.TestHost;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * Performance collection (package JobPerf: model prf.flow, S1 -> S2, each step 30 ms of business
 * logic, the transition published). Hand-made collections of model prf.hand are in
 * JobPerf/collections. Each test clears the collection first and stops collecting at the end.
 */
class PerformanceTest {

	/**
	 * These prefixes point into the analysis: the service namespace, then each model's result
	 * group, with its version in parentheses.
	 */
	private static final String PERF = "wm.prt.performance:";
	private static final String FLOW = "Model Results/Models/prf.flow (1)/";
	private static final String HAND = "Model Results/Models/prf.hand (1)/";

	@AfterEach
	void stop() throws Exception {
		invoke(PERF + "stopCollection", pipe());
	}

	@Test
	void runsMeasuredWhileOnAreExportedImportedAndAnalyzedPerModelStepAndTable() throws Exception {
		// Two prf.flow instances are measured and analyzed. The collection is then exported to
		// XML, cleared, imported back and analyzed again, and the figures are compared.
		File dir = folder("prf-job");
		assertEquals("SUCCESS", get(invoke(PERF + "startCollection", pipe("ClearData", "true")), "Status"));
		assertEquals(Boolean.TRUE, get(invoke("wm.prt.dashboard:getPerformanceCollector", pipe()), "perfCollector"));
		publish("prf.docs:Start", pipe("key", "job1"));
		publish("prf.docs:Start", pipe("key", "job2"));
		// done polls the analysis until two instances and two S2 steps are counted.
		assertTrue(await(() -> done(2)), "both instances measured to their end");
		IData status = invoke(PERF + "collectionStatus", pipe());
		assertEquals("Enabled", get(status, "Status"));
		// InstanceEndCount comes back as a Long. The assertion asks for at least 2 rather than
		// exactly 2.
		assertTrue((Long) get(status, "InstanceEndCount") >= 2);
		invoke(PERF + "stopCollection", pipe());
		assertEquals("Disabled", get(invoke(PERF + "collectionStatus", pipe()), "Status"));

		IData before = analyze(true);
		assertEquals("0", get(before, FLOW + "Incomplete Instance Count"));
		assertEquals("2", get(before, FLOW + "Business Logic/S1:1/Count"));
		assertTrue(num(before, FLOW + "Business Logic/S2:1/Minimum Time (ms)") >= 30, "the step service sleeps 30 ms");
		assertEquals("2", get(before, FLOW + "Transition/S1-S2:1/Count"));
		// Engine time equals processing time less business logic time.
		assertEquals(num(before, FLOW + "Instance Processing Time (ms)") - num(before, FLOW + "Business Logic Time (ms)"),
				num(before, FLOW + "Engine Time (ms)"));
		// the analysis leaves out operations of 0 ms, so the inserts are looked for in the collection
		assertTrue(com.wm.app.prt.performance.PerformanceCollector.getDatabaseExecutionTimes().stream()
				.anyMatch(d -> "PRTProcess".equals(((com.wm.app.prt.performance.DBPerformanceData) d).getTable())
						&& ((com.wm.app.prt.performance.DBPerformanceData) d).getOperation() == 0), "the instance rows inserted");

		// FileName is relative to the performance folder, and the XML format appends .xml, giving
		// prf-job/run.xml.
		IData out = invoke(PERF + "exportCollection", pipe("FileName", "prf-job/run", "Format", "XML"));
		assertEquals("SUCCESS", get(out, "Status"), String.valueOf(get(out, "Message")));
		assertTrue(new File(dir, "run.xml").isFile());
		invoke(PERF + "clearCollection", pipe());
		assertEquals(0L, get(invoke(PERF + "collectionStatus", pipe()), "InstanceStartCount"));
		// Importing the folder rebuilds the collection with the same start time and the same
		// listed figures.
		assertEquals("SUCCESS", get(invoke(PERF + "importXMLCollections", pipe("FolderName", "prf-job")), "Status"));
		IData after = analyze(true);
		assertEquals(get(before, "Collection start"), get(after, "Collection start"));
		for (String figure : new String[] { "Instance Count", "Total Instance Wall Time (ms)", "Business Logic Time (ms)",
				"Transition Time (ms)", "Steps/S1:1/Total Time (ms)" })
			assertEquals(get(before, FLOW + figure), get(after, FLOW + figure), figure);
		// Environment figures are keyed by server id.
		assertEquals("false", get(after, FLOW + "Environment/" + com.wm.app.prt.storage.StorageJDBC.getServerId() + "/Optimize Locally"));
	}

	@Test
	void onlyRunsWhileOnAreMeasuredAndStartWithoutClearKeepsTheCollection() throws Exception {
		invoke(PERF + "startCollection", pipe("ClearData", "true"));
		publish("prf.docs:Start", pipe("key", "on1"));
		assertTrue(await(() -> done(1)));
		invoke(PERF + "stopCollection", pipe());
		// completed counts prf.flow rows with STATUS 5 in PRTPROCESS. The baseline is taken after
		// stopping, so the wait below sees off1's row join that count.
		int completed = completed();
		publish("prf.docs:Start", pipe("key", "off1"));
		assertTrue(await(() -> completed() > completed), "the instance ran while collection was off");
		assertEquals("1", get(analyze(false), FLOW + "Instance Count"), "not measured while off");

		invoke(PERF + "startCollection", pipe());
		assertEquals("1", get(analyze(false), FLOW + "Instance Count"), "kept without ClearData");
		publish("prf.docs:Start", pipe("key", "on2"));
		assertTrue(await(() -> done(2)), "measured again and added to the kept collection");
	}

	@Test
	void importedCollectionsMergeAndAnalysisSumsPerModelStepAndTable() throws Exception {
		File dir = folder("prf-hand");
		for (String f : new String[] { "a.xml", "b.xml", "c.txt" })
			Files.copy(new File(TestHost.start(), "packages/JobPerf/collections/" + f).toPath(), new File(dir, f).toPath());
		IData out = invoke(PERF + "importXMLCollections", pipe("FolderName", "prf-hand", "ClearData", "true"));
		assertEquals("SUCCESS", get(out, "Status"), "c.txt, not a collection, is skipped");

		IData a = analyze(true);
		assertEquals(500000L, ((java.util.Date) get(a, "Collection start")).getTime(), "earliest start of the files");
		assertEquals(2000000L, ((java.util.Date) get(a, "Collection end")).getTime(), "latest end of the files");
		assertEquals("1", get(a, HAND + "Instance Count"));
		assertEquals("1", get(a, HAND + "Incomplete Instance Count"), "h2 has a start and no end");
		assertEquals("500", get(a, HAND + "Total Instance Wall Time (ms)"));
		assertEquals("100", get(a, HAND + "Instance Processing Time (ms)"), "bursts of h1, h2 (a) and h3 (b)");
		assertEquals("30", get(a, HAND + "Business Logic Time (ms)"));
		assertEquals("70", get(a, HAND + "Engine Time (ms)"), "processing less business logic");
		assertEquals("170", get(a, HAND + "Total Time (ms)"), "processing and transitions");
		assertEquals("1", get(a, "Model Results/Models/prf.half (1)/Incomplete Instance Count"), "just started, no other figures");
		assertEquals("2", get(a, HAND + "Business Logic/S1:1/Count"), "one step key across instances");
		assertEquals("10", get(a, HAND + "Business Logic/S1:1/Minimum Time (ms)"));
		assertEquals("2", get(a, "Database Results/Total DB Connection Time (ms)"));
		assertEquals("15", get(a, "Database Results/Total DB Execution Time (ms)"));
		assertEquals("12", get(a, "Database Results/Detail DB Execution Time/Insert (ms)/PRTProcess"));
		assertEquals("3", get(a, "Database Results/Detail DB Execution Time/Select (ms)/PRTProcess"));
		assertNull(get(a, "Database Results/Detail DB Execution Time/Update (ms)/PRTProcess"), "no time, not listed");
		// Without IncludeDBDetail the per-operation database breakdown is absent.
		assertNull(get(analyze(false), "Database Results/Detail DB Execution Time"));

		// Importing the same folder again without ClearData keeps one instance per pid, while its
		// processing bursts add up, so 100 becomes 200.
		invoke(PERF + "importXMLCollections", pipe("FolderName", "prf-hand"));
		IData twice = analyze(false);
		assertEquals("1", get(twice, HAND + "Instance Count"), "instances are kept by pid");
		assertEquals("200", get(twice, HAND + "Instance Processing Time (ms)"), "bursts add up");
	}

	@Test
	void emptyCollectionsAndNamesOutsideOrAlreadyThereAreRefused() throws Exception {
		File dir = folder("prf-bad");
		invoke(PERF + "clearCollection", pipe());
		assertEquals("Collection Is Empty", get(analyze(false), "Status"));
		assertEquals("Collection Is Empty", get(invoke(PERF + "exportCollection", pipe("FileName", "prf-bad/x", "Format", "XML")), "Status"));
		// The refused export leaves the freshly emptied folder empty.
		assertEquals(0, dir.list().length);

		// A relative path climbing out of the performance folder gives FAIL, and so does a folder
		// that does not exist.
		assertEquals("FAIL", get(invoke(PERF + "importXMLCollections", pipe("FolderName", "../../JobPerf/collections")), "Status"));
		IData out = invoke(PERF + "importXMLCollections", pipe("FolderName", "prf-none"));
		assertEquals("FAIL", get(out, "Status"));
		assertTrue(((String) get(out, "Message")).endsWith("does not exist"));
		assertEquals("Collection Is Empty", get(analyze(false), "Status"), "nothing imported");

		Files.copy(new File(TestHost.start(), "packages/JobPerf/collections/b.xml").toPath(), new File(dir, "b.xml").toPath());
		invoke(PERF + "importXMLCollections", pipe("FolderName", "prf-bad"));
		long size = new File(dir, "b.xml").length();
		// The export fails and b.xml keeps its size.
		assertEquals("FAIL", get(invoke(PERF + "exportCollection", pipe("FileName", "prf-bad/b", "Format", "XML")), "Status"));
		assertEquals(size, new File(dir, "b.xml").length(), "an existing file is not overwritten");
		// "../prf-out" would leave the performance folder, and the export fails.
		assertEquals("FAIL", get(invoke(PERF + "exportCollection", pipe("FileName", "../prf-out", "Format", "XML")), "Status"));
		assertTrue(!new File(dir.getParentFile().getParentFile(), "prf-out.xml").exists());

		// The CSV files are named after the base name, for example c_Instance_CPU.csv, whose
		// single data row is h3's from b.xml.
		assertEquals("SUCCESS", get(invoke(PERF + "exportCollection", pipe("FileName", "prf-bad/c", "Format", "CSV")), "Status"));
		assertEquals(10, dir.list().length, "b.xml and the nine CSV files");
		assertEquals("Process Instance ID,Model ID,Model Version,Processing Count,Processing Time (ms)\nh3,prf.hand,1,1,20\n",
				Files.readString(new File(dir, "c_Instance_CPU.csv").toPath()));
	}

	private static File folder(String name) throws Exception {
		// Deletes the files directly inside the folder, creates the folder when it is missing, and
		// returns it.
		File dir = new File(TestHost.start(), "packages/WmPRT/performance/" + name);
		if (dir.isDirectory())
			for (File f : dir.listFiles())
				f.delete();
		dir.mkdirs();
		return dir;
	}

	private static IData analyze(boolean detail) throws Exception {
		return invoke(PERF + "analyzeCollection", pipe("IncludeDBDetail", String.valueOf(detail)));
	}

	/** Whether n instances of prf.flow are measured from start to end, with their last step. */
	private static boolean done(int n) {
		try {
			IData a = analyze(false);
			return String.valueOf(n).equals(get(a, FLOW + "Instance Count")) && String.valueOf(n).equals(get(a, FLOW + "Steps/S2:1/Count"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int completed() {
		try (Connection c = TestHost.db();
				ResultSet rs = c.createStatement().executeQuery("select count(*) from PRTPROCESS where MODELID = 'prf.flow' and STATUS = 5")) {
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static long num(IData data, String path) {
		// A missing figure makes get return null, and parseLong then throws NumberFormatException.
		return Long.parseLong((String) get(data, path));
	}

	/** The value at a path of keys separated by "/" (keys may hold other characters). */
	static Object get(IData data, String path) {
		// The walk starts at the root and descends one key per segment. Reaching a non-IData value
		// before the path ends gives null. Keys themselves cannot contain "/".
		Object v = data;
		for (String key : path.split("/")) {
			if (!(v instanceof IData))
				return null;
			IDataCursor c = ((IData) v).getCursor();
			// A missing key gives null, and the next segment then returns null.
			v = c.first(key) ? c.getValue() : null;
			c.destroy();
		}
		return v;
	}
}
