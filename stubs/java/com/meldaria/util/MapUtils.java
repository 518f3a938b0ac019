// Stand-in for the ERP host's MapUtils: a copy of a map ordered by its values.
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {

	/** Returns an insertion-ordered map holding the entries sorted by value. */
	public static <K, V> Map<K, V> sortByValue(Map<K, V> map, Comparator<? super V> comparator) {
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
		entries.sort(Map.Entry.comparingByValue(comparator));
		Map<K, V> result = new LinkedHashMap<K, V>();
		for (Map.Entry<K, V> e : entries) {
			result.put(e.getKey(), e.getValue());
		}
		return result;
	}
}
