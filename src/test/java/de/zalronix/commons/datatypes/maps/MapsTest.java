/*
 * Tests BidirectionalMap's lookup of keys by value and DependencyMap's values under two keys.
 */
package de.zalronix.commons.datatypes.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class MapsTest {
    
    @Test
    public void bidirectionalMapLooksKeysUpByValue() {
        
        BidirectionalMap<String, Integer> map = new BidirectionalMap<String, Integer>();
        map.putAll(Map.of("one", 1, "two", 2));
        assertEquals("two", map.getKey(2));
        assertTrue(map.containsValue(1));
        map.remove("one");
        // Removing a key also removes its value from the reverse side.
        assertFalse(map.containsValue(1));
        assertNull(map.getKey(1));
        assertEquals(1, map.size());
        
        // Overwriting "two" with 3 drops the old value 2 from the reverse side as well.
        map.put("two", 3);
        assertFalse(map.containsValue(2));
        assertNull(map.getKey(2));
        assertEquals("two", map.getKey(3));
    }
    
    @Test
    public void dependencyMapRemovesAllBeneathOuterKey() {
        
        DependencyMap<String, String, Integer> map = new DependencyMap<String, String, Integer>();
        map.put("a", "x", 1);
        map.put("a", "y", 2);
        map.put("b", "x", 3);
        assertEquals(Integer.valueOf(2), map.get("a", "y"));
        // leafsize counts the three values across both outer keys.
        assertEquals(3, map.leafsize());
        // Removing an outer key drops every inner entry beneath it.
        map.remove("a");
        assertFalse(map.containsKey("a", "x"));
        // A missing outer key gives an empty collection of values, not null.
        assertTrue(map.values("a").isEmpty());
        assertEquals(1, map.size());
        assertEquals(Integer.valueOf(3), map.get("b", "x"));
    }
    
}
