// Stand-in for the Hub client library (not the real one): checks that a token is fit for this service.
package jetbrains.jetpass.client.resource;

import java.util.Arrays;

import com.intellij.hub.auth.InvalidTokenDataException;
import com.intellij.hub.auth.oauth2.error.VerifyTokenErrorCode;
import com.intellij.hub.auth.oauth2.token.AccessToken;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RequestValidator {
  @Nullable private final String myServiceId;

  public RequestValidator(@Nullable String serviceId) {
    myServiceId = serviceId;
  }

  /** InvalidTokenDataException when the token has expired or its scope lacks this service. */
  public void verify(@NotNull AccessToken token) {
    if (token.isExpired()) {
      throw new InvalidTokenDataException(VerifyTokenErrorCode.TOKEN_EXPIRED, "The token has expired");
    }
    if (myServiceId == null || !Arrays.asList(token.getScope().split(" ")).contains(myServiceId)) {
      throw new InvalidTokenDataException(VerifyTokenErrorCode.TOKEN_WRONG_SCOPE, "The token is not issued for service " + myServiceId);
    }
  }
}
