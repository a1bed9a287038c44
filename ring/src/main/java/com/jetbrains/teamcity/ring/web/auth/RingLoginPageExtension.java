/*
 * Adds the loginViaRing.jsp fragment to the server's login page, shown only while a Ring SSO auth
 * module is configured. The constructor registers the extension with the page places. fillModel
 * then gives the JSP the force-login URL from RingLoginController and the link text from the Ring
 * settings.
 */
package com.jetbrains.teamcity.ring.web.auth;

import com.jetbrains.teamcity.ring.RingSettingsEx;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.serverSide.auth.LoginConfiguration;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PlaceId;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.SimplePageExtension;

import org.jetbrains.annotations.NotNull;

public class RingLoginPageExtension extends SimplePageExtension {
  private final LoginConfiguration myLoginConfiguration;
  private final RingSettingsEx myRingSettings;

  public RingLoginPageExtension(@NotNull final PagePlaces pagePlaces,
                                @NotNull final PluginDescriptor pluginDescriptor,
                                @NotNull LoginConfiguration loginConfiguration,
                                @NotNull RingSettingsEx ringSettings) {
    super(pagePlaces, PlaceId.LOGIN_PAGE, "ringLoginPageExtension", pluginDescriptor.getPluginResourcesPath("auth/loginViaRing.jsp"));
    myLoginConfiguration = loginConfiguration;
    myRingSettings = ringSettings;
    register();
  }

  @Override
  public boolean isAvailable(@NotNull HttpServletRequest request) {
    // This is checked on every request, so the link appears or disappears as the login
    // configuration changes, without registering again.
    return myLoginConfiguration.isAuthModuleConfigured(RingSsoAuthScheme.class);
  }

  @Override
  public void fillModel(@NotNull Map<String, Object> model, @NotNull HttpServletRequest request) {
    // The URL gains relogin=true when RingLoginController.setErrorFlag was called earlier on this
    // same request.
    model.put("ringForceLoginUrl", RingLoginController.getForceLoginUrl(request));
    model.put("loginUrlLinkText", myRingSettings.getLoginPageLinkText());
  }
}
