/*
 * Groups the server services that plugin settings pages use and offers two ways to register a
 * controller. Both add a permission checker for a path to the authorization interceptor before
 * registering the controller on that same path. The second builds its checker from
 * RingUtil.canChangeRingSettings and a denial message. getResourcePath maps a relative path into
 * the plugin's resources, as BaseAliasItemHealthItemPageExtension does for its JSP.
 */
package com.jetbrains.teamcity.ring.web.settings;

import com.jetbrains.teamcity.ring.RingUtil;

import jetbrains.buildServer.controllers.AuthorizationInterceptor;
import jetbrains.buildServer.controllers.RequestPermissionsChecker;
import jetbrains.buildServer.serverSide.auth.AccessDeniedException;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.WebControllerManager;

import org.jetbrains.annotations.NotNull;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Bundles what the plugin's settings pages need: page places, resource paths and controller
 * registration behind a permission check.
 */
public class RingSettingsPageContext {
  @NotNull private final PagePlaces myPagePlaces;
  @NotNull private final PluginDescriptor myPluginDescriptor;
  @NotNull private final WebControllerManager myWebControllerManager;
  @NotNull private final AuthorizationInterceptor myAuthorizationInterceptor;

  public RingSettingsPageContext(@NotNull PagePlaces pagePlaces,
                                 @NotNull PluginDescriptor pluginDescriptor,
                                 @NotNull WebControllerManager webControllerManager,
                                 @NotNull AuthorizationInterceptor authorizationInterceptor) {
    myPagePlaces = pagePlaces;
    myPluginDescriptor = pluginDescriptor;
    myWebControllerManager = webControllerManager;
    myAuthorizationInterceptor = authorizationInterceptor;
  }

  @NotNull
  public PagePlaces getPagePlaces() {
    return myPagePlaces;
  }

  @NotNull
  public String getResourcePath(@NotNull String relativePath) {
    return myPluginDescriptor.getPluginResourcesPath(relativePath);
  }

  public void registerController(@NotNull String path, @NotNull RequestPermissionsChecker permissionsChecker, @NotNull Controller controller) {
    // Adding the checker first means the controller is never registered for a path that has no
    // checker yet.
    myAuthorizationInterceptor.addPathBasedPermissionsChecker(path, permissionsChecker);
    myWebControllerManager.registerController(path, controller);
  }

  /**
   * Only users who may change the Hub settings (global CHANGE_SERVER_SETTINGS) reach the controller;
   * others are refused with the given message.
   */
  public void registerController(@NotNull String path, @NotNull String accessDeniedMessage, @NotNull Controller controller) {
    // The checker receives the caller's authority holder and the request. It ignores the request
    // and either returns normally or throws AccessDeniedException with the given message.
    registerController(path, (authorityHolder, request) -> {
      if (!RingUtil.canChangeRingSettings(authorityHolder)) {
        throw new AccessDeniedException(authorityHolder, accessDeniedMessage);
      }
    }, controller);
  }
}
