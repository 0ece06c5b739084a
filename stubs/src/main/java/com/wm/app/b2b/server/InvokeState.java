// Stand-in of the host application server: the per-thread invocation state (session, user, the
// services being run, the trigger that caused the invocation).
package com.wm.app.b2b.server;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

import com.wm.lang.ns.NSService;

public class InvokeState {

	private static final ThreadLocal<InvokeState> current = new ThreadLocal<>();
	private static volatile Session defaultSession;

	private Session session;
	private User user;
	private String triggerName;
	/** Services running on this thread, innermost last. */
	private final Deque<NSService> callStack = new ArrayDeque<>();

	public InvokeState() {
	}

	/** A copy for another thread: same session, user and trigger, empty call stack. */
	public InvokeState copy() {
		InvokeState s = new InvokeState();
		s.session = session;
		s.user = user;
		s.triggerName = triggerName;
		return s;
	}

	public static InvokeState getCurrentState() {
		return current.get();
	}

	public static void setCurrentState(InvokeState state) {
		if (state == null)
			current.remove();
		else
			current.set(state);
	}

	/** The session of this thread, or a default session in the JVM's locale; never null. */
	public static Session getCurrentSession() {
		InvokeState s = current.get();
		if (s != null && s.session != null)
			return s.session;
		if (defaultSession == null) {
			synchronized (InvokeState.class) {
				if (defaultSession == null)
					defaultSession = new Session(new User("Default"), Locale.getDefault());
			}
		}
		return defaultSession;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	/** The user set on this state, else the user of its session. */
	public User getUser() {
		return user != null ? user : session != null ? session.getUser() : null;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/** The protocol the invocation came in by; none here, as the stand-in has no protocol listeners. */
	public ProtocolInfoIf getProtocolInfoIf() {
		return null;
	}

	/** The full name of the trigger whose document caused this invocation, or null. */
	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

	void push(NSService service) {
		callStack.addLast(service);
	}

	void pop() {
		callStack.pollLast();
	}

	/** The service that invoked the one running now; null at top level. */
	NSService getCallingService() {
		if (callStack.size() < 2)
			return null;
		Iterator<NSService> innermostFirst = callStack.descendingIterator();
		innermostFirst.next();
		return innermostFirst.next();
	}
}
