// Stand-in for the Hub client library (not the real one): REST calls to Hub as a service, with a token, or as the guest.
package jetbrains.jetpass.client.accounts;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.intellij.hub.auth.oauth2.consumer.AuthTokenHolder;
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult.Status;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.client.resource.RequestValidator;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseAccountsClient {
  @NotNull private final HubClient myHubClient;
  @Nullable private final String myClientId;
  @Nullable private final String myClientSecret;
  @Nullable private final AuthTokenHolder myTokenHolder;

  public BaseAccountsClient(@NotNull HubClient hubClient, @Nullable String clientId, @Nullable String clientSecret,
                            @Nullable AuthTokenHolder tokenHolder) {
    myHubClient = hubClient;
    myClientId = clientId;
    myClientSecret = clientSecret;
    myTokenHolder = tokenHolder;
  }

  @NotNull
  public UserClient getUserClient() {
    return new UserClient(this);
  }

  @NotNull
  public UserGroupClient getUserGroupClient() {
    return new UserGroupClient(this);
  }

  @NotNull
  public ServiceClient getServiceClient() {
    return new ServiceClient(this);
  }

  @NotNull
  public ResourceClient getResourceClient() {
    return new ResourceClient(this);
  }

  @NotNull
  public ProjectClient getProjectClient() {
    return new ProjectClient(this);
  }

  @NotNull
  public RequestValidator getOAuthRequestValidator() {
    return new RequestValidator(myClientId);
  }

  /** Never throws: every failure becomes a status. */
  @NotNull
  public ServiceCredentialsValidationResult checkServiceCredentials() {
    String url = myHubClient.getBaseUrl();
    if (url.trim().isEmpty()) return new ServiceCredentialsValidationResult(Status.EMPTY_URL, "Hub URL is empty");
    try {
      URL u = new URL(url);
      u.toURI();
      if (u.getHost().isEmpty() || !u.getProtocol().startsWith("http")) throw new MalformedURLException("not an HTTP URL");
    } catch (MalformedURLException | URISyntaxException e) {
      return new ServiceCredentialsValidationResult(Status.MALFORMED_URL, "Malformed Hub URL " + url + ": " + e.getMessage());
    }
    try {
      myHubClient.getOAuthClient().getHubScope();
    } catch (RuntimeException e) {
      Status status = networkStatus(e);
      return new ServiceCredentialsValidationResult(status == null ? Status.WRONG_URL : status,
                                                    (status == null ? "No Hub answers at " : status.getMessage() + ": ") + url + ": " + e.getMessage());
    }
    if (myClientId == null) {
      return new ServiceCredentialsValidationResult(Status.SERVICE_CREDENTIALS_UNDEFINED, "Service credentials are not defined");
    }
    try {
      ServiceJSON service = getServiceClient().getService(myClientId, null);
      if (service == null) throw new WebApplicationException(404);
      return Boolean.TRUE.equals(service.getVerified())
             ? new ServiceCredentialsValidationResult(Status.OK, "Service " + myClientId + " is registered and verified")
             : new ServiceCredentialsValidationResult(Status.SERVICE_NOT_VERIFIED, "Service " + myClientId + " is not verified in Hub");
    } catch (WebApplicationException e) {
      Map<?, ?> error = e.getResponse().getStatus() == 401 ? readError(e.getResponse()) : null;
      if (error != null && "not_registered".equals(error.get("reason"))) {
        return new ServiceCredentialsValidationResult(Status.SERVICE_NOT_REGISTERED, "Service " + myClientId + " is not registered in Hub");
      }
      if (error != null && "wrong_secret".equals(error.get("reason"))) {
        return new ServiceCredentialsValidationResult(Status.SERVICE_WRONG_SECRET, "Wrong secret for service " + myClientId);
      }
      return new ServiceCredentialsValidationResult(Status.OTHER, "Hub answered " + e.getResponse().getStatus());
    } catch (RuntimeException e) {
      Status status = networkStatus(e);
      return new ServiceCredentialsValidationResult(status == null ? Status.OTHER : status, String.valueOf(e));
    }
  }

  /** The status of a network failure in the cause chain, or null. */
  @Nullable
  private static Status networkStatus(@NotNull Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof UnknownHostException) return Status.UNKNOWN_HOST;
      if (t instanceof SocketTimeoutException) return Status.TIMEOUT;
      if (t instanceof ConnectException || t instanceof NoRouteToHostException) return Status.CANT_CONNECT;
    }
    return null;
  }

  @Nullable
  private static Map<?, ?> readError(@NotNull Response response) {
    try {
      return response.readEntity(Map.class);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** A target under {@code {hub}/api/rest/}, with "fields" from the partial. */
  @NotNull
  WebTarget target(@NotNull String path, @Nullable Partial partial) {
    WebTarget target = myHubClient.target("api/rest/" + path);
    return partial == null ? target : target.queryParam("fields", encode(partial.toString()));
  }

  /** A list target: "query", "fields", "skip" and "top" (negative: all). */
  @NotNull
  WebTarget pageTarget(@NotNull String path, @Nullable String query, @Nullable Partial partial, int skip, int top) {
    WebTarget target = target(path, partial).queryParam("skip", skip).queryParam("top", top);
    return query == null ? target : target.queryParam("query", encode(query));
  }

  /** Query values are sent encoded, so that JAX-RS takes no brace in them for a template. */
  @NotNull
  private static String encode(@NotNull String value) {
    try {
      return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * 403 throws ForbiddenException, other errors WebApplicationException with the body buffered;
   * a GET answered 404 gives null.
   */
  @Nullable
  <T> T call(@NotNull String method, @NotNull WebTarget target, @Nullable Object body, @Nullable GenericType<T> type) {
    Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE);
    if (myTokenHolder != null) {
      request.header("Authorization", "Bearer " + myTokenHolder.getToken().getAccessToken());
    } else if (myClientId != null) {
      String credentials = myClientId + ":" + (myClientSecret == null ? "" : myClientSecret);
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    Response response = request.method(method, body == null ? null : Entity.json(body));
    int status = response.getStatus();
    if (status == 404 && "GET".equals(method)) {
      response.close();
      return null;
    }
    if (status >= 400) {
      response.bufferEntity();
      throw status == 403 ? new ForbiddenException(response) : new WebApplicationException(response);
    }
    if (type == null) {
      response.close();
      return null;
    }
    return response.readEntity(type);
  }
}
