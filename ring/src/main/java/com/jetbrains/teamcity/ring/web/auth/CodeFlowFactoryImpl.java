/*
 * Builds OAuth2 authorization-code flows against the hub's OAuth client for logging in to and out
 * of the server. Both public entry points go through createCodeFlow. It sets the client id, a
 * redirect back to RingLoginController.PATH on the server's root URL, the credentials mode, the
 * access type and the scopes. Registered scope providers are read each time a flow is built, so a
 * provider registered later adds its scopes to every flow built after that.
 */
package com.jetbrains.teamcity.ring.web.auth;

import com.intellij.hub.auth.request.AuthRequestParameter;
import com.jetbrains.teamcity.ring.RingSettingsEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.web.util.WebUtil;
import jetbrains.jetpass.client.oauth2.OAuth2Client;
import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeFlowFactoryImpl implements CodeFlowFactory, CodeFlowScopeProviderRegistry {
  @NotNull
  private final List<CodeFlowScopeProvider> myScopeProviders = new ArrayList<>();
  @NotNull
  private final RingSettingsEx myRingSettings;

  public CodeFlowFactoryImpl(@NotNull RingSettingsEx ringSettings) {
    myRingSettings = ringSettings;
  }

  @Override
  public void registerScopeProvider(@NotNull CodeFlowScopeProvider scopeProvider) {
    myScopeProviders.add(scopeProvider);
  }

  @NotNull
  @Override
  public OAuth2CodeFlow createLoginFlow(@NotNull HttpServletRequest request, @Nullable String state, boolean relogin, boolean offline) throws IOException {
    // The relogin flag becomes createCodeFlow's logout parameter, so a relogin asks the hub to
    // require credentials again.
    return createCodeFlow(request, state, relogin, offline);
  }

  @SuppressWarnings("ConstantConditions")
  @NotNull
  @Override
  public OAuth2CodeFlow createLogoutFlow(@NotNull HttpServletRequest request) {
    try {
      // A logout flow requires credentials, requests online access and carries no state. An
      // IOException is rethrown unchecked, which lets the logout page provider catch it and fall
      // back to the default logout page.
      return createCodeFlow(request, null, true, false);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @NotNull
  private OAuth2CodeFlow createCodeFlow(@NotNull HttpServletRequest request,
                                   @Nullable String state,
                                   boolean logout, boolean offline) throws IOException {
    OAuth2Client authClient = myRingSettings.getHubClient().getOAuthClient();
    OAuth2CodeFlow.Builder flowBuilder = authClient.codeFlow()
            .clientId(myRingSettings.getServiceId().getId())
            .redirectUri(WebUtil.getRootUrl(request) + RingLoginController.PATH)
            .credentials(logout ? AuthRequestParameter.RequestCredentials.REQUIRED :
                                  AuthRequestParameter.RequestCredentials.DEFAULT)
            .accessType(offline ? AuthRequestParameter.AccessType.OFFLINE : AuthRequestParameter.AccessType.ONLINE)
            .addScope(authClient.getHubScope()).addScope(myRingSettings.getServiceId().getId());

          for (CodeFlowScopeProvider scopeProvider : myScopeProviders) {
            for (String scope : scopeProvider.getScopes()) {
              flowBuilder.addScope(scope);
            }
          }

    // A null state goes to the builder unchanged, as it does on logout.
    return flowBuilder.state(state).build();
  }
}
