// Stand-in of the messaging server JNDI provider: the initial context factory, loaded by name. Its
// contexts read and write the JNDI namespace of the realm named by Context.PROVIDER_URL.
package com.pcbsys.nirvana.nSpace;

import com.pcbsys.nirvana.base.nRealm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class NirvanaContextFactory implements InitialContextFactory {

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		Object url = environment == null ? null : environment.get(Context.PROVIDER_URL);
		if (url == null) {
			throw new ConfigurationException("No " + Context.PROVIDER_URL + " given");
		}
		nRealm realm;
		try {
			realm = nRealm.get(url.toString());
		} catch (Exception e) {
			NamingException ne = new CommunicationException(e.getMessage());
			ne.setRootCause(e);
			throw ne;
		}
		Hashtable<Object, Object> env = new Hashtable<>(environment);
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				new RealmContext(realm, env));
	}

	/** bind, rebind, lookup, unbind, getEnvironment and close on the realm's names. */
	private static class RealmContext implements InvocationHandler {

		private final nRealm realm;
		private final Hashtable<Object, Object> env;

		RealmContext(nRealm realm, Hashtable<Object, Object> env) {
			this.realm = realm;
			this.env = env;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String m = method.getName();
			String name = args != null && args.length > 0 && args[0] != null ? args[0].toString() : null;
			Map<String, Object> names = realm.names();
			synchronized (names) {
				switch (m) {
				case "bind":
					if (names.containsKey(name)) {
						throw new NameAlreadyBoundException(name + " is already bound in " + realm.getUrl());
					}
					names.put(name, args[1]);
					return null;
				case "rebind":
					names.put(name, args[1]);
					return null;
				// In this stub, looking up an empty name throws NameNotFoundException unless
				// something is bound under "". The javax.naming Context contract is different:
				// looking up an empty name returns a new instance of the same context.
				case "lookup":
					if (!names.containsKey(name)) {
						throw new NameNotFoundException(name + " is not bound in " + realm.getUrl());
					}
					return names.get(name);
				case "unbind":
					names.remove(name);
					return null;
				case "getEnvironment":
					return new Hashtable<>(env);
				case "close":
					return null;
				case "toString":
					return "Context of " + realm.getUrl();
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				default:
					throw new OperationNotSupportedException(m + " is not supported");
				}
			}
		}
	}
}
