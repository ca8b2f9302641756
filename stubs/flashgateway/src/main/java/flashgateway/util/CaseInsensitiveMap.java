package flashgateway.util;

import java.util.HashMap;

/**
 * Stand-in for the Flash Remoting gateway's map of ActionScript object properties: a HashMap whose
 * keys are found whatever their case; a key keeps the case it was put with.
 */
public class CaseInsensitiveMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	private String keyOf(Object key) {
		if (key == null || super.containsKey(key))
			return (String) key;
		for (String k : keySet())
			if (k != null && k.equalsIgnoreCase(key.toString()))
				return k;
		return null;
	}

	@Override
	public Object get(Object key) {
		String k = keyOf(key);
		return k == null ? null : super.get(k);
	}

	@Override
	public boolean containsKey(Object key) {
		return keyOf(key) != null;
	}

	@Override
	public Object put(String key, Object value) {
		String k = keyOf(key);
		Object old = k == null ? null : super.remove(k);
		super.put(key, value);
		return old;
	}

	@Override
	public Object remove(Object key) {
		String k = keyOf(key);
		return k == null ? null : super.remove(k);
	}
}
