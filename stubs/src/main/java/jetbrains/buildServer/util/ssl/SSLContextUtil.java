// Stand-in for the build server host API (not the real host): makes SSL contexts that trust the server's trust store.
package jetbrains.buildServer.util.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SSLContextUtil {
  // the default context when there is no trust store
  @NotNull
  public static SSLContext createUserSSLContext(@Nullable KeyStore trustStore) {
    try {
      if (trustStore == null) {
        return SSLContext.getDefault();
      }
      TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagers.init(trustStore);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, trustManagers.getTrustManagers(), null);
      return context;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
