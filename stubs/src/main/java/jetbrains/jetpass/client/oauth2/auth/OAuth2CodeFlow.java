// Stand-in for the Hub client library (not the real one): the authorization-code flow's first step, sending a browser to Hub.
package jetbrains.jetpass.client.oauth2.auth;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import com.intellij.hub.auth.request.AuthRequestParameter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OAuth2CodeFlow {
  @NotNull private final URI myAuthUri;

  private OAuth2CodeFlow(@NotNull URI authUri) {
    myAuthUri = authUri;
  }

  /** {@code {hub}/api/rest/oauth2/auth?response_type=code&client_id=..&redirect_uri=..&scope=..&state=..&request_credentials=..&access_type=..} */
  @NotNull
  public URI getAuthUri() {
    return myAuthUri;
  }

  public static class Builder {
    @NotNull private final String myBaseUrl;
    @NotNull private final List<String> myScopes = new ArrayList<String>();
    @NotNull private String myClientId = "";
    @NotNull private String myRedirectUri = "";
    @NotNull private AuthRequestParameter.RequestCredentials myCredentials = AuthRequestParameter.RequestCredentials.DEFAULT;
    @NotNull private AuthRequestParameter.AccessType myAccessType = AuthRequestParameter.AccessType.ONLINE;
    @Nullable private String myState;

    public Builder(@NotNull String baseUrl) {
      myBaseUrl = baseUrl;
    }

    @NotNull
    public Builder clientId(@NotNull String clientId) {
      myClientId = clientId;
      return this;
    }

    @NotNull
    public Builder redirectUri(@NotNull String redirectUri) {
      myRedirectUri = redirectUri;
      return this;
    }

    @NotNull
    public Builder credentials(@NotNull AuthRequestParameter.RequestCredentials credentials) {
      myCredentials = credentials;
      return this;
    }

    @NotNull
    public Builder accessType(@NotNull AuthRequestParameter.AccessType accessType) {
      myAccessType = accessType;
      return this;
    }

    @NotNull
    public Builder addScope(@NotNull String scope) {
      myScopes.add(scope);
      return this;
    }

    @NotNull
    public Builder state(@Nullable String state) {
      myState = state;
      return this;
    }

    @NotNull
    public OAuth2CodeFlow build() {
      String uri = myBaseUrl + "/api/rest/oauth2/auth?response_type=code" +
                   "&client_id=" + encode(myClientId) +
                   "&redirect_uri=" + encode(myRedirectUri) +
                   "&scope=" + encode(String.join(" ", myScopes)) +
                   (myState == null ? "" : "&state=" + encode(myState)) +
                   "&request_credentials=" + myCredentials.name().toLowerCase() +
                   "&access_type=" + myAccessType.name().toLowerCase();
      return new OAuth2CodeFlow(URI.create(uri));
    }

    @NotNull
    private static String encode(@NotNull String value) {
      try {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
