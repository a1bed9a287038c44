package com.jetbrains.teamcity.ring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.jetbrains.teamcity.ring.sync.accounts.RingFetcher;
import jetbrains.buildServer.groups.impl.UserGroupManagerImpl;
import jetbrains.buildServer.serverSide.UserAuthSettingsPluginsRegistry;
import jetbrains.buildServer.serverSide.UserPropertyInfo;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.sync.RemoteData;
import jetbrains.buildServer.users.sync.SyncState;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.jetbrains.teamcity.ring.RingConstants.RING_ID_PROPERTY;
import static org.junit.jupiter.api.Assertions.*;

public class HubAccountsTest {
  private static StandIns ourStandIns;

  @BeforeAll
  static void start() throws Exception {
    ourStandIns = StandIns.start("teamcity.options.users.synchronize=false\n", null);
  }

  @AfterAll
  static void stop() throws Exception {
    ourStandIns.close();
  }

  @Test
  void hubIdsLinkToEditPagesAndProfiles() throws Exception {
    SUser alice = ourStandIns.users().findUserAccount(null, "alice");
    alice.setUserProperty(RING_ID_PROPERTY, "user-alice");
    ourStandIns.bean(UserGroupManagerImpl.class).findUserGroupByKey("DEVELOPERS").setGroupProperty(RING_ID_PROPERTY, "group-developers");
    String base = ourStandIns.host.getUrl();
    StandIns.Browser admin = ourStandIns.browser();
    admin.login(base, "admin", "admin");
    assertTrue(admin.follow(admin.get(base + "/hubPlugin/user.html?id=USER-ALICE")).body.contains("alice (Alice"));
    assertTrue(admin.get(base + "/hubPlugin/user.html?id=user-carol").body.contains("User not found"));
    assertTrue(admin.get(base + "/hubPlugin/user.html").body.contains("not specified"));
    assertTrue(admin.follow(admin.get(base + "/hubPlugin/group.html?id=group-developers")).body.contains("\"group\">DEVELOPERS"));
    assertTrue(admin.get(base + "/ring/group.html?id=group-frontend").body.contains("User group not found"));
    assertTrue(admin.get(base + "/ring/group.html").body.contains("not specified"));

    StandIns.Browser browser = ourStandIns.browser();
    browser.login(base, "alice", "alice");
    assertEquals(403, browser.get(base + "/hubPlugin/user.html?id=user-alice").status);

    UserPropertyInfo hubId = ourStandIns.bean(UserAuthSettingsPluginsRegistry.class).getUserAuthSettingsPlugins("JetBrains-Hub").get(0).getProperties().get(0);
    assertEquals(ourStandIns.hub.getUrl() + "/users/user-alice", hubId.getLinkProvider().getLink("user-alice"));
    assertNull(hubId.getValidators()[0].validate("user-alice", alice));
    assertNotNull(hubId.getValidators()[0].validate("user-alice", ourStandIns.users().findUserAccount(null, "bob")));
  }

  @Test
  void fetcherSkipsBannedUsersThoseWithoutMatchValueAndUnfetchedMembers() throws Exception {
    ourStandIns.changeSetting("hub.users.filter", "login: mallory or login: alice or login: bob");
    ourStandIns.changeSetting("hub.groups.filter", "not name: Frontend");
    ourStandIns.changeSetting("match.user.policy", "ldapUsername");
    RemoteData data = ourStandIns.bean(RingFetcher.class).fetchData();
    assertEquals(Collections.singletonList("asmith"), usernames(data));
    RemoteData.Group developers = data.getGroups().stream().filter(g -> g.getRemoteId().equals("group-developers")).findFirst().get();
    assertEquals(Collections.singletonList("user-alice"), new ArrayList<String>(developers.getUserRemoteIds()));
    assertTrue(developers.getSubgroupRemoteIds().isEmpty());
    assertEquals(3, data.getGroups().size());
    ourStandIns.changeSetting("match.user.policy", "verifiedEmail");
    assertEquals(Collections.singletonList("alice@example.com"), usernames(ourStandIns.bean(RingFetcher.class).fetchData()));
    ourStandIns.changeSetting("match.user.policy", "username");
    ourStandIns.changeSetting("hub.groups.filter", "");
    ourStandIns.changeSetting("hub.users.filter", "");
  }

  @Test
  void failedSyncIsReportedOnce() throws Exception {
    RingManager manager = ourStandIns.bean(RingManager.class);
    ourStandIns.changeSetting("hub.users.filter", "(");
    for (int i = 0; i < 2; i++) {
      manager.triggerSynchronization();
      for (int j = 0; j < 100 && manager.getState() == SyncState.SCHEDULED; j++) Thread.sleep(100);
    }
    assertEquals(1, manager.getStatistics().getErrors().size(), manager.getStatistics().getErrors().toString());
    ourStandIns.changeSetting("hub.users.filter", "");
  }

  @NotNull
  private static List<String> usernames(@NotNull RemoteData data) {
    List<String> result = new ArrayList<String>();
    for (RemoteData.User user : data.getUsers()) result.add(user.getUsername());
    return result;
  }
}
