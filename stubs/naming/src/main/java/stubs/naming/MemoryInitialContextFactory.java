package stubs.naming;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the application server's JNDI naming service: one name space a JVM, in memory. Set
 * java.naming.factory.initial to this class; lookup, bind, rebind and unbind work on names as
 * given, other operations are not supported.
 */
public class MemoryInitialContextFactory implements InitialContextFactory {

	private static final Map<String, Object> NAMES = new ConcurrentHashMap<String, Object>();

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> {
					String name = args != null && args.length > 0 ? String.valueOf(args[0]) : null;
					switch (method.getName()) {
					case "lookup":
						Object bound = NAMES.get(name);
						if (bound == null) {
							throw new NameNotFoundException(name);
						}
						return bound;
					case "bind":
						if (NAMES.putIfAbsent(name, args[1]) != null) {
							throw new NameAlreadyBoundException(name);
						}
						return null;
					case "rebind":
						NAMES.put(name, args[1]);
						return null;
					case "unbind":
						NAMES.remove(name);
						return null;
					case "close":
						return null;
					case "getEnvironment":
						return environment;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "in-memory naming context";
					default:
						throw new OperationNotSupportedException(method.getName());
					}
				});
	}
}
