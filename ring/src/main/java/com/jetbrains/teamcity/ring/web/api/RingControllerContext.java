/*
 * Groups the build server, the web controller manager, the ring settings and the CORS origins
 * provider given to the constructor, and hands each one back through a getter. HubProxyController
 * takes one of these and passes it to its base controller, so a single object carries the shared
 * dependencies. Each field is final and set once in the constructor, so the getters always return
 * the same instances.
 */
package com.jetbrains.teamcity.ring.web.api;

import com.jetbrains.teamcity.ring.RingSettings;
import com.jetbrains.teamcity.ring.sync.data.services.cors.RingCorsOriginsProvider;

import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.web.openapi.WebControllerManager;

import org.jetbrains.annotations.NotNull;

public class RingControllerContext {

  @NotNull
  private final SBuildServer myServer;
  @NotNull
  private final WebControllerManager myWebControllerManager;
  @NotNull
  private final RingSettings myRingSettings;
  @NotNull
  private final RingCorsOriginsProvider myRingCorsOriginsProvider;

  public RingControllerContext(@NotNull final SBuildServer server,
                               @NotNull final WebControllerManager webControllerManager,
                               @NotNull final RingSettings ringSettings,
                               @NotNull final RingCorsOriginsProvider ringCorsOriginsProvider) {
    myServer = server;
    myWebControllerManager = webControllerManager;
    myRingSettings = ringSettings;
    myRingCorsOriginsProvider = ringCorsOriginsProvider;
  }

  @NotNull
  public SBuildServer getServer() {
    return myServer;
  }


  @NotNull
  public WebControllerManager getWebControllerManager() {
    return myWebControllerManager;
  }

  @NotNull
  public RingSettings getRingSettings() {
    return myRingSettings;
  }

  @NotNull
  public RingCorsOriginsProvider getRingCorsOriginsProvider() {
    return myRingCorsOriginsProvider;
  }
}
