// Stand-in for the build server host API (not the real host): a map from a key to many values.
package jetbrains.buildServer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MultiMap<K, V> {
  @NotNull private final Map<K, List<V>> myMap = new HashMap<K, List<V>>();

  public void putValue(K key, V value) {
    List<V> values = myMap.get(key);
    if (values == null) {
      values = new ArrayList<V>();
      myMap.put(key, values);
    }
    values.add(value);
  }

  // the values of the key; empty for an unknown or null key
  @NotNull
  public Collection<V> get(K key) {
    List<V> values = myMap.get(key);
    return values == null ? new ArrayList<V>() : values;
  }
}
