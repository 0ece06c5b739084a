// Stand-in of the task engine's client services (folder wm.task.taskclient): the user tasks of
// process instances, kept in memory.
package wm.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

public final class taskclient {

	/** Tasks by task id; each holds taskID, ProcessInstanceID, ProcessIteration, priority, status. */
	private static final Map<String, IData> tasks = new ConcurrentHashMap<>();

	/** In: ProcessInstanceID, ProcessIteration, priority (default "normal"). Out: taskID of the new active task. */
	public static final void queueTask(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		String id = UUID.randomUUID().toString();
		tasks.put(id, IDataFactory.create(new Object[][] { { "taskID", id },
				{ "ProcessInstanceID", IDataUtil.getString(c, "ProcessInstanceID") },
				{ "ProcessIteration", IDataUtil.getString(c, "ProcessIteration") },
				{ "priority", IDataUtil.getString(c, "priority") == null ? "normal" : IDataUtil.getString(c, "priority") },
				{ "status", "active" } }));
		IDataUtil.put(c, "taskID", id);
		c.destroy();
	}

	/** In: ProcessInstanceID, ProcessIteration (none: every iteration). Out: tasks, copies of the instance's tasks. */
	public static final void searchTasks(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		List<IData> found = new ArrayList<>();
		for (IData t : of(IDataUtil.getString(c, "ProcessInstanceID"), IDataUtil.getString(c, "ProcessIteration")))
			found.add(IDataUtil.clone(t));
		IDataUtil.put(c, "tasks", found.toArray(new IData[0]));
		c.destroy();
	}

	/** In: taskID, priority. */
	public static final void updateTask(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			IData t = tasks.get(String.valueOf(IDataUtil.getString(c, "taskID")));
			if (t == null)
				throw new ServiceException("wm.task.taskclient:updateTask: no task " + IDataUtil.getString(c, "taskID"));
			ValuesEmulator.put(t, "priority", IDataUtil.getString(c, "priority"));
		} finally {
			c.destroy();
		}
	}

	/**
	 * In: ProcessInstanceID, ProcessIteration, control (suspend, resume, cancel, complete, fail):
	 * the tasks' status becomes the control word, "active" again on resume.
	 */
	public static final void controlTasks(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		String control = IDataUtil.getString(c, "control");
		String status = "resume".equals(control) ? "active" : control;
		for (IData t : of(IDataUtil.getString(c, "ProcessInstanceID"), IDataUtil.getString(c, "ProcessIteration")))
			ValuesEmulator.put(t, "status", status);
		c.destroy();
	}

	private static List<IData> of(String pid, String iteration) {
		List<IData> found = new ArrayList<>();
		for (IData t : tasks.values())
			if (String.valueOf(pid).equals(ValuesEmulator.getString(t, "ProcessInstanceID"))
					&& (iteration == null || iteration.equals(ValuesEmulator.getString(t, "ProcessIteration"))))
				found.add(t);
		return found;
	}
}
