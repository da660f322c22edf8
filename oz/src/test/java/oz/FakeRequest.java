/*
 * Builds an HttpServletRequest as a dynamic proxy over single-value parameters; any other request
 * method throws UnsupportedOperationException.
 */
package oz;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Test helper: a request that answers getParameter and getParameterMap from name/value pairs. */
public class FakeRequest {

	public static HttpServletRequest of(String... pairs) {
		Map<String, String[]> map = new LinkedHashMap<>();
		// Arguments alternate name and value; a repeated name keeps its first position and takes
		// the later value.
		for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], new String[] {pairs[i + 1]});
		return (HttpServletRequest)Proxy.newProxyInstance(FakeRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
			(proxy, method, args) -> {
				switch (method.getName()) {
					// An absent name gives null.
					case "getParameter": return map.containsKey(args[0]) ? map.get(args[0])[0] : null;
					case "getParameterMap": return map;
					default: throw new UnsupportedOperationException(method.getName());
				}
			});
	}
}
