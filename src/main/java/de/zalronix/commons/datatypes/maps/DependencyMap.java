/*
 * Stores values under a pair of keys, as an outer map from the first key to an inner map from
 * sub-key to value, both in insertion order. An inner map is created on the first put for its key.
 * remove(key) drops an inner map with all its entries, while remove(key, subKey) can leave an
 * empty inner map behind. size counts outer keys, while leafsize adds up the entries of every
 * inner map.
 */
package de.zalronix.commons.datatypes.maps;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This map is a 2-dimensional map. It's b-Map is linked to the content of a.
 * When a is deleted, all b-s will be deleted too.
 * 
 * @param <A>
 * @param <B>
 * @param <C>
 */
public class DependencyMap<A,B,C> implements Serializable
{
	private static final long serialVersionUID = -7492088821933926446L;
	private final LinkedHashMap<A,LinkedHashMap<B,C>> ht = new LinkedHashMap<>();

	public final void put(A key, B subKey, C value)
	{
		LinkedHashMap<B, C> inner = ht.get(key);
		if (inner == null)
		{
			inner = new LinkedHashMap<>();
			ht.put(key, inner);
		}
		inner.put(subKey, value);
	}

	public final C get(A key, B subKey)
	{
		LinkedHashMap<B, C> inner = ht.get(key);
		if (inner == null)
		{
			return null;
		}
		return inner.get(subKey);
	}

	public final Collection<C> values(A key)
	{
		LinkedHashMap<B, C> inner = ht.get(key);
		if (inner == null)
		{
			// An unknown key yields an empty collection here, while map(key) returns null for the
			// same case.
			return new LinkedHashMap<B, C>().values();
		}
		return inner.values();
	}

	public final Set<A> keys()
	{
		return ht.keySet();
	}

	public final Set<B> keys(A key)
	{
		LinkedHashMap<B, C> inner = ht.get(key);
		if (inner == null)
		{
			return new LinkedHashMap<B, C>().keySet();
		}
		return inner.keySet();
	}

	public final Map<B, C> map(A key)
	{
		return ht.get(key);
	}
	
	public final void clear()
	{
		ht.clear();
	}

	public final int size()
	{
		return ht.size();
	}

	public final void remove(A key, B subKey)
	{
		LinkedHashMap<B, C> inner = ht.get(key);
		if (inner == null)
		{
			return;
		}
		inner.remove(subKey);
	}

	public final void remove(A key)
	{
		ht.remove(key);
	}

	public final boolean containsKey(A key, B subKey)
	{
		// A sub-key stored with a null value counts as absent, because presence is judged through
		// get.
		return get(key, subKey) != null;
	}

	public final int leafsize()
	{
		int size = 0;
		for (A key : keys())
		{
			size = size + ht.get(key).size();
		}
		return size;
	}
}
