// Stand-in for the Hub client library (not the real one): an item with a Hub id.
package jetbrains.jetpass.api;

import org.jetbrains.annotations.Nullable;

public interface IdItem {
  String getId();

  @Nullable
  Iterable<String> getAliasIds();
}
