// Stand-in for the build server host API (not the real host): OAuth tokens kept in memory per connection and user.
package jetbrains.buildServer.serverSide.oauth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.buildServer.users.SUser;
import org.jetbrains.annotations.NotNull;

public class OAuthTokensStorage {
  @NotNull private final Map<String, List<OAuthToken>> myTokens = new ConcurrentHashMap<String, List<OAuthToken>>();

  /**
   * This stub ignores the username argument and drops the scope, whereas the host's stored token
   * keeps both.
   */
  @NotNull
  public OAuthToken rememberToken(@NotNull String connectionId, @NotNull SUser user, @NotNull String username,
                                  @NotNull String token, @NotNull String scope, int expiresIn) {
    OAuthToken result = new OAuthToken(token, scope, System.currentTimeMillis() + expiresIn * 1000L);
    String key = getKey(connectionId, user);
    myTokens.putIfAbsent(key, new CopyOnWriteArrayList<OAuthToken>());
    myTokens.get(key).add(result);
    return result;
  }

  @NotNull
  public List<OAuthToken> getUserTokens(@NotNull String connectionId, @NotNull SUser user) {
    List<OAuthToken> tokens = myTokens.get(getKey(connectionId, user));
    return tokens == null ? new ArrayList<OAuthToken>() : new ArrayList<OAuthToken>(tokens);
  }

  @NotNull
  private static String getKey(@NotNull String connectionId, @NotNull SUser user) {
    return connectionId + ":" + user.getId();
  }
}
