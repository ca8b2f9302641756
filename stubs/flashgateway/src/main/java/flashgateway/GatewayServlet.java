package flashgateway;

import com.carbonfive.flash.ASTranslator;

import flashgateway.io.ASObject;
import flashgateway.util.CaseInsensitiveMap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the Flash Remoting gateway servlet. One HTTP request (GET or POST) is one service
 * call: the parameter "_service" names the class, "_method" the public method; the other parameters
 * go into an {@link ASObject} (a parameter given more than once as a list), with the keys
 * servletRequest, servletContext and remoteAddress, and the method is called with it (or with
 * nothing if it takes nothing). A parameter named "name:json" or "name:xml" goes in as name with
 * the types the Flash client sends: JSON text as booleans, numbers (Integer when whole), strings,
 * lists (ArrayList) and objects (ASObject, a CaseInsensitiveMap); XML text as a DOM document. A method that
 * takes one other object is called with the parameter "_arg", as it is or made into that object
 * by its one-argument constructor (from a document, its element). A service object lives as long as the HTTP session. The result
 * goes back as JSON text (beans through {@link ASTranslator}); a failure as status 500 with
 * {"fault": message}.
 */
public class GatewayServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		response.setContentType("application/json;charset=UTF-8");
		Object result;
		try {
			result = call(request);
		} catch (Throwable t) {
			if (t instanceof InvocationTargetException)
				t = t.getCause();
			log("service call failed", t);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			result = java.util.Collections.singletonMap("fault", String.valueOf(t));
		}
		StringBuilder json = new StringBuilder();
		write(json, new ASTranslator().toActionScript(result));
		response.getWriter().print(json);
	}

	private Object call(HttpServletRequest request) throws Exception {
		String service = request.getParameter("_service");
		String name = request.getParameter("_method");
		ASObject aso = new ASObject();
		for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
			String p = e.nextElement();
			String[] values = request.getParameterValues(p);
			int typed = p.lastIndexOf(':');
			if (typed < 0)
				aso.put(p, values.length == 1 ? values[0] : new ArrayList<Object>(Arrays.asList(values)));
			else
				aso.put(p.substring(0, typed), typed(p.substring(typed + 1), values));
		}
		aso.remove("_service");
		aso.remove("_method");
		aso.put("servletRequest", request);
		aso.put("servletContext", getServletContext());
		aso.put("remoteAddress", request.getRemoteAddr());

		HttpSession session = request.getSession();
		Object target;
		synchronized (session) {
			target = session.getAttribute("flashgateway.service." + service);
			if (target == null) {
				target = Class.forName(service).getDeclaredConstructor().newInstance();
				session.setAttribute("flashgateway.service." + service, target);
			}
		}
		for (Method m : target.getClass().getMethods()) {
			if (!m.getName().equals(name))
				continue;
			if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == ASObject.class)
				return m.invoke(target, aso);
			if (m.getParameterTypes().length == 0)
				return m.invoke(target);
			if (m.getParameterTypes().length == 1 && aso.containsKey("_arg"))
				return m.invoke(target, argument(m.getParameterTypes()[0], aso.get("_arg")));
		}
		throw new NoSuchMethodException(service + "." + name);
	}

	/**
	 * @return the value as the client's typed object: the value itself, or the type made from it
	 *         (from a document, its element) by the type's one-argument constructor
	 */
	private static Object argument(Class<?> type, Object value) throws Exception {
		if (value instanceof org.w3c.dom.Document && !type.isInstance(value))
			value = ((org.w3c.dom.Document) value).getDocumentElement();
		if (type.isInstance(value))
			return value;
		for (java.lang.reflect.Constructor<?> c : type.getConstructors()) {
			if (c.getParameterTypes().length == 1 && c.getParameterTypes()[0].isInstance(value))
				return c.newInstance(value);
		}
		throw new IllegalArgumentException("No " + type.getName() + " from " + value);
	}

	private static Object typed(String type, String[] values) throws Exception {
		if (type.equals("json"))
			return new Json(values[0]).value();
		if (type.equals("xml")) {
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(values[0])));
		}
		throw new IllegalArgumentException("Unknown parameter type " + type);
	}

	/**
	 * Reads JSON text into the objects the gateway hands on.
	 */
	private static class Json {
		private final String text;
		private int at;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			char c = peek();
			if (c == '{') {
				CaseInsensitiveMap map = new ASObject();
				at++;
				while (peek() != '}') {
					String key = (String) value();
					map.put(key, value());
				}
				at++;
				return map;
			}
			if (c == '[') {
				ArrayList<Object> list = new ArrayList<Object>();
				at++;
				while (peek() != ']')
					list.add(value());
				at++;
				return list;
			}
			if (c == '"') {
				StringBuilder s = new StringBuilder();
				while ((c = text.charAt(++at)) != '"')
					s.append(c == '\\' ? text.charAt(++at) : c);
				at++;
				return s.toString();
			}
			int start = at;
			while (at < text.length() && ",]} \t\r\n".indexOf(text.charAt(at)) < 0)
				at++;
			String literal = text.substring(start, at);
			if (literal.equals("null"))
				return null;
			if (literal.equals("true") || literal.equals("false"))
				return Boolean.valueOf(literal);
			return literal.matches("-?\\d+") ? (Object) Integer.valueOf(literal) : (Object) Double.valueOf(literal);
		}

		/**
		 * @return the next character that is no blank, comma or colon, not read
		 */
		private char peek() {
			while (" \t\r\n,:".indexOf(text.charAt(at)) >= 0)
				at++;
			return text.charAt(at);
		}
	}

	private static void write(StringBuilder out, Object o) {
		if (o == null || o instanceof Number || o instanceof Boolean) {
			out.append(o);
		} else if (o instanceof Map) {
			out.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				out.append(sep);
				write(out, String.valueOf(e.getKey()));
				out.append(':');
				write(out, e.getValue());
				sep = ",";
			}
			out.append('}');
		} else if (o instanceof Collection) {
			out.append('[');
			String sep = "";
			for (Object e : (Collection<?>) o) {
				out.append(sep);
				write(out, e);
				sep = ",";
			}
			out.append(']');
		} else {
			String s = o instanceof byte[] ? java.util.Base64.getEncoder().encodeToString((byte[]) o) : o.toString();
			out.append('"');
			for (char c : s.toCharArray()) {
				if (c == '"' || c == '\\')
					out.append('\\').append(c);
				else if (c < 0x20)
					out.append(String.format("\\u%04x", (int) c));
				else
					out.append(c);
			}
			out.append('"');
		}
	}
}
