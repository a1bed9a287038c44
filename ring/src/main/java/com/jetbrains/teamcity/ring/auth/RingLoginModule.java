/*
 * JAAS login module that checks a TeamCity login and password against Hub through the OAuth 2
 * resource owner password flow. It uses the service ID as both client ID and scope, together with
 * the service secret. The returned token is verified, its user becomes a RingId, and
 * ServerPrincipalCreator maps that to a server principal added to the subject. The settings and
 * creator come from the options map built by RingLoginModuleDescriptor.getJAASOptions. commit,
 * abort and logout do nothing and return true.
 */
package com.jetbrains.teamcity.ring.auth;

import com.intellij.hub.auth.InvalidTokenDataException;
import com.intellij.hub.auth.OAuthException;
import com.intellij.hub.auth.oauth2.error.VerifyTokenErrorCode;
import com.intellij.hub.auth.oauth2.token.AccessToken;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.RingSettingsEx;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import jetbrains.buildServer.serverSide.auth.TeamCityFailedLoginException;
import jetbrains.buildServer.serverSide.auth.TeamCityLoginException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingLoginModule implements LoginModule {

  private final static Logger LOG = RingConstants.AUTH_LOG;

  private Subject mySubject;
  private CallbackHandler myCallbackHandler;
  private Map<String, ?> myOptions;
  private NameCallback myNameCallback;
  private PasswordCallback myPasswordCallback;

  /**
   * login needs the callbacks and options set here, so initialize must run first; sharedState is
   * ignored.
   */
  @Override
  public void initialize(final Subject subject, final CallbackHandler callbackHandler,
                         Map<String, ?> sharedState, Map<String, ?> options) {
    myCallbackHandler = callbackHandler;
    myOptions = options;
    myNameCallback = new NameCallback("login:");
    myPasswordCallback = new PasswordCallback("password:", false);
    mySubject = subject;
  }

  @Override
  public boolean login() throws LoginException {
    try {
      // Any failure while collecting credentials, even an Error, is wrapped in
      // TeamCityLoginException.
      myCallbackHandler.handle(new Callback[]{myNameCallback, myPasswordCallback});
    } catch (Throwable e){
      throw new TeamCityLoginException(e);
    }

    final String login = myNameCallback.getName();
    final String password = new String(myPasswordCallback.getPassword());

    try {
      // A missing option or one of the wrong type throws a RuntimeException inside this try, and
      // it ends up as a TeamCityLoginException.
      final RingSettingsEx ringSettingsEx = extractRequiredOption("ringSettings", myOptions);
      AccessToken token = ringSettingsEx.getHubClient().getOAuthClient().resourceOwnerFlow()
        .clientId(ringSettingsEx.getServiceId().getId())
        .clientSecret(ringSettingsEx.getServiceSecret())
        .username(login)
        .password(password)
        .scope(ringSettingsEx.getServiceId().getId())
        .build().getToken();

      ringSettingsEx.getRequestValidator().verify(token);
      RingId ringId = RingId.createFrom(token.getUser());
      // A token whose user yields no RingId is treated as malformed rather than as a successful
      // login.
      if (ringId == null) {
        throw new InvalidTokenDataException(VerifyTokenErrorCode.TOKEN_MALFORMED, "User id is null");
      }
      final ServerPrincipalCreator serverPrincipalCreator = extractRequiredOption("serverPrincipalCreator", myOptions);
      // Only the first element of the returned pair is used; the creator receives the whole
      // options map, including the module's configured properties.
      mySubject.getPrincipals().add(serverPrincipalCreator.getServerPrincipal(myOptions, ringId).getFirst());
      return true;
    } catch (OAuthException e) {
      // "invalid_grant" is the OAuth 2 error for rejected credentials, so it is logged only at
      // info; other OAuth errors are logged as warnings. Both become TeamCityFailedLoginException.
      if ("invalid_grant".equals(e.getOAuthError().getError())) {
        LOG.info("Authentication in Hub failed: invalid login/password");
        LOG.debug("", e);
      } else {
        LOG.warnAndDebugDetails("Authentication in Hub failed", e);
      }
      throw new TeamCityFailedLoginException();
    } catch (RuntimeException e) {
      final String msg = "Unexpected error during Hub login: " + e.getMessage();
      LOG.warnAndDebugDetails(msg, e);
      throw new TeamCityLoginException(null, msg, e);
    }
  }

  @Override
  public boolean commit() {
    return true;
  }

  @Override
  public boolean abort() {
    return true;
  }

  @Override
  public boolean logout() {
    return true;
  }

  /**
   * The cast is unchecked, so a value of the wrong type fails only when the caller assigns it,
   * with a ClassCastException.
   */
  @NotNull
  private static <T> T extractRequiredOption(@NotNull String option, @Nullable Map<String, ?> options) {
    if (options == null) throw new RuntimeException("Options are not set");
    final T optionValue = (T)options.get(option);
    if (optionValue == null) {
      throw new RuntimeException(option + " option not found");
    }
    return optionValue;
  }
}
