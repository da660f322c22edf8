package oz.util;

import java.util.HashMap;
import java.util.Vector;

/**
 * A map that also keeps its keys in insertion order, so that entries can be read by index. Values
 * may be null.
 */
public class SequencedHashtable {

	private HashMap _values = new HashMap();
	private Vector _keys = new Vector();

	/**
	 * A key put again keeps its first position and takes the new value.
	 */
	public Object put(Object key, Object value) {
		if (!_values.containsKey(key))
			_keys.add(key);
		return _values.put(key, value);
	}

	public Object get(Object key) {
		return _values.get(key);
	}

	/**
	 * @return the key at the given position, in insertion order from 0
	 */
	public Object get(int index) {
		return _keys.get(index);
	}

	/**
	 * @return the value of the key at the given position
	 */
	public Object getValue(int index) {
		return _values.get(_keys.get(index));
	}

	public int size() {
		return _keys.size();
	}
}
