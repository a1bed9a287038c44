// Stand-in for the Hub client library (not the real one): the entry point, holding Hub's URL and the JAX-RS client.
package jetbrains.jetpass.client.hub;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import com.intellij.hub.auth.oauth2.consumer.AuthTokenHolder;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.oauth2.OAuth2Client;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HubClient {
  @NotNull private final String myBaseUrl;
  @NotNull private final Client myClient;
  @NotNull private final OAuth2Client myOAuthClient = new OAuth2Client(this);

  private HubClient(@NotNull String baseUrl, @NotNull Client client) {
    myBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    myClient = client;
  }

  @NotNull
  public static Builder builder() {
    return builder(ClientBuilder.newBuilder());
  }

  @NotNull
  public static Builder builder(@NotNull ClientBuilder clientBuilder) {
    return new Builder(clientBuilder);
  }

  /** Hub's URL without a trailing slash. */
  @NotNull
  public String getBaseUrl() {
    return myBaseUrl;
  }

  /** A target under Hub's URL; {@code path} is relative, e.g. {@code api/rest/users}. */
  @NotNull
  public WebTarget target(@NotNull String path) {
    return myClient.target(myBaseUrl).path(path);
  }

  /** Anonymous: Hub's guest. */
  @NotNull
  public BaseAccountsClient getAccountsClient() {
    return new BaseAccountsClient(this, null, null, null);
  }

  /** As a registered service. */
  @NotNull
  public BaseAccountsClient getAccountsClient(@NotNull String clientId, @NotNull String clientSecret) {
    return new BaseAccountsClient(this, clientId, clientSecret, null);
  }

  /** With the holder's bearer token; anonymous for null. */
  @NotNull
  public BaseAccountsClient getAccountsClient(@Nullable AuthTokenHolder tokenHolder) {
    return new BaseAccountsClient(this, null, null, tokenHolder);
  }

  @NotNull
  public OAuth2Client getOAuthClient() {
    return myOAuthClient;
  }

  @NotNull
  public HubURLBuilder getURLBuilder() {
    return new HubURLBuilder(myBaseUrl);
  }

  public static class Builder {
    @NotNull private final ClientBuilder myClientBuilder;
    @NotNull private String myBaseUrl = "";

    private Builder(@NotNull ClientBuilder clientBuilder) {
      myClientBuilder = clientBuilder;
    }

    @NotNull
    public Builder baseUrl(@NotNull String baseUrl) {
      myBaseUrl = baseUrl;
      return this;
    }

    @NotNull
    public Builder connectTimeout(int millis) {
      myClientBuilder.connectTimeout(millis, TimeUnit.MILLISECONDS);
      return this;
    }

    @NotNull
    public Builder readTimeout(int millis) {
      myClientBuilder.readTimeout(millis, TimeUnit.MILLISECONDS);
      return this;
    }

    /** Never fails on a bad URL: checkServiceCredentials() reports it. */
    @NotNull
    public HubClient build() {
      return new HubClient(myBaseUrl, myClientBuilder.register(JacksonFeature.class).build());
    }
  }
}
