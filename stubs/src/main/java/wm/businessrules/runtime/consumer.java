// Stand-in of the separate business rules engine: running a deployed rule (folder
// wm.businessrules.runtime.consumer).
package wm.businessrules.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.msg.Filter;

/**
 * A rule ruleName of the rule project ruleProject is the decision table in the file
 * {@code <home>/config/rules/<ruleProject>/<ruleName>.rules}, one row a line ('#' comments):
 * {@code <condition> => <key>=<value>; <key>=<value> ...}, where the condition is a filter over
 * the input (see com.wm.msg.Filter) or "*". The first row whose condition passes fires.
 */
public final class consumer {

	private consumer() {
	}

	/**
	 * Input: ruleProject, ruleName, input (the rule's facts). Output: output, a copy of input with
	 * the values of the fired row set (unchanged when no row fires), and firedRow (its line
	 * number, absent when none fired).
	 */
	public static void invoke(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			String project = IDataUtil.getString(c, "ruleProject");
			String name = IDataUtil.getString(c, "ruleName");
			IData input = IDataUtil.getIData(c, "input");
			File f = new File(Server.getResources().getConfigDir(), "rules/" + project + "/" + name + ".rules");
			if (project == null || name == null || !f.isFile())
				throw new ServiceException("Rule " + project + "/" + name + " is not deployed");
			IData output = input == null ? IDataFactory.create() : IDataUtil.deepClone(input);
			int n = 0;
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				n++;
				int arrow = line.indexOf("=>");
				if (line.trim().isEmpty() || line.trim().startsWith("#") || arrow < 0)
					continue;
				String cond = line.substring(0, arrow).trim();
				if (!cond.equals("*") && !new Filter(cond).matches(output))
					continue;
				IDataCursor oc = output.getCursor();
				for (String set : line.substring(arrow + 2).split(";")) {
					int eq = set.indexOf('=');
					if (eq > 0)
						IDataUtil.put(oc, set.substring(0, eq).trim(), set.substring(eq + 1).trim());
				}
				oc.destroy();
				IDataUtil.put(c, "firedRow", String.valueOf(n));
				break;
			}
			IDataUtil.put(c, "output", output);
		} catch (IOException e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}
}
