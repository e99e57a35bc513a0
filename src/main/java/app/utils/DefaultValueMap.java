/*
 * Map wrapper whose writes, removals, key checks and iteration all reach the backing map directly;
 * only get behaves differently.
 */
package app.utils;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A map view that creates, stores and returns a default value when get is called for a missing key.
 */
public class DefaultValueMap<K, V> extends AbstractMap<K, V>
{
	private final Map<K, V> delegate;
	private final Function<K, V> defaults;

	public DefaultValueMap(final Map<K, V> delegate, final Function<K, V> defaults)
	{
		this.delegate = delegate;
		this.defaults = defaults;
	}

	@Override
	@SuppressWarnings("unchecked")
	public V get(final Object key)
	{
		// Even a lookup adds an entry, so the map grows after get of an unknown key, while
		// containsKey creates nothing. A null from the defaults function stores nothing and
		// returns null.
		return delegate.computeIfAbsent((K) key, defaults);
	}

	@Override
	public V put(final K key, final V value)
	{
		return delegate.put(key, value);
	}

	@Override
	public V remove(final Object key)
	{
		return delegate.remove(key);
	}

	@Override
	public boolean containsKey(final Object key)
	{
		return delegate.containsKey(key);
	}

	@Override
	public Set<Entry<K, V>> entrySet()
	{
		return delegate.entrySet();
	}
}
