/*
 * Keeps a key-to-value map and a value-to-key map side by side, so lookups work both ways: get
 * reads the forward map, while getKey and containsValue read the reverse one. Only put, remove,
 * putAll and clear write to both maps. size, keySet, values and entrySet come from the forward map
 * alone, and the views they return belong to the forward map.
 */
package de.zalronix.commons.datatypes.maps;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BidirectionalMap<T, U> implements Map<T, U>, Serializable {
	private static final long serialVersionUID = -6872116629212716487L;
	private Map<T, U> from = new HashMap<T, U>();
	private Map<U, T> to = new HashMap<U, T>();
	
    public BidirectionalMap() {
    	
    }

	@Override
	public int size() {
		return from.size();
	}

	@Override
	public boolean isEmpty() {
		return from.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return from.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return to.containsKey(value);
	}

	@Override
	public U get(Object key) {
		return from.get(key);
	}
	
	public T getKey(Object value) {
		return to.get(value);
	}

	@Override
	public U put(T key, U value) {
		// The key's old value leaves the reverse map, unless another key has taken it over since.
		to.remove(from.get(key), key);
		to.put(value, key);
		return from.put(key, value);
	}

	@Override
	public U remove(Object key) {
		// A missing key and a key mapped to null both give null here, and in either case neither
		// map is changed.
		U value = from.get(key);
		if(value != null) {
			from.remove(key);
			to.remove(value);
		}
		return value;
	}

	@Override
	public void putAll(Map<? extends T, ? extends U> m) {
		for(T key : m.keySet()) {
			U value = m.get(key);
			put(key, value);
		}
	}

	@Override
	public void clear() {
		from.clear();
		to.clear();
	}

	@Override
	public Set<T> keySet() {
		return from.keySet();
	}

	@Override
	public Collection<U> values() {
		return from.values();
	}

	@Override
	public Set<java.util.Map.Entry<T, U>> entrySet() {
		return from.entrySet();
	}
}
