/*
 * Keeps a Ring logout-URL provider registered with the extension holder only while some configured
 * Ring SSO module forces HTTP auth. init must be called once after construction: it subscribes to
 * login configuration changes and then checks the current configuration. Every later change
 * re-runs the same register-or-unregister step. The provider returns the hub logout flow's
 * authorization URI, or the default logout page when any unchecked exception is thrown.
 */
package com.jetbrains.teamcity.ring.web.auth;

import com.jetbrains.teamcity.ring.RingUtil;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.ExtensionHolder;
import jetbrains.buildServer.controllers.actions.LogoutPageProvider;
import jetbrains.buildServer.controllers.login.WebLoginModelEx;
import jetbrains.buildServer.serverSide.auth.AuthModule;
import jetbrains.buildServer.serverSide.auth.LoginConfiguration;
import jetbrains.buildServer.serverSide.impl.auth.LoginConfigurationEx;
import jetbrains.buildServer.serverSide.impl.auth.LoginConfigurationListener;

import org.jetbrains.annotations.NotNull;

public class RingLogoutPageProviderHolder {
  @NotNull
  private final ExtensionHolder myExtensionHolder;
  @NotNull
  private final LoginConfiguration myLoginConfiguration;
  @NotNull
  private final LogoutPageProvider myLogoutPageProvider;


  public RingLogoutPageProviderHolder(@NotNull final ExtensionHolder extensionHolder,
                                      @NotNull final LoginConfiguration loginConfiguration,
                                      @NotNull final CodeFlowFactory codeFlowFactory,
                                      @NotNull final WebLoginModelEx webLoginModel) {
    myExtensionHolder = extensionHolder;
    myLoginConfiguration = loginConfiguration;
    // The provider is created once, so the same instance is registered each time forced HTTP auth
    // is turned back on.
    myLogoutPageProvider = new LogoutPageProvider() {
      @NotNull
      @Override
      public String getLogoutUrl(@NotNull final HttpServletRequest request) {
        try {
          return codeFlowFactory.createLogoutFlow(request).getAuthUri().toASCIIString();
        }
        catch (RuntimeException ex) {
          return webLoginModel.getDefaultLogoutPageUrl(request);
        }
      }
    };
  }

  public void init() {
    ((LoginConfigurationEx)myLoginConfiguration).addListener(new LoginConfigurationListener() {
      @Override
      public void loginConfigurationChanged() {
        registerOrUnregisterLogoutUrlProvider();
      }
    });
    registerOrUnregisterLogoutUrlProvider();
  }

  private void registerOrUnregisterLogoutUrlProvider() {
    Class<LogoutPageProvider> extensionClass = LogoutPageProvider.class;
    // The holder's class name is the extension id, so registering and unregistering always address
    // the same entry.
    String id = this.getClass().getName();
    if (isRingHttpAuthEnabledAndForced()) {
      // Skipping an existing entry keeps repeated configuration changes from registering the
      // provider twice.
      if(myExtensionHolder.getExtension(extensionClass, id) == null) {
        myExtensionHolder.registerExtension(extensionClass, id, myLogoutPageProvider);
      }
    } else {
      myExtensionHolder.unregisterExtension(extensionClass, id);
    }
  }

  private boolean isRingHttpAuthEnabledAndForced() {
    for (AuthModule<RingSsoAuthScheme> authModule : myLoginConfiguration.getConfiguredAuthModules(RingSsoAuthScheme.class)) {
      // One module with forced HTTP auth is enough. With no configured Ring modules the method
      // returns false, and the provider is removed.
      if (RingUtil.isHttpAuthForced(authModule.getProperties())) {
        return true;
      }
    }
    return false;
  }
}
