// Stand-in of the host application server: service invocation. The service "folder.cls:method"
// is the public static method(IData) of the class folder.cls (or folder.cls.Services, see load),
// loaded by ServerClassLoader; it runs on the caller's pipeline object, which is changed in place
// and returned. A failing service throws its own exception to the caller.
package com.wm.app.b2b.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

public class Service {

	private static final Map<String, Method> methods = new ConcurrentHashMap<>();

	private Service() {
	}

	/**
	 * The method of the service, or null when there is no such service. A class that cannot be
	 * initialised throws its LinkageError.
	 */
	static Method resolve(String fullName) {
		Method m = methods.get(fullName);
		if (m != null)
			return m;
		int colon = fullName.indexOf(':');
		if (colon <= 0)
			return null;
		try {
			Class<?> cls = load(fullName.substring(0, colon));
			String name = fullName.substring(colon + 1);
			for (Method c : cls.getMethods()) {
				Class<?>[] p = c.getParameterTypes();
				if (c.getName().equals(name) && Modifier.isStatic(c.getModifiers()) && p.length == 1
						&& IData.class.isAssignableFrom(p[0]) && (m == null || p[0] == IData.class))
					m = c;
			}
		} catch (ClassNotFoundException e) {
			return null;
		}
		if (m != null)
			methods.put(fullName, m);
		return m;
	}

	/**
	 * The class of a folder. A folder that also has subfolders cannot be a class of the same name
	 * as their package, so its services may be in the class {@code <folder>.Services} instead.
	 */
	private static Class<?> load(String folder) throws ClassNotFoundException {
		try {
			return Class.forName(folder, true, ServerClassLoader.getCurrent());
		} catch (ClassNotFoundException e) {
			return Class.forName(folder + ".Services", true, ServerClassLoader.getCurrent());
		}
	}

	public static boolean exists(String fullName) {
		try {
			return resolve(fullName) != null;
		} catch (LinkageError e) {
			return false;
		}
	}

	public static IData doInvoke(String ifc, String svc, IData pipeline) throws Exception {
		return invoke(NSName.create(ifc + ":" + svc), pipeline);
	}

	public static IData doInvoke(NSName service, IData pipeline) throws Exception {
		return invoke(service, pipeline);
	}

	/** Runs the service under the given session, then restores the caller's session. */
	public static IData doInvoke(NSName service, Session session, IData pipeline) throws Exception {
		InvokeState st = InvokeState.getCurrentState();
		boolean own = st == null;
		if (own) {
			st = new InvokeState();
			InvokeState.setCurrentState(st);
		}
		Session before = st.getSession();
		st.setSession(session);
		try {
			return invoke(service, pipeline);
		} finally {
			if (own)
				InvokeState.setCurrentState(null);
			else
				st.setSession(before);
		}
	}

	public static ServiceThread doThreadInvoke(String ifc, String svc, IData pipeline) {
		return doThreadInvoke(NSName.create(ifc + ":" + svc), null, pipeline);
	}

	public static ServiceThread doThreadInvoke(NSName service, IData pipeline) {
		return doThreadInvoke(service, null, pipeline);
	}

	/** Starts the service on a server thread and returns at once; the result can be waited on. */
	public static ServiceThread doThreadInvoke(NSName service, Session session, IData pipeline) {
		ServiceThread st = new ServiceThread(service, session, pipeline);
		ThreadManager.runTarget(st);
		return st;
	}

	/** Synchronous invocation on this thread. A null pipeline is taken as an empty one. */
	static IData invoke(NSName service, IData pipeline) throws Exception {
		Method m;
		try {
			m = resolve(service.getFullName());
		} catch (LinkageError e) {
			throw new ServiceException(e);
		}
		if (m == null)
			throw new ServiceException("Service " + service + " not found");
		IData pipe = pipeline == null ? IDataFactory.create() : pipeline;
		InvokeState st = InvokeState.getCurrentState();
		boolean own = st == null;
		if (own) {
			st = new InvokeState();
			InvokeState.setCurrentState(st);
		}
		st.push(new NSService(service));
		try {
			Class<?> param = m.getParameterTypes()[0];
			if (param.isInstance(pipe)) {
				Object out = m.invoke(null, pipe);
				return out instanceof IData ? (IData) out : pipe;
			}
			// a legacy service taking Values: run it on a copy and put its output into the pipeline
			Values v = new Values();
			copy(pipe, v);
			Object out = m.invoke(null, v);
			if (out instanceof IData && out != pipe)
				IDataUtil.merge((IData) out, pipe);
			return pipe;
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception)
				throw (Exception) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw e;
		} finally {
			st.pop();
			if (own)
				InvokeState.setCurrentState(null);
		}
	}

	private static void copy(IData from, IData to) {
		IDataCursor c = from.getCursor();
		IDataCursor t = to.getCursor();
		while (c.next())
			t.insertAfter(c.getKey(), c.getValue());
		c.destroy();
		t.destroy();
	}

	/** The session of the current invoke state, or null. */
	public static Session getSession() {
		InvokeState st = InvokeState.getCurrentState();
		return st == null ? null : st.getSession();
	}

	public static User getUser() {
		InvokeState st = InvokeState.getCurrentState();
		return st == null ? null : st.getUser();
	}

	/** The service that invoked the running one; null at top level. */
	public static NSService getCallingService() {
		InvokeState st = InvokeState.getCurrentState();
		return st == null ? null : st.getCallingService();
	}

	/** Detaches the session's stored context from the running invocation. */
	public static void desistContext(Session session) {
		if (session != null)
			session.getContext().clear();
	}
}
