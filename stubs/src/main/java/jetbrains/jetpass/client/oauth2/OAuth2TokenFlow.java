// Stand-in for the Hub client library (not the real one): gets a token from Hub's token endpoint, again once it expires.
package jetbrains.jetpass.client.oauth2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.intellij.hub.auth.OAuthException;
import com.intellij.hub.auth.oauth2.consumer.AuthTokenHolder;
import com.intellij.hub.auth.oauth2.error.OAuthError;
import com.intellij.hub.auth.oauth2.token.AccessToken;
import jetbrains.jetpass.client.hub.HubClient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OAuth2TokenFlow implements AuthTokenHolder {
  @NotNull private final HubClient myHubClient;
  @NotNull private final String myClientCredentials;
  @NotNull private final Form myForm;
  @Nullable private AccessToken myToken;

  private OAuth2TokenFlow(@NotNull HubClient hubClient, @NotNull String clientCredentials, @NotNull Form form) {
    myHubClient = hubClient;
    myClientCredentials = clientCredentials;
    myForm = form;
  }

  /** OAuthException when Hub refuses (e.g. "invalid_grant" for a wrong password). */
  @NotNull
  @Override
  public synchronized AccessToken getToken() {
    if (myToken == null || myToken.isExpired()) {
      Response response = myHubClient.target("api/rest/oauth2/token").request(MediaType.APPLICATION_JSON_TYPE)
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(myClientCredentials.getBytes(StandardCharsets.UTF_8)))
        .post(Entity.form(myForm));
      Map<?, ?> answer;
      try {
        answer = response.readEntity(Map.class);
      } catch (RuntimeException e) {
        throw new OAuthException(new OAuthError("invalid_response", "Hub answered " + response.getStatus() + ": " + e.getMessage()));
      }
      if (response.getStatus() != 200 || answer.get("access_token") == null) {
        Object error = answer.get("error");
        Object description = answer.get("error_description");
        throw new OAuthException(new OAuthError(error == null ? "invalid_response" : error.toString(), description == null ? null : description.toString()));
      }
      Object user = answer.get("user");
      Object expiresIn = answer.get("expires_in");
      Object scope = answer.get("scope");
      myToken = new AccessToken(answer.get("access_token").toString(), user == null ? null : user.toString(),
                                expiresIn instanceof Number ? ((Number)expiresIn).intValue() : 0, scope == null ? "" : scope.toString());
    }
    return myToken;
  }

  public static class Builder {
    @NotNull private final HubClient myHubClient;
    @NotNull private final Form myForm = new Form();
    @NotNull private final List<String> myScopes = new ArrayList<String>();
    @NotNull private String myClientId = "";
    @NotNull private String myClientSecret = "";

    Builder(@NotNull HubClient hubClient, @NotNull String grantType) {
      myHubClient = hubClient;
      myForm.param("grant_type", grantType);
    }

    @NotNull
    public Builder clientId(@NotNull String clientId) {
      myClientId = clientId;
      return this;
    }

    @NotNull
    public Builder clientSecret(@NotNull String clientSecret) {
      myClientSecret = clientSecret;
      return this;
    }

    @NotNull
    public Builder username(@NotNull String username) {
      myForm.param("username", username);
      return this;
    }

    @NotNull
    public Builder password(@NotNull String password) {
      myForm.param("password", password);
      return this;
    }

    @NotNull
    public Builder token(@NotNull String refreshToken) {
      myForm.param("refresh_token", refreshToken);
      return this;
    }

    @NotNull
    public Builder code(@NotNull String code) {
      myForm.param("code", code);
      return this;
    }

    @NotNull
    public Builder redirectUri(@NotNull String redirectUri) {
      myForm.param("redirect_uri", redirectUri);
      return this;
    }

    @NotNull
    public Builder scope(@NotNull String scope) {
      return addScope(scope);
    }

    @NotNull
    public Builder addScope(@NotNull String scope) {
      myScopes.add(scope);
      return this;
    }

    /** Asks Hub only when the token is first needed. */
    @NotNull
    public OAuth2TokenFlow build() {
      if (!myScopes.isEmpty()) myForm.param("scope", String.join(" ", myScopes));
      return new OAuth2TokenFlow(myHubClient, myClientId + ":" + myClientSecret, myForm);
    }
  }
}
