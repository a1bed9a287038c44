/*
 * Registers and updates the TeamCity service record in Hub. Both public methods build the record
 * through createTeamCityServiceJSON, which sets the home URL, user and group URI patterns,
 * redirect URIs for every known TeamCity root URL, version text and an embedded icon. Creation
 * sends a record with a name. An update first reads the stored home URL and redirect URIs,
 * recovers the other root URLs from the redirect URIs and leaves out the old home URL. It then
 * overwrites the record using the server's current root URL, without setting a name.
 */
package com.jetbrains.teamcity.ring;

import com.intellij.hub.core.data.uri.DataURI;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.teamcity.ring.web.RingUserGroupPageController;
import com.jetbrains.teamcity.ring.web.RingUserPageController;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.ForbiddenException;

import jetbrains.buildServer.serverSide.ServerSettings;
import jetbrains.buildServer.version.ServerVersionHolder;
import jetbrains.buildServer.version.ServerVersionInfo;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TeamCityHubServiceUtil {

  @NotNull
  private static final Logger LOG = RingConstants.LOG;
  @NotNull
  private static final String TEAMCITY_APP_NAME = "TeamCity";

  /**
   * Each TeamCity root URL gets one redirect URI per path listed here, and
   * updateTeamCityHubService reverses this by stripping these same suffixes, so changing the list
   * affects both directions.
   */
  private static final String[] REDIRECT_PATHS = {
    "/hubPlugin/login.html",
    "/hubPlugin/accessToken.html"};

  @NotNull
  public static Service createNewTeamCityHubService(@NotNull final RingSettingsEx ringSettings,
                                                    @NotNull final String rootUrl,
                                                    @NotNull final Set<String> additionalUrls) throws AccessForbiddenException {
    // A Hub ForbiddenException becomes the checked AccessForbiddenException; any other runtime
    // failure is logged and rethrown unchanged.
    try {
      return ringSettings.getHubClient().getAccountsClient().getServiceClient()
        .createService(createTeamCityServiceJSON(rootUrl, additionalUrls, true), null);
    } catch (ForbiddenException e) {
      LOG.warn("Failed to register service because guest login is banned in Hub");
      throw new AccessForbiddenException("Failed to register service because guest login is banned in Hub");
    } catch (RuntimeException e) {
      LOG.warnAndDebugDetails("Failed to create TeamCity service in Hub", e);
      throw e;
    }
  }

  /**
   * Every failure, including a null service ID or an unreachable Hub, is only logged, so the
   * caller cannot tell whether the update happened; if Hub returns no service, nothing is sent.
   */
  public static void updateTeamCityHubService(@NotNull final RingSettingsEx ringSettings,
                                              @NotNull final ServerSettings serverSettings) {
    try {
      // Only the home URL and redirect URIs are requested, because they are the only stored fields
      // the rebuilt record depends on.
      final ServiceJSON oldService = ringSettings.getAccountsClient().getServiceClient()
        .getService(ringSettings.getServiceId().getId(),
                    Partial.<ServiceJSON>service(Partial.Service.HOME_URL,
                                                 Partial.Service.REDIRECT_URIS));
      if (oldService != null) {
        final String homeUrl = oldService.getHomeUrl();
        final Set<String> additionalUrls = new HashSet<String>();

        // Collect the root URLs of other registered TeamCity addresses from their redirect URIs
        final Iterable<String> redirectUris = oldService.getRedirectUris();
        if (redirectUris != null) {
          for (String url : redirectUris) {
            String matchedPath = null;
            // A redirect URI "R/hubPlugin/login.html" yields the prefix "R", and
            // "R/hubPlugin/accessToken.html" yields the same "R", which the set keeps once; URIs
            // ending in neither path are dropped.
            for (String path: REDIRECT_PATHS) {
              if (url.endsWith(path)) {
                matchedPath = path;
                break;
              }
            }
            if (matchedPath != null) {
              final String prefix = url.substring(0, url.length() - matchedPath.length());
              additionalUrls.add(prefix);
            }
          }

          // The comparison is exact string equality, and the new root URL is added separately
          // later. If the server root URL has changed, the old home URL's redirect URIs are
          // therefore not carried over.
          if (homeUrl != null) {
            additionalUrls.remove(homeUrl);
          }
        }
        // Passing isNew false leaves the name unset in the update.
        ringSettings.getAccountsClient().getServiceClient().updateService(
          ringSettings.getServiceId().getId(), createTeamCityServiceJSON(serverSettings.getRootUrl(), additionalUrls, false));
      }
    } catch (Exception e) {
      LOG.warnAndDebugDetails("Failed to update TeamCity service in Hub", e);
    }
  }

  @NotNull
  private static ServiceJSON createTeamCityServiceJSON(@NotNull String serverRootUrl,
                                                       @NotNull final Set<String> additionalUrls,
                                                       boolean isNew) {
    final ServiceJSON serviceJSON = new ServiceJSON();

    if (isNew) {
      serviceJSON.setName(TEAMCITY_APP_NAME);
    }
    serviceJSON.setHomeUrl(serverRootUrl);
    serviceJSON.setUserUriPattern(serverRootUrl + RingUserPageController.getRingUserUriPattern());
    serviceJSON.setGroupUriPattern(serverRootUrl + RingUserGroupPageController.getRingUserGroupUriPattern());

    final List<String> redirectUris = new ArrayList<String>();
    // The current root URL's redirect URIs come first, followed by the additional roots in HashSet
    // iteration order, which is unspecified.
    addRedirectUris(serverRootUrl, redirectUris);
    for (String additionalTeamCityRootUrl: additionalUrls) {
      addRedirectUris(additionalTeamCityRootUrl, redirectUris);
    }

    serviceJSON.setRedirectUris(redirectUris);
    serviceJSON.setApplicationName(TEAMCITY_APP_NAME);
    serviceJSON.setVendor("JetBrains");
    serviceJSON.setVersion(getTeamCityVersion());
    serviceJSON.setIconUrl(getTeamCityIconDataUri(serverRootUrl));

    return serviceJSON;
  }

  private static void addRedirectUris(@NotNull final String tcRootUrl,
                                      @NotNull final List<String> redirectUris) {
    for (String path: REDIRECT_PATHS) {
      redirectUris.add(tcRootUrl + path);
    }
  }

  @NotNull
  private static String getTeamCityVersion() {
    final ServerVersionInfo versionInfo = ServerVersionHolder.getVersion();
    // A display version "X" with build number "N" gives "X (build N)".
    return versionInfo.getDisplayVersion() + " (build " + versionInfo.getBuildNumber() + ")";
  }

  @Nullable
  private static String getTeamCityIconDataUri(@NotNull final String tcRootUrl) {
    try {
      // The icon is downloaded from the server's own root URL on every call, with caching
      // disabled. Any failure is logged and yields null, so the record is still built without an
      // icon.
      final URL iconUrl = new URL(tcRootUrl + "/img/icons/teamcity.svg");
      final URLConnection iconUrlConnection = iconUrl.openConnection();
      iconUrlConnection.setUseCaches(false);
      return new DataURI("image/svg+xml", iconUrlConnection.getInputStream()).getDataURI();
    } catch (Exception e) {
      LOG.warn("Failed to get TeamCity icon data URI: " + e.getMessage(), e);
      return null;
    }
  }
}
