// Stand-in for the build server host API (not the real host): the server's trust store; none here.
package jetbrains.buildServer.util.ssl;

import java.security.KeyStore;

import org.jetbrains.annotations.Nullable;

public class SSLTrustStoreProvider {
  @Nullable
  public KeyStore getTrustStore() {
    return null;
  }
}
