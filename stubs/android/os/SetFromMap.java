/*
 * Replacement for android.os.SetFromMap, which the SDK does not hold (LazyImageBinderAsync2 imports it).
 */
package android.os;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Set backed by the keys of the given map (e.g. a WeakHashMap, for a set that lets go of its
 * elements).
 */
public class SetFromMap<E> extends AbstractSet<E> implements Set<E> {

	private final Map<E, Boolean> map;

	public SetFromMap(Map<E, Boolean> map) {
		this.map = map;
	}

	@Override
	public boolean add(E e) {
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public boolean remove(Object o) {
		return map.remove(o) != null;
	}
}
