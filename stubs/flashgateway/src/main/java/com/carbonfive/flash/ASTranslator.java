package com.carbonfive.flash;

import flashgateway.io.ASObject;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flash bean translator: turns a Java object into what the Flash client reads.
 * Strings, numbers, booleans and dates stay as they are, arrays and collections become lists, maps
 * and beans become {@link ASObject}s (a bean's properties from its public getters); other JDK
 * objects become their text. An object met again on its own path becomes null.
 */
public class ASTranslator {

	public Object toActionScript(Object o) {
		return translate(o, new IdentityHashMap<Object, Object>());
	}

	private Object translate(Object o, IdentityHashMap<Object, Object> path) {
		if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean
				|| o instanceof Character || o instanceof Date || o instanceof byte[])
			return o;
		if (o instanceof Enum)
			return ((Enum<?>) o).name();
		if (path.containsKey(o))
			return null;
		path.put(o, o);
		try {
			if (o.getClass().isArray()) {
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i < Array.getLength(o); i++)
					list.add(translate(Array.get(o, i), path));
				return list;
			}
			if (o instanceof Collection) {
				List<Object> list = new ArrayList<Object>();
				for (Object e : (Collection<?>) o)
					list.add(translate(e, path));
				return list;
			}
			ASObject aso = new ASObject();
			if (o instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
					aso.put(String.valueOf(e.getKey()), translate(e.getValue(), path));
				return aso;
			}
			String name = o.getClass().getName();
			if (name.startsWith("java.") || name.startsWith("javax."))
				return o.toString();
			for (Method m : o.getClass().getMethods()) {
				String property = property(m);
				if (property == null)
					continue;
				try {
					aso.put(property, translate(m.invoke(o), path));
				} catch (Exception e) {
					// a getter that fails has no value to show
				}
			}
			return aso;
		} finally {
			path.remove(o);
		}
	}

	/**
	 * @return the property a public getter reads, null for other methods
	 */
	private static String property(Method m) {
		if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
				|| m.getDeclaringClass() == Object.class)
			return null;
		String n = m.getName();
		int start = n.startsWith("get") ? 3 : n.startsWith("is") && m.getReturnType() == boolean.class ? 2 : -1;
		if (start < 0 || n.length() == start)
			return null;
		return Character.toLowerCase(n.charAt(start)) + n.substring(start + 1);
	}
}
