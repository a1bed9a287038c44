// Stand-in for the build server host API (not the real host): creates HTTP clients with timeouts and credentials.
package jetbrains.buildServer.http;

import java.net.URL;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.auth.AuthScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpUtil {
  @NotNull
  public static HttpClient createHttpClient(int timeoutSeconds, @NotNull URL url, @Nullable Credentials credentials) {
    return createHttpClient(timeoutSeconds, url, credentials, true);
  }

  // with basicAuth, the credentials are sent with the first request instead of after a challenge
  @NotNull
  public static HttpClient createHttpClient(int timeoutSeconds, @NotNull URL url, @Nullable Credentials credentials, boolean basicAuth) {
    HttpClient client = new HttpClient();
    client.getHttpConnectionManager().getParams().setConnectionTimeout(timeoutSeconds * 1000);
    client.getHttpConnectionManager().getParams().setSoTimeout(timeoutSeconds * 1000);
    if (credentials != null) {
      client.getState().setCredentials(new AuthScope(url.getHost(), url.getPort()), credentials);
      client.getParams().setAuthenticationPreemptive(basicAuth);
    }
    return client;
  }
}
