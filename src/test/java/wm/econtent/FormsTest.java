/*
 * Configures form repositories and content servers through the eforms and econtent services,
 * checks what each service saves in the WmPRT config folder and the password store, then writes
 * forms and content to the servers on PORT to see the enabled frm.* models start an instance for
 * each. start runs before the tests: it starts the host and fixes where the content servers keep
 * their files, which the tests then read from disk. Started instances are observed through
 * frm.steps, whose orders and pids maps are keyed by the id in each form, so each test uses its
 * own ids and repository names. The later tests cover refusals, overwrites, remote updates and
 * deletions.
 */
package wm.econtent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sag.eform.repo.EContentRepository;
import com.sag.eform.repo.FormRepository;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.TestHost;
import com.wm.app.prt.eforms.EFormCRManager;
import com.wm.app.prt.eforms.ListenerManager;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.coder.IDataXMLCoder;

import frm.steps;

/**
 * Form repositories and content servers (package JobForms, models frm.*): configured, listed,
 * written and read through the eforms services, and forms arriving there start the instances of
 * the models that listen for them.
 */
class FormsTest {

	/**
	 * The port every repository here is configured with; the form and content servers the tests
	 * write to are reached on it at localhost.
	 */
	private static final String PORT = "9161";
	/**
	 * The folder of the server at localhost:PORT under the repository home, where the tests find
	 * the files it keeps: server and filter definitions and content items.
	 */
	private static File server;
	/**
	 * The WmPRT package's config folder, where the services save each configuration as <name>.JCR
	 * or <name>.CSP.
	 */
	private static File wmprtConfig;

	@BeforeAll
	static void start() throws Exception {
		File home = TestHost.start();
		// An existing com.sag.eform.repo.home setting is kept; otherwise it is set to
		// content-servers under the host's home, and server is derived from the same root either
		// way.
		String root = System.getProperty("com.sag.eform.repo.home");
		if (root == null)
			System.setProperty("com.sag.eform.repo.home", root = new File(home, "content-servers").getPath());
		server = new File(root, "localhost_" + PORT);
		server.mkdirs();
		wmprtConfig = new File(home, "packages/WmPRT/config");
	}

	private static IData jcr(String name, String port, String path, String password, Object... more) {
		// Every repository here uses host localhost, login u, listening path in and template path
		// tpl; more adds pairs such as overwrite=true.
		Object[] kv = { "friendlyName", name, "host", "localhost", "port", port, "path", path, "login", "u",
				"password", password, "listeningPath", "in", "templatePath", "tpl" };
		// Arrays.copyOf pads the copy with nulls for more, which arraycopy then fills, so the
		// extra pairs follow the fixed ones; jcr(n, PORT, p, pw, "overwrite", "true") gives 18
		// values, nine pairs.
		Object[] all = Arrays.copyOf(kv, kv.length + more.length);
		System.arraycopy(more, 0, all, kv.length, more.length);
		return TestHost.pipe(all);
	}

	private static Object saved(String file, String key) throws Exception {
		// Decodes the saved configuration file as IData XML and returns one top-level field, null
		// when absent; the tests use it to show no password was written.
		return IDataUtil.get(new IDataXMLCoder().readFromFile(new File(wmprtConfig, file)).getCursor(), key);
	}

	private static String get(IData d, String key) {
		return IDataUtil.getString(d.getCursor(), key);
	}

	private static Map<String, IData> repos(String service) throws Exception {
		// Keyed by friendlyName in the order the service lists them; a repeated name keeps its
		// last entry.
		Map<String, IData> byName = new LinkedHashMap<>();
		for (IData r : IDataUtil.getIDataArray(TestHost.invoke(service, TestHost.pipe()).getCursor(), "jcrRepoArray"))
			byName.put(get(r, "friendlyName"), r);
		return byName;
	}

	private static void enable(String modelId) throws Exception {
		// Enables version 1 of the model without changing running instances, and fails the test
		// unless the service answers SUCCESS.
		IData out = TestHost.invoke("wm.prt.model:enableProcessForExecution", TestHost.pipe("ProcessModelID", modelId,
				"ProcessModelVersion", "1", "UpdateRunningInstances", Boolean.FALSE));
		assertEquals("SUCCESS", get(out, "status"));
	}

	private static byte[] form(String id, String... items) {
		// For example form("o1", "a", "b") gives
		// <order><id>o1</id><item>a</item><item>b</item></order> in UTF-8; the tests then look the
		// id up in frm.steps.orders.
		StringBuilder sb = new StringBuilder("<order><id>" + id + "</id>");
		for (String i : items)
			sb.append("<item>").append(i).append("</item>");
		return sb.append("</order>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static IData order(String id) {
		// The order document of what frm.steps recorded for the form id; with nothing recorded the
		// lookup gives null and getCursor throws, so callers wait for the id first.
		return IDataUtil.getIData(steps.orders.get(id).getCursor(), "order");
	}

	// ---- forms and the instances they start

	@Test
	void repositoriesAreConfiguredListedWrittenAndRead() throws Exception {
		// Each name gets its own configuration file, and the answer's status is the Boolean TRUE,
		// not a string.
		for (String name : new String[] { "frmR1", "frmR2" }) {
			IData out = TestHost.invoke("wm.prt.eforms:eformRepositoryManager", jcr(name, PORT, "ws_" + name, "pw"));
			assertEquals(Boolean.TRUE, IDataUtil.get(out.getCursor(), "status"));
			assertTrue(new File(wmprtConfig, name + ".JCR").isFile());
			assertNull(saved(name + ".JCR", "password"), "the password is kept in the password manager only");
		}
		Map<String, IData> all = repos("wm.prt.eforms:listAllRepos");
		assertEquals("ws_frmR1", get(all.get("frmR1"), "path"));
		assertEquals("jcr", get(all.get("frmR2"), "type"));

		// a remote update: a form repository alias and a plain configuration file
		String props = "<properties>" + entries("frmR3", "localhost", PORT, "ws3", "u", "x", "in", "tpl") + "</properties>";
		// A remote update is a list of entries of URI, Type and Bytes; writing
		// EFormsAliasProperties.xml defines the alias frmR3, and its PasswordEntry supplies the
		// password kept under the handle eFormHandle_ plus the alias name.
		IData alias = TestHost.pipe("URI", "./EFormsAliasProperties.xml", "Type", "WRITE", "Bytes", props.getBytes(StandardCharsets.UTF_8),
				"PasswordEntry", new IData[] { TestHost.pipe("Handle", "h", "Value", "pw3") });
		// A file other than the alias file is written as it stands and read back by the read
		// service.
		IData note = TestHost.pipe("URI", "./frmNote.xml", "Type", "WRITE", "Bytes", "note".getBytes(StandardCharsets.UTF_8));
		TestHost.invoke("wm.prt.eforms:update", TestHost.pipe("RemoteUpdate", new IData[] { alias, note }));
		assertEquals("ws3", get(repos("wm.prt.eforms:listAllRepos").get("frmR3"), "path"));
		assertEquals("pw3", new String(OutboundPasswordStore.getSCPasswordManager().retrievePassword("eFormHandle_frmR3").getChars()),
				"the password of the update's password entry is kept for the alias");
		IData read = TestHost.invoke("wm.prt.eforms:read", TestHost.pipe("URI", "./frmNote.xml"));
		assertEquals("note", new String((byte[]) IDataUtil.get(read.getCursor(), "Bytes"), StandardCharsets.UTF_8));

		// a mistake the service checks for: a name that could leave the configuration folder
		IData bad = TestHost.invoke("wm.prt.eforms:eformRepositoryManager", jcr("frm.x", PORT, "ws", "pw"));
		// This refusal comes as a missing status, not an exception, and no file is created.
		assertNull(IDataUtil.get(bad.getCursor(), "status"));
		assertFalse(new File(wmprtConfig, "frm.x.JCR").exists());
	}

	private static String entries(String... values) {
		// Values pair with these keys by position, so fewer values fill only the first keys, and
		// more than eight would run past the array; the password value x is not what the first
		// test reads from the store, which comes from PasswordEntry.
		String[] keys = { "friendlyName", "host", "port", "path", "login", "password", "listeningPath", "templatePath" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			sb.append("<entry><key>").append(keys[i]).append("</key><value>").append(values[i]).append("</value></entry>");
		return sb.toString();
	}

	@Test
	void formsInTheListeningPathStartInstances() throws Exception {
		TestHost.invoke("wm.prt.eforms:eformRepositoryManager", jcr("frmRepo", PORT, "ws", "pw"));
		enable("frm.jcr");
		// A client on the same server and workspace ws, so files written to in/ land in the path
		// the repository listens on.
		FormRepository repo = new FormRepository("localhost", PORT, "u", "pw", "ws");
		// A file that is not a form is written first, to show it neither starts an instance nor
		// holds back the two forms after it.
		repo.write("in/bad.xml", "not a form".getBytes(StandardCharsets.UTF_8));
		repo.write("in/o1.xml", form("o1", "a", "b"));
		repo.write("in/o2.xml", form("o2", "c"));
		assertTrue(TestHost.await(() -> steps.orders.containsKey("o1") && steps.orders.containsKey("o2")));
		assertArrayEquals(new String[] { "a", "b" }, IDataUtil.getStringArray(order("o1").getCursor(), "item"));
		assertArrayEquals(new String[] { "c" }, IDataUtil.getStringArray(order("o2").getCursor(), "item"),
				"a field the document type lists is a list for one element too");
		// Each form starts its own instance.
		assertNotEquals(steps.pids.get("o1"), steps.pids.get("o2"));
		// Waits until only bad.xml remains in the listening path.
		assertTrue(TestHost.await(() -> list(repo).equals(List.of("bad.xml"))),
				"published forms leave the path, a form that cannot be read stays");

		// Asked about a document type it is not bound to, the repository runs, does not match, and
		// reports its own type frm.docs:Order.
		IData exists = TestHost.invoke("wm.prt.eforms:jcrExists", TestHost.pipe("friendlyName", "frmRepo", "docType", "frm.docs:Other"));
		assertEquals(Boolean.TRUE, IDataUtil.get(exists.getCursor(), "jcrRunning"));
		assertEquals(Boolean.FALSE, IDataUtil.get(exists.getCursor(), "jcrMatches"));
		assertEquals("frm.docs:Order", get(exists, "currentDocType"));

		// a replaced repository is served at its new path only, a deleted one not at all
		EFormCRManager old = (EFormCRManager) ListenerManager.getRepoIndex().get("frmRepo");
		TestHost.invoke("wm.prt.eforms:eformRepositoryManager", jcr("frmRepo", PORT, "ws2", "pw", "overwrite", "true"));
		// A form under the new path ws2 reaching frm.steps shows the replacement listens there.
		new FormRepository("localhost", PORT, "u", "pw", "ws2").write("in/o3.xml", form("o3"));
		assertTrue(TestHost.await(() -> steps.orders.containsKey("o3")));
		assertFalse(old.isAlive());
		// The replacement is taken in turn, and deleting the repository must stop it too.
		old = (EFormCRManager) ListenerManager.getRepoIndex().get("frmRepo");
		TestHost.invoke("wm.econtent.econtent:deleteRepo", TestHost.pipe("friendlyName", "frmRepo", "type", "jcr"));
		assertFalse(old.isAlive());
	}

	private static List<String> list(FormRepository repo) {
		try {
			// Failures are rethrown unchecked so the listing can serve as a wait condition.
			return repo.list("in");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void contentStoredOnAContentServerStartsAnInstanceThatIsRecordedThere() throws Exception {
		// A content server is configured with btManager and saved as <name>.CSP; like a form
		// repository, it keeps no password in its file.
		IData out = TestHost.invoke("wm.econtent.econtent:btManager",
				TestHost.pipe("friendlyName", "frmCsp", "host", "localhost", "port", PORT, "login", "u", "password", "pw"));
		assertEquals(Boolean.TRUE, IDataUtil.get(out.getCursor(), "status"));
		assertNull(saved("frmCsp.CSP", "password"), "the password is kept in the password manager only");
		// Listener frmCspL reacts to CREATE events on node n1 and calls the server named frmIS; a
		// second listener, frmCspS on n2, follows the checks below.
		TestHost.invoke("wm.econtent.econtent:createCSPListener", TestHost.pipe("cspServerFriendlyName", "frmCsp",
				"cspListenerFriendlyName", "frmCspL", "eventType", "CREATE", "nodeIDs", "n1", "isName", "frmIS"));
		TestHost.invoke("wm.econtent.econtent:createCSPISServer", TestHost.pipe("cspServerFriendlyName", "frmCsp",
				"host", "localhost", "port", "5555", "isName", "frmIS"));
		// The filter covers both nodes; the server and filter definitions land as XML files in the
		// content server's folder.
		TestHost.invoke("wm.econtent.econtent:createCSPFilter", TestHost.pipe("cspServerFriendlyName", "frmCsp",
				"cspFilterFriendlyName", "frmF", "cspNodeIDs", "n1,n2", "contentDefinition", "order"));
		assertTrue(new File(server, "servers/frmIS.xml").isFile());
		assertTrue(new File(server, "filters/frmF.xml").isFile());
		assertEquals(PORT, get(repos("wm.econtent.econtent:listBTRepos").get("frmCsp"), "port"));
		TestHost.invoke("wm.econtent.econtent:createCSPListener", TestHost.pipe("cspServerFriendlyName", "frmCsp",
				"cspListenerFriendlyName", "frmCspS", "eventType", "CREATE", "nodeIDs", "n2", "isName", "frmIS"));
		enable("frm.csp");
		enable("frm.cspsig");
		// A content server listener is named as server;listener, and it matches the document type
		// of the model bound to it.
		IData exists = TestHost.invoke("wm.econtent.econtent:jcrExists",
				TestHost.pipe("friendlyName", "frmCsp;frmCspL", "docType", "frm.docs:CspOrder"));
		assertEquals(Boolean.TRUE, IDataUtil.get(exists.getCursor(), "jcrMatches"), "the listener is bound to the model's document type");
		exists = TestHost.invoke("wm.econtent.econtent:jcrExists", TestHost.pipe("friendlyName", "frmCsp;frmCspL", "docType", "frm.docs:Other"));
		// Even when another type is asked about, the listener reports its bound type.
		assertEquals("frm.docs:CspOrder", get(exists, "currentDocType"), "a content server is checked as one");

		EContentRepository content = new EContentRepository("localhost", PORT, "u", "pw");
		// c1 and c2 go to node n1, where frmCspL listens; c3 goes to n2, with no metadata, where
		// frmCspS listens.
		content.putContent("c1", "n1", "Orders", Map.of("Title", "first"), Map.of("order.xml", form("c1", "a", "b")));
		content.putContent("c2", "n1", "Orders", Map.of("Title", "second"), Map.of("order.xml", form("c2", "c")));
		assertTrue(TestHost.await(() -> steps.orders.containsKey("c1") && steps.orders.containsKey("c2")));
		assertArrayEquals(new String[] { "a", "b" }, IDataUtil.getStringArray(order("c1").getCursor(), "item"));
		// The content's metadata arrive in the recorded pipeline as cspMetadata, so the Title
		// given to c2 can be read back.
		IData meta = IDataUtil.getIData(steps.orders.get("c2").getCursor(), "cspMetadata");
		assertEquals("second", get(meta, "Title"));
		content.putContent("c3", "n2", "Orders", Map.of(), Map.of("order.xml", form("c3")));
		assertTrue(TestHost.await(() -> steps.orders.containsKey("c3")), "a model that starts on a signal gets the signal");

		// the dashboard reads a content server as a repository
		IData[] dash = IDataUtil.getIDataArray(TestHost.invoke("wm.prt.dashboard:eformContentRepository", TestHost.pipe()).getCursor(), "repos");
		// The content server must be listed on the dashboard with status TRUE.
		assertTrue(Arrays.stream(dash).anyMatch(r -> "frmCsp".equals(get(r, "friendlyName")) && Boolean.TRUE.equals(IDataUtil.get(r.getCursor(), "status"))));
		IData details = TestHost.invoke("wm.prt.dashboard:contentRepoDetails", TestHost.pipe("friendlyName", "frmCsp"));
		assertEquals(PORT, get(IDataUtil.getIData(details.getCursor(), "repo"), "port"));
		for (String id : new String[] { "c1", "c2" }) {
			// The content server records in item.properties which instance took each item; the
			// value starts with the instance id and a colon, the iteration after it. attr gives
			// null for a missing key, which String.valueOf turns into the text null, so the wait
			// goes on until the property is written.
			File item = new File(server, "content/" + id + "/item.properties");
			assertTrue(TestHost.await(() -> String.valueOf(attr(item, "attr.Process_IDs")).startsWith(steps.pids.get(id) + ":")),
					"the content item names the instance that took it (with its iteration)");
		}
		TestHost.invoke("wm.econtent.econtent:deleteRepo", TestHost.pipe("friendlyName", "frmCsp", "type", "csp"));
		// After the delete the listener is still stored, but its enable flag is No.
		assertEquals("No", IDataUtil.getStringArray(content.getListener("frmCspL").getCursor(), "enable")[0],
				"a deleted content server calls no more");
	}

	// ---- the rules they rest on

	private static String password(String handle) throws Exception {
		// The repository services store each password under eFormHandle_ plus the friendly name.
		return new String(OutboundPasswordStore.getSCPasswordManager().retrievePassword(handle).getChars());
	}

	private static IData aliasUpdate(String name, String path) {
		// A WRITE of the alias file with a single alias and no PasswordEntry, used to change a
		// known alias or to try a new one.
		String props = "<properties>" + entries(name, "localhost", PORT, path, "u", "x", "in", "tpl") + "</properties>";
		return TestHost.pipe("URI", "./EFormsAliasProperties.xml", "Type", "WRITE", "Bytes", props.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void aRefusedConfigurationChangesNothingAndAnUpdateKeepsToKnownAliases() throws Exception {
		String svc = "wm.prt.eforms:eformRepositoryManager";
		TestHost.invoke(svc, jcr("frmKeep", PORT, "wsk", "pw1"));
		// The same name again without overwrite throws, and the stored password stays pw1; with
		// overwrite=true both path and password are replaced.
		assertThrows(ServiceException.class, () -> TestHost.invoke(svc, jcr("frmKeep", PORT, "wsk", "pw2")));
		assertEquals("pw1", password("eFormHandle_frmKeep"), "a refused duplicate keeps the stored password");
		TestHost.invoke(svc, jcr("frmKeep", PORT, "wsk2", "pw2", "overwrite", "true"));
		assertEquals("wsk2", get(repos("wm.prt.eforms:listAllRepos").get("frmKeep"), "path"));
		assertEquals("pw2", password("eFormHandle_frmKeep"));

		// a server that does not run: refused, and nothing is left that blocks the corrected retry
		assertThrows(ServiceException.class, () -> TestHost.invoke(svc, jcr("frmLater", "9169", "ws", "pw")));
		assertFalse(new File(wmprtConfig, "frmLater.JCR").exists());
		IData retry = TestHost.invoke(svc, jcr("frmLater", PORT, "ws", "pw"));
		assertEquals(Boolean.TRUE, IDataUtil.get(retry.getCursor(), "status"));

		// an update of one alias changes a known alias; it does not make a new one (a rename)
		TestHost.invoke("wm.prt.eforms:update", TestHost.pipe("RemoteUpdate", new IData[] { aliasUpdate("frmKeep", "wsu") }));
		// An update for a known alias changes its path; one for an unknown alias throws and adds
		// nothing.
		assertEquals("wsu", get(repos("wm.prt.eforms:listAllRepos").get("frmKeep"), "path"));
		assertThrows(ServiceException.class, () -> TestHost.invoke("wm.prt.eforms:update",
				TestHost.pipe("RemoteUpdate", new IData[] { aliasUpdate("frmRenamed", "wsu") })));
		assertFalse(repos("wm.prt.eforms:listAllRepos").containsKey("frmRenamed"));

		// a DELETE update removes a plain file; reading what is not there gives no bytes
		Files.writeString(new File(wmprtConfig, "frmOld.xml").toPath(), "old");
		TestHost.invoke("wm.prt.eforms:update", TestHost.pipe("RemoteUpdate",
				new IData[] { TestHost.pipe("URI", "./frmOld.xml", "Type", "DELETE", "Bytes", new byte[0]) }));
		IData read = TestHost.invoke("wm.prt.eforms:read", TestHost.pipe("URI", "./frmOld.xml"));
		assertNull(IDataUtil.get(read.getCursor(), "Bytes"));
	}

	@Test
	void contentServerMistakesAreRefusedAndDeletionKeepsToTheType() throws Exception {
		// A port that is not a number makes btManager throw, and no .CSP file is written; a
		// listener for a server never configured and testEForms given only a file name also throw.
		assertThrows(Exception.class, () -> TestHost.invoke("wm.econtent.econtent:btManager",
				TestHost.pipe("friendlyName", "frmBadPort", "host", "localhost", "port", "91a", "login", "u", "password", "pw")));
		assertFalse(new File(wmprtConfig, "frmBadPort.CSP").exists());
		assertThrows(Exception.class, () -> TestHost.invoke("wm.econtent.econtent:createCSPListener",
				TestHost.pipe("cspServerFriendlyName", "frmNoSuch", "cspListenerFriendlyName", "frmL", "eventType", "CREATE")));
		assertThrows(Exception.class, () -> TestHost.invoke("wm.econtent.econtent:testEForms", TestHost.pipe("fileName", "x.xml")));

		TestHost.invoke("wm.econtent.econtent:btManager",
				TestHost.pipe("friendlyName", "frmGone", "host", "localhost", "port", PORT, "login", "u", "password", "pw"));
		// Deleting with type jcr leaves a content server of the same name in place; only type csp
		// removes it, taking its listing and its file.
		TestHost.invoke("wm.econtent.econtent:deleteRepo", TestHost.pipe("friendlyName", "frmGone", "type", "jcr"));
		assertTrue(repos("wm.econtent.econtent:listBTRepos").containsKey("frmGone"), "a content server is not deleted as a form repository");
		TestHost.invoke("wm.econtent.econtent:deleteRepo", TestHost.pipe("friendlyName", "frmGone", "type", "csp"));
		assertFalse(repos("wm.econtent.econtent:listAllRepos").containsKey("frmGone"));
		assertFalse(new File(wmprtConfig, "frmGone.CSP").exists());
		// jcrExists then reports exists as FALSE for the name.
		IData exists = TestHost.invoke("wm.econtent.econtent:jcrExists", TestHost.pipe("friendlyName", "frmGone", "docType", "frm.docs:Order"));
		assertEquals(Boolean.FALSE, IDataUtil.get(exists.getCursor(), "exists"));
	}

	@Test
	void aModelDeployedForAConfiguredRepositoryListensAtOnce() throws Exception {
		TestHost.invoke("wm.prt.eforms:eformRepositoryManager", jcr("frmLate", PORT, "wsl", "pw"));
		IData file;
		// The fragment of the frm/late.xml resource is deployed into JobForms after its repository
		// exists; a form written then must start an instance with no separate enable call.
		try (InputStream in = FormsTest.class.getResourceAsStream("/frm/late.xml")) {
			file = new IDataXMLCoder().decode(in);
		}
		PRTFragmentDef frag = new PRTFragmentDef();
		frag.setIData(IDataUtil.getIData(file.getCursor(), "fragment"));
		TestHost.invoke("wm.prt.model:addFragment", TestHost.pipe("Package", "JobForms", "Filename", "late.xml", "Fragment", frag));
		new FormRepository("localhost", PORT, "u", "pw", "wsl").write("in/l1.xml", form("l1"));
		assertTrue(TestHost.await(() -> steps.orders.containsKey("l1")), "the deployed and enabled model took the form");
	}

	@Test
	void aFormForAModelThatStartsOnASignalIsSentAsTheSignal() throws Exception {
		// frm.sig starts on a signal; the form written to its repository is delivered as that
		// signal and still reaches frm.steps.
		TestHost.invoke("wm.prt.eforms:eformRepositoryManager", jcr("frmSig", PORT, "wss", "pw"));
		enable("frm.sig");
		new FormRepository("localhost", PORT, "u", "pw", "wss").write("in/s1.xml", form("s1"));
		assertTrue(TestHost.await(() -> steps.orders.containsKey("s1")));
	}

	private static String attr(File item, String key) {
		// Loads item.properties anew on each call and returns the key's value, null when absent; a
		// read failure is rethrown unchecked.
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(item)) {
			p.load(in);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return p.getProperty(key);
	}
}
