/*
 * Checks how the plugin reads, watches, validates and writes hub-config.properties, and how it
 * reports Hub status. Every test shares one host and Hub started through StandIns. The properties
 * file's bytes are captured once after startup and written back after each test, followed by
 * RingManager.update(), so each test starts from the same settings whatever it changed. Most
 * changes go through StandIns.changeSetting, which rewrites the file and notifies the plugin at
 * once; fileEditIsPickedUpByTheWatcher instead writes the file without notifying and polls.
 */
package com.jetbrains.teamcity.ring;

import com.jetbrains.teamcity.ring.web.auth.InvalidConfigurationException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import jetbrains.buildServer.serverSide.ServerSettings;
import jetbrains.buildServer.serverSide.auth.AccessDeniedException;
import jetbrains.buildServer.users.sync.SyncState;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.hub.HubData;

import static org.junit.jupiter.api.Assertions.*;

public class SettingsTest {
  private static StandIns ourStandIns;
  private static RingSettingsImpl ourSettings;
  private static File ourFile;
  private static byte[] ourOriginal;

  @BeforeAll
  static void start() throws Exception {
    ourStandIns = StandIns.start("", null);
    ourSettings = ourStandIns.bean(RingSettingsImpl.class);
    ourFile = new File(ourStandIns.configDir, "hub-config.properties");
    // Captured once after startup; restore() writes these bytes back after every test.
    ourOriginal = Files.readAllBytes(ourFile.toPath());
  }

  @AfterAll
  static void stop() throws Exception {
    ourStandIns.close();
  }

  @AfterEach
  void restore() throws Exception {
    Files.write(ourFile.toPath(), ourOriginal);
    // Makes the plugin reread the restored file immediately instead of waiting for the file
    // watcher.
    ourStandIns.bean(RingManager.class).update();
  }

  @Test
  void startCopiesDefaultsAndReadsSettings() {
    // Startup copies these default files into the config directory.
    assertTrue(new File(ourStandIns.configDir, "_auth/hub.xml").isFile());
    assertTrue(new File(ourStandIns.configDir, "hub-config.properties.dist").isFile());
    assertEquals(ourStandIns.hub.getUrl(), ourSettings.getHubBaseUrl());
    assertEquals(StandIns.SERVICE_ID, ourSettings.getServiceId().getId());
    // With the valid service id and secret, synchronization is not disabled.
    assertNotEquals(SyncState.DISABLED, ourStandIns.bean(RingManager.class).getState());
  }

  @Test
  void fileEditIsPickedUpByTheWatcher() throws Exception {
    // Written directly without update(), so only the file watcher can make the plugin notice; user
    // sync off and an unverified service should end in DISABLED.
    StandIns.write(ourFile, "hub.url=" + ourStandIns.hub.getUrl() + "\nhub.service.id=unverified-service\nhub.service.secret=unverified-secret\n" +
                            "teamcity.options.users.synchronize=false\n");
    RingManager manager = ourStandIns.bean(RingManager.class);
    // Polls every 200 ms for up to 20 s; the assertion after the loop reports a timeout.
    for (long end = System.currentTimeMillis() + 20000; manager.getState() != SyncState.DISABLED && System.currentTimeMillis() < end; ) Thread.sleep(200);
    assertEquals(SyncState.DISABLED, manager.getState());
    assertEquals("unverified-service", ourSettings.getServiceId().getId());
    assertEquals("Service is not verified", provider().getActualHubStatus().getStatusMessage());
  }

  @Test
  void internalOptionsFromHostProperties() throws Exception {
    File file = new File(ourStandIns.configDir, "internal.properties");
    // "soon" is no number, so the sync period falls back to 60; once the system property 5 is set
    // it wins over the file's value.
    StandIns.write(file, "teamcity.hubPlugin.federation.enabled=true\nteamcity.hubPlugin.syncPeriodInSeconds=soon\n");
    System.setProperty("teamcity.hubPlugin.header.enabled", "true");
    try {
      assertTrue(InternalOptions.isFederationFeatureEnabled());
      assertTrue(InternalOptions.isRingHeaderEnabled());
      assertEquals(60, InternalOptions.getSyncPeriodInSeconds());
      System.setProperty("teamcity.hubPlugin.syncPeriodInSeconds", "5");
      assertEquals(5, InternalOptions.getSyncPeriodInSeconds());
    } finally {
      // The file and both system properties are removed even on failure, since they would affect
      // the other tests.
      file.delete();
      System.clearProperty("teamcity.hubPlugin.header.enabled");
      System.clearProperty("teamcity.hubPlugin.syncPeriodInSeconds");
    }
  }

  @Test
  void hubStatusIsCachedUntilReset() throws Exception {
    // getActualHubStatus asks Hub now; the valid status still warns about cleartext because the
    // Hub URL is plain http.
    HubStatus ok = provider().getActualHubStatus();
    assertNull(ok.getErrorMessage(), ok.getMessage());
    assertTrue(ok.getWarnings().get(0).contains("cleartext"), ok.getWarnings().toString());
    ourStandIns.changeSetting("hub.service.secret", "wrong");
    // After the secret changes, getHubStatus still returns the very same cached object until
    // resetHubStatusCache is called.
    assertSame(ok, provider().getHubStatus());
    provider().resetHubStatusCache();
    assertEquals("Wrong service secret", provider().getHubStatus().getStatusMessage());
  }

  @Test
  void hubStatusReportsEachProblem() throws Exception {
    // The wrong secret is set first, then each assertStatus call changes one more key, so every
    // step shows the error that takes precedence over the ones still present.
    ourStandIns.changeSetting("hub.service.secret", "wrong");
    // An unknown service id reports "not registered" even though the secret is also wrong.
    assertStatus("TeamCity Hub service is not registered", "Service is not registered", "hub.service.id", "no-such-service");
    ourStandIns.changeSetting("hub.service.id", "unverified-service");
    assertStatus("TeamCity Hub service is not verified", "Service is not verified", "hub.service.secret", "unverified-secret");
    ourStandIns.changeSetting("hub.service.id", StandIns.SERVICE_ID);
    ServerSettings server = ourStandIns.bean(ServerSettings.class);
    server.setRootUrl("http://elsewhere.example.com");
    try {
      // A server root URL that differs from the one Hub knows sets isUrlDoesNotMatch; the root is
      // restored in finally because other tests compare against the host URL.
      assertTrue(assertStatus("TeamCity Server URL: http://elsewhere.example.com differs", null, "hub.service.secret", StandIns.SERVICE_SECRET).isUrlDoesNotMatch());
    } finally {
      server.setRootUrl(ourStandIns.host.getUrl());
    }
    // freePort returns a port with nothing listening once its socket closes, so connecting to Hub
    // fails.
    assertStatus("Hub settings are invalid: Cannot connect to Hub", "Cannot connect to Hub", "hub.url", "http://127.0.0.1:" + freePort());
    // A value that is not a URL and an empty value each give their own error, with no status
    // message checked.
    assertStatus("Invalid Hub URL (no url)", null, "hub.url", "no url");
    assertStatus("Hub URL is not specified", null, "hub.url", "");
  }

  @Test
  void adminChangesSettingsFromCode() throws Exception {
    // The same Hub reached as localhost, so the URL differs in text from the saved one and the
    // save is visible.
    String url = ourStandIns.hub.getUrl().replace("127.0.0.1", "localhost");
    ourStandIns.runAs(ourStandIns.users().findUserAccount(null, "admin"), () -> {
      ourSettings.setBaseUrl(url);
      // Turning all ten sync options off leaves synchronization DISABLED.
      ourSettings.setSyncOptions(false, false, false, false, false, false, false, false, false, false);
    });
    String saved = new String(Files.readAllBytes(ourFile.toPath()), "UTF-8");
    // Properties.store escapes ':' as "\:", so the URL is looked for in escaped form.
    assertTrue(saved.contains("teamcity.options.users.synchronize=false") && saved.contains(url.replace(":", "\\:")), saved);
    assertEquals(url, ourSettings.getHubBaseUrl());
    assertEquals(SyncState.DISABLED, ourStandIns.bean(RingManager.class).getState());
  }

  @Test
  void settingChangesRefused() throws Exception {
    String url = ourStandIns.hub.getUrl();
    ourStandIns.runAs(ourStandIns.users().findUserAccount(null, "alice"), () ->
      assertThrows(AccessDeniedException.class, () -> ourSettings.setBaseUrl("http://localhost:1")));
    ourStandIns.runAs(ourStandIns.users().findUserAccount(null, "admin"), () -> {
      // An unreachable Hub URL is rejected with InvalidConfigurationException and the previous URL
      // stays in effect.
      assertThrows(InvalidConfigurationException.class, () -> ourSettings.setBaseUrl("http://127.0.0.1:" + freePort()));
      assertEquals(url, ourSettings.getHubBaseUrl());
      long stamp = ourFile.lastModified();
      Files.delete(ourFile.toPath());
      // Replacing the file with a directory of the same timestamp makes the save throw
      // IOException; finally puts the original file back.
      ourFile.mkdir();
      ourFile.setLastModified(stamp);
      try {
        assertThrows(IOException.class, () -> ourSettings.setBaseUrl(url.replace("127.0.0.1", "localhost")));
      } finally {
        ourFile.delete();
        Files.write(ourFile.toPath(), ourOriginal);
      }
    });
    // After both refusals, the settings and the Hub client still use the original URL.
    assertEquals(url, ourSettings.getHubBaseUrl());
    assertEquals(url, ourSettings.getHubClient().getBaseUrl());
  }

  @Test
  void registersAndUpdatesTheService() throws Exception {
    String login = "/hubPlugin/login.html", token = "/hubPlugin/accessToken.html", alt = "http://alt.example.com";
    ServiceJSON created = (ServiceJSON)TeamCityHubServiceUtil.createNewTeamCityHubService(ourSettings, "http://127.0.0.1:1", Collections.singleton(alt));
    HubData.Service service = ourStandIns.hub.getData().service(created.getId());
    assertEquals("http://127.0.0.1:1", service.homeUrl);
    // The service gets the home URL, then the login and accessToken pages for the home URL and for
    // each extra URL in that order.
    assertEquals(Arrays.asList("http://127.0.0.1:1" + login, "http://127.0.0.1:1" + token, alt + login, alt + token), service.redirectUris);

    service = ourStandIns.hub.getData().service(StandIns.SERVICE_ID);
    service.homeUrl = "http://old.example.com";
    // Starting from a stale home with [old+login, alt+token], the update must give the host root
    // as home and [root+login, root+token, alt+login, alt+token]: the old home's URIs are dropped
    // and alt gets both pages.
    service.redirectUris = Arrays.asList(service.homeUrl + login, alt + token);
    TeamCityHubServiceUtil.updateTeamCityHubService(ourSettings, ourStandIns.bean(ServerSettings.class));
    String root = ourStandIns.host.getUrl();
    assertEquals(root, service.homeUrl);
    assertEquals(Arrays.asList(root + login, root + token, alt + login, alt + token), service.redirectUris);
  }

  @Test
  void serviceRegistrationForbidden() {
    HubData data = ourStandIns.hub.getData();
    // Hub is made to refuse anonymous service creation, which must surface as
    // AccessForbiddenException; finally allows it again for the other tests.
    data.anonymousServiceCreate = false;
    try {
      assertThrows(AccessForbiddenException.class, () -> TeamCityHubServiceUtil.createNewTeamCityHubService(ourSettings, "http://127.0.0.1:1", Collections.emptySet()));
    } finally {
      data.anonymousServiceCreate = true;
    }
  }

  @NotNull
  private static HubStatusProvider provider() {
    return ourStandIns.bean(HubStatusProvider.class);
  }

  @NotNull
  private static HubStatus assertStatus(@NotNull String error, String statusMessage, @NotNull String key, @NotNull String value) throws Exception {
    ourStandIns.changeSetting(key, value);
    HubStatus status = provider().getActualHubStatus();
    assertTrue(String.valueOf(status.getErrorMessage()).startsWith(error), status.getErrorMessage());
    if (statusMessage != null) assertEquals(statusMessage, status.getStatusMessage());
    return status;
  }

  /**
   * Binding port 0 lets the OS pick a free port, which is free again as soon as the socket closes.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
