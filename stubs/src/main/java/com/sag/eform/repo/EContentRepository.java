// Stand-in of the content services repository client. A content server at host:port (host: this
// machine) is a folder <home>/localhost_<port> (home: system property com.sag.eform.repo.home, default
// ./content-servers); it is running while that folder exists. It keeps content items (content id,
// node id and name, attributes, files), listeners, server records and document filters, and on a
// create or update of an item it invokes each matching listener's service with the notification.
package com.sag.eform.repo;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EContentRepository implements IContentRepository {

	private final File dir;
	private final String login;
	private boolean closed;

	/** Connects to the content server at host:port; fails when it is not running or refuses the login. */
	public EContentRepository(String host, String port, String login, String password) throws IOException {
		this.dir = connect(host, port, login, password);
		this.login = login;
	}

	/** The folder of the running server at host:port, after checking the login. */
	static File connect(String host, String port, String login, String password) throws IOException {
		if (host == null || port == null || !port.trim().matches("\\d{1,5}")) {
			throw new IOException("Invalid content server address " + host + ":" + port);
		}
		String h = host.trim().toLowerCase();
		if (!h.equals("localhost") && !h.startsWith("127.") && !h.equals("::1") && !h.equals("0:0:0:0:0:0:0:1")
				&& !h.equalsIgnoreCase(InetAddress.getLocalHost().getHostName())) {
			throw new IOException("Content server host " + host + " cannot be reached (only this machine runs content servers)");
		}
		File home = new File(System.getProperty("com.sag.eform.repo.home", "content-servers"));
		File d = new File(home, "localhost_" + port.trim());
		if (!d.isDirectory()) {
			throw new IOException("No content server is running at " + host + ":" + port);
		}
		File users = new File(d, "users.properties");
		if (users.isFile()) {
			Properties p = load(users);
			if (login == null || password == null || !password.equals(p.getProperty(login))) {
				throw new IOException("Content server " + host + ":" + port + " refused login " + login);
			}
		}
		return d;
	}

	@Override
	public boolean isLive() {
		return !closed && dir.isDirectory();
	}

	public void close() {
		closed = true;
	}

	private File dir() throws IOException {
		if (!isLive()) {
			throw new IOException("Content server at " + dir + " is not reachable");
		}
		return dir;
	}

	static String fileName(String id) throws IOException {
		if (id == null || id.isEmpty()) {
			throw new IOException("No id given");
		}
		return URLEncoder.encode(id, "UTF-8").replace(".", "%2E").replace("*", "%2A");
	}

	private static Properties load(File f) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}

	private static void save(Properties p, File f) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
	}

	// ---- content items: content/<id>/item.properties and content/<id>/files/*

	private File item(String contentID) throws IOException {
		return new File(new File(dir(), "content"), fileName(contentID));
	}

	private Properties loadItem(String contentID) throws IOException {
		File f = new File(item(contentID), "item.properties");
		if (!f.isFile()) {
			throw new IOException("No content item " + contentID);
		}
		return load(f);
	}

	/**
	 * Creates the content item, or updates it (attributes merged, files replaced when given), then
	 * notifies the listeners of the CREATE or UPDATE.
	 */
	public synchronized void putContent(String contentID, String nodeID, String nodeName, Map<String, String> attributes,
			Map<String, byte[]> files) throws IOException {
		File item = item(contentID);
		File props = new File(item, "item.properties");
		boolean create = !props.isFile();
		Properties p = create ? new Properties() : load(props);
		String now = String.valueOf(System.currentTimeMillis());
		if (create) {
			if (nodeID == null) {
				throw new IOException("New content item " + contentID + " needs a node id");
			}
			p.setProperty("contentID", contentID);
			p.setProperty("nodeID", nodeID);
			p.setProperty("nodeName", nodeName == null ? nodeID : nodeName);
			p.setProperty("attr.Created_By", String.valueOf(login));
			p.setProperty("attr.Created_Date", now);
		}
		p.setProperty("attr.Modified_Date", now);
		if (attributes != null) {
			for (Map.Entry<String, String> a : attributes.entrySet()) {
				p.setProperty("attr." + a.getKey(), a.getValue());
			}
		}
		if (files != null) {
			File fd = new File(item, "files");
			if (fd.isDirectory()) {
				for (File old : fd.listFiles()) {
					old.delete();
				}
			}
			fd.mkdirs();
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				if (f.getKey().contains("/") || f.getKey().contains("\\") || f.getKey().startsWith(".")) {
					throw new IOException("Invalid file name " + f.getKey());
				}
				Files.write(new File(fd, f.getKey()).toPath(), f.getValue());
			}
		}
		item.mkdirs();
		save(p, props);
		notifyListeners(p, create ? "CREATE" : "UPDATE");
	}

	/** Copies every file of the item into folderPath and returns their names. */
	public synchronized List<String> getContentObject(String folderPath, String contentID) throws IOException {
		loadItem(contentID);
		File target = new File(folderPath);
		target.mkdirs();
		List<String> names = new ArrayList<>();
		File[] files = new File(item(contentID), "files").listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				Files.copy(f.toPath(), new File(target, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				names.add(f.getName());
			}
		}
		return names;
	}

	/** Adds the process instance id to the item's Process_IDs attribute, then notifies an UPDATE. */
	public synchronized void updateContentPID(String contentID, String processID, String nodeID) throws IOException {
		Properties p = loadItem(contentID);
		if (nodeID != null && !nodeID.equals(p.getProperty("nodeID"))) {
			throw new IOException("Content item " + contentID + " is not on node " + nodeID);
		}
		String ids = p.getProperty("attr.Process_IDs", "");
		if (!Arrays.asList(ids.split(",")).contains(processID)) {
			p.setProperty("attr.Process_IDs", ids.isEmpty() ? processID : ids + "," + processID);
		}
		p.setProperty("attr.Modified_Date", String.valueOf(System.currentTimeMillis()));
		save(p, new File(item(contentID), "item.properties"));
		notifyListeners(p, "UPDATE");
	}

	// ---- listeners, server records, document filters: one XML file each (String and String[] values)

	private void storeRecord(String folder, Object name, IData record) throws IOException {
		if (!(name instanceof String)) {
			throw new IOException("The " + folder + " record has no name");
		}
		IData copy = IDataFactory.create();
		IDataCursor in = record.getCursor();
		IDataCursor out = copy.getCursor();
		while (in.next()) {
			Object v = in.getValue();
			if (v instanceof String || v instanceof String[]) {
				out.insertAfter(in.getKey(), v);
			}
		}
		in.destroy();
		out.destroy();
		File d = new File(dir(), folder);
		d.mkdirs();
		new IDataXMLCoder().writeToFile(new File(d, fileName((String) name) + ".xml"), copy);
	}

	private List<IData> records(String folder) throws IOException {
		List<IData> list = new ArrayList<>();
		File[] files = new File(dir(), folder).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				try {
					list.add(new IDataXMLCoder().readFromFile(f));
				} catch (Exception e) {
					throw new IOException("Cannot read " + f + ": " + e.getMessage(), e);
				}
			}
		}
		return list;
	}

	/** Stores (or replaces) the listener named by its friendlyName. */
	public synchronized void storeListener(IData listener) throws IOException {
		storeRecord("listeners", get(listener, "friendlyName"), listener);
	}

	/** The listener of that name, or null. */
	public synchronized IData getListener(String friendlyName) throws IOException {
		for (IData l : records("listeners")) {
			if (friendlyName.equals(get(l, "friendlyName"))) {
				return l;
			}
		}
		return null;
	}

	/** Records a server endpoint, named by its isName or else its hostName ("host:port"). */
	public synchronized void storeServerInformation(IData serverInfo) throws IOException {
		Object name = get(serverInfo, "isName");
		storeRecord("servers", name instanceof String ? name : get(serverInfo, "hostName"), serverInfo);
	}

	/** Stores (or replaces) the document filter named by its friendlyName. */
	public synchronized void storeDocFilter(IData filter) throws IOException {
		storeRecord("filters", get(filter, "friendlyName"), filter);
	}

	private static Object get(IData d, String key) {
		IDataCursor c = d.getCursor();
		Object v = IDataUtil.get(c, key);
		c.destroy();
		return v;
	}

	private static boolean matches(Object listed, String value) {
		if (listed instanceof String) {
			listed = ((String) listed).split(",");
		}
		if (!(listed instanceof String[])) {
			return true;
		}
		String[] all = (String[]) listed;
		if (all.length == 0 || (all.length == 1 && all[0].trim().isEmpty())) {
			return true;
		}
		for (String s : all) {
			if (s.trim().equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Invokes packageName:serviceName of every enabled listener ("enable" not "No") on the item's
	 * node that takes this event,
	 * each on its own thread, with contentID, nodeID, nodeName, notificationConfigID, eventType,
	 * notificationName, the listener's "spec_..." values, and "attributes" ({key, value} items,
	 * Process_IDs always among them).
	 */
	private void notifyListeners(Properties item, String eventType) throws IOException {
		for (IData l : records("listeners")) {
			Object enable = get(l, "enable");
			if (enable instanceof String[] && ((String[]) enable).length > 0) {
				enable = ((String[]) enable)[0];
			}
			if ("No".equalsIgnoreCase(String.valueOf(enable)) || !matches(get(l, "eventType"), eventType)
					|| !matches(get(l, "nodeIDs"), item.getProperty("nodeID"))) {
				continue;
			}
			Object pkg = get(l, "packageName");
			Object svc = get(l, "serviceName");
			String ifc = pkg instanceof String[] ? ((String[]) pkg)[0] : (String) pkg;
			String name = svc instanceof String[] ? ((String[]) svc)[0] : (String) svc;
			if (ifc == null || name == null) {
				continue;
			}
			String listener = (String) get(l, "friendlyName");
			IData msg = IDataFactory.create();
			IDataCursor c = msg.getCursor();
			c.insertAfter("contentID", item.getProperty("contentID"));
			c.insertAfter("nodeID", item.getProperty("nodeID"));
			c.insertAfter("nodeName", item.getProperty("nodeName"));
			c.insertAfter("notificationConfigID", listener);
			c.insertAfter("eventType", eventType);
			c.insertAfter("notificationName", listener);
			IDataCursor lc = l.getCursor();
			while (lc.next()) {
				if (lc.getKey().startsWith("spec_") && lc.getValue() instanceof String) {
					c.insertAfter(lc.getKey(), lc.getValue());
				}
			}
			lc.destroy();
			Map<String, String> attrs = new LinkedHashMap<>();
			attrs.put("Process_IDs", null);
			for (String k : item.stringPropertyNames()) {
				if (k.startsWith("attr.")) {
					attrs.put(k.substring(5), item.getProperty(k));
				}
			}
			List<IData> items = new ArrayList<>();
			for (Map.Entry<String, String> a : attrs.entrySet()) {
				items.add(IDataFactory.create(new Object[][] { { "key", a.getKey() }, { "value", a.getValue() } }));
			}
			c.insertAfter("attributes", items.toArray(new IData[0]));
			c.destroy();
			Thread t = new Thread(() -> {
				try {
					Service.doInvoke(ifc, name, msg);
				} catch (Exception e) {
					System.err.println("Content listener " + listener + ": " + ifc + ":" + name + " failed: " + e);
				}
			}, "content-notification-" + listener);
			t.start();
		}
	}
}
