package oz.util;

import java.util.HashMap;

/**
 * Holds int keys with a name each, and finds the key of a name.
 */
public class IntHashMap {

	private HashMap _keys = new HashMap();

	public void put(int key, String name) {
		_keys.put(name, new Integer(key));
	}

	/**
	 * @return the key put with the name, or -1 when the name is not there
	 */
	public int getKey(String name) {
		Integer key = (Integer)_keys.get(name);
		return null == key ? -1 : key.intValue();
	}

	public int size() {
		return _keys.size();
	}

	public void clear() {
		_keys.clear();
	}
}
