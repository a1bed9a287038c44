// Stand-in for the build server host API (not the real host): a property key given by its string; keys with the same string are equal.
package jetbrains.buildServer.users;

import org.jetbrains.annotations.NotNull;

public class SimplePropertyKey implements PropertyKey {
  @NotNull private final String myKey;

  public SimplePropertyKey(@NotNull String key) {
    myKey = key;
  }

  @NotNull
  @Override
  public String getKey() {
    return myKey;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PropertyKey && myKey.equals(((PropertyKey)o).getKey());
  }

  @Override
  public int hashCode() {
    return myKey.hashCode();
  }

  @Override
  public String toString() {
    return myKey;
  }
}
