// Stand-in for the Hub client library (not the real one): the URLs of a service registered in Hub.
package jetbrains.jetpass.api;

import org.jetbrains.annotations.Nullable;

public interface Service {
  String getHomeUrl();

  @Nullable
  Iterable<String> getBaseUrls();

  @Nullable
  Iterable<String> getRedirectUris();
}
