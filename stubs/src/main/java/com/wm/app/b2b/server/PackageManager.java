// Stand-in of the host application server: loads and stops the packages of the host home folder.
//
// A package is the folder <home>/packages/<name>/ with config/ and pub/, and optionally
// code/classes/ and code/jars/*.jar (its Java services, added to ServerClassLoader). Two plain
// text files describe it; in both, blank lines and lines starting with '#' are skipped.
//
// manifest.cnf, one entry a line, a keyword and its value(s) separated by blanks:
//   startup <service>                 run when the package is loaded (in file order)
//   shutdown <service>                run when the package is stopped (in file order)
//   doctype <name> [<field>...]       a document type of the package; a field path a/b/c makes
//                                     a, b nested documents; a part ending in [] (b[]) a list
//
// triggers.cnf, one entry a line, fields separated by a '|' with blanks on both sides (so a
// filter may hold ||):
//   trigger | <trigger> | <condition> | <service> | <document type> [<filter>] | ...
//       a condition of a native trigger: the service gets the documents of the listed types
//       whose filter (the rest of the field after the type name, optional) passes; the first
//       line of a trigger creates it, later lines add conditions
//   jmstrigger | <trigger> | <connection alias> | <destination> | <service> | [<filter>]
//       a routing rule of a JMS trigger on that destination, in file order
//   disabled | <trigger>
//       the trigger (defined on an earlier line) starts disabled
// The document types named by triggers are registered too.
package com.wm.app.b2b.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSTrigger;
import com.wm.msg.JMSRoutingRule;
import com.wm.msg.MessageTypeFilterPair;

public class PackageManager {

	private static final class Pkg {
		final String name;
		final List<String> startup = new ArrayList<>();
		final List<String> shutdown = new ArrayList<>();
		Pkg(String name) {
			this.name = name;
		}
	}

	/** Loaded packages in load order. */
	private static final List<Pkg> loaded = new ArrayList<>();

	private PackageManager() {
	}

	/** Loads every package of the home folder: WmPRT first, then the others by name. */
	public static synchronized void loadAll() {
		File[] dirs = Server.getResources().getPackagesDir().listFiles(File::isDirectory);
		if (dirs == null)
			return;
		Arrays.sort(dirs, (a, b) -> a.getName().equals("WmPRT") ? -1 : b.getName().equals("WmPRT") ? 1
				: a.getName().compareTo(b.getName()));
		for (File d : dirs)
			load(d.getName());
	}

	/** Registers the package's code, document types and triggers, then runs its startup services. */
	public static synchronized void load(String name) {
		Server.Resources res = Server.getResources();
		File dir = res.getPackageDir(name);
		Pkg pkg = new Pkg(name);
		try {
			File classes = new File(dir, "code/classes");
			if (classes.isDirectory())
				ServerClassLoader.addCode(classes);
			File[] jars = new File(dir, "code/jars").listFiles((d, n) -> n.endsWith(".jar"));
			if (jars != null)
				for (File j : jars)
					ServerClassLoader.addCode(j);
			for (String[] f : lines(new File(dir, "manifest.cnf"), "\\s+")) {
				if (f[0].equals("startup") && f.length > 1)
					pkg.startup.add(f[1]);
				else if (f[0].equals("shutdown") && f.length > 1)
					pkg.shutdown.add(f[1]);
				else if (f[0].equals("doctype") && f.length > 1) {
					NSRecord rec = Namespace.current().getRecord(f[1]);
					for (int i = 2; i < f.length; i++)
						rec.addFieldPath(f[i]);
				} else
					throw new IOException("manifest.cnf of " + name + ": unknown entry " + String.join(" ", f));
			}
			for (String[] f : lines(new File(dir, "triggers.cnf"), "\\s+\\|\\s+"))
				addTrigger(name, f);
		} catch (IOException | RuntimeException e) {
			System.err.println("Package " + name + " cannot be loaded: " + e.getMessage());
			return;
		}
		res.getPackageConfigDir(name);
		res.getPackagePubDir(name);
		loaded.add(pkg);
		for (String svc : pkg.startup)
			run(name, svc);
	}

	/**
	 * Registers one triggers.cnf entry of a package while the server runs (a trigger that a
	 * deployment has just declared), replacing the trigger of that name.
	 */
	public static synchronized void registerTrigger(String pkg, String entry) throws IOException {
		String[] f = entry.trim().split("\\s+\\|\\s+");
		if (f.length > 1)
			Namespace.current().removeNode(NSName.create(f[1]));
		addTrigger(pkg, f);
	}

	private static void addTrigger(String pkg, String[] f) throws IOException {
		Namespace ns = Namespace.current();
		if (f[0].equals("trigger") && f.length >= 5) {
			NSNode node = ns.getNode(f[1]);
			Trigger t = node instanceof Trigger ? (Trigger) node : new Trigger(NSName.create(f[1]));
			Trigger.Condition c = new Trigger.Condition(f[2], NSName.create(f[3]));
			for (int i = 4; i < f.length; i++) {
				String[] typeAndFilter = f[i].split("\\s+", 2);
				ns.getRecord(typeAndFilter[0]);
				c.addMessageTypeFilterPair(new MessageTypeFilterPair(typeAndFilter[0], typeAndFilter.length > 1 ? typeAndFilter[1] : ""));
			}
			t.addCondition(c);
			ns.putNode(t);
		} else if (f[0].equals("jmstrigger") && f.length >= 5) {
			NSNode node = ns.getNode(f[1]);
			JMSTrigger t = node instanceof JMSTrigger ? (JMSTrigger) node : new JMSTrigger(NSName.create(f[1]), f[2], f[3]);
			t.addRoutingRule(new JMSRoutingRule("rule" + (t.getRoutingRules().size() + 1), NSName.create(f[4]),
					f.length > 5 && !f[5].isEmpty() ? f[5] : null));
			ns.putNode(t);
		} else if (f[0].equals("disabled") && f.length == 2 && ns.getNode(f[1]) instanceof NSTrigger) {
			((NSTrigger) ns.getNode(f[1])).setEnabled(false);
		} else {
			throw new IOException("triggers.cnf of " + pkg + ": bad entry " + String.join(" | ", f));
		}
	}

	/** The non-comment lines of the file split by the separator; none when the file is missing. */
	private static List<String[]> lines(File file, String separator) throws IOException {
		List<String[]> out = new ArrayList<>();
		if (!file.isFile())
			return out;
		for (String l : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			l = l.trim();
			if (!l.isEmpty() && !l.startsWith("#"))
				out.add(l.split(separator));
		}
		return out;
	}

	/** Runs the shutdown services of the loaded packages, the last loaded first. */
	public static synchronized void stopAll() {
		for (int i = loaded.size() - 1; i >= 0; i--) {
			Pkg p = loaded.get(i);
			for (String svc : p.shutdown)
				run(p.name, svc);
		}
		loaded.clear();
	}

	private static void run(String pkg, String svc) {
		try {
			Service.doInvoke(NSName.create(svc), null);
		} catch (Exception e) {
			System.err.println("Package " + pkg + ": service " + svc + " failed:");
			e.printStackTrace();
		}
	}
}
