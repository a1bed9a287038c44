package com.jetbrains.teamcity.ring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.jetbrains.teamcity.ring.sync.accounts.RingFetcher;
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
    // Synchronization starts off; failedSyncIsReportedOnce turns it on for itself and off again.
    ourStandIns = StandIns.start("teamcity.options.users.synchronize=false\n", null);
  }

  @AfterAll
  static void stop() throws Exception {
    ourStandIns.close();
  }

  @Test
  void hubIdsLinkToEditPagesAndProfiles() throws Exception {
    String base = ourStandIns.host.getUrl();
    String hubId = RING_ID_PROPERTY.getKey();
    StandIns.Browser admin = ourStandIns.browser();
    admin.login(base, "admin", "admin");
    // Saving a Hub id on user 2 (alice) renders a link to that user on Hub.
    assertTrue(admin.post(base + "/admin/editUser.html?userId=2", hubId, "user-alice").body.contains(ourStandIns.hub.getUrl() + "/users/user-alice"));
    // The same id on user 3 is refused with the name of its holder, and bob's property stays
    // unset.
    assertTrue(admin.post(base + "/admin/editUser.html?userId=3", hubId, "user-alice").body.contains("is already used by user alice"));
    assertNull(ourStandIns.users().findUserAccount(null, "bob").getPropertyValue(RING_ID_PROPERTY));
    // Groups follow the same rules as users: a saved id links to the group on Hub and a duplicate
    // on QA is refused.
    String groupPage = admin.post(base + "/admin/editGroup.html?groupCode=DEVELOPERS", hubId, "group-developers").body;
    assertTrue(groupPage.contains(ourStandIns.hub.getUrl() + "/groups/group-developers"), groupPage);
    assertTrue(admin.post(base + "/admin/editGroup.html?groupCode=QA", hubId, "group-developers").body.contains("is already used by group DEVELOPERS"));

    StandIns.Browser visitor = ourStandIns.browser();
    // An anonymous visitor is sent to the login page; after logging in the visitor ends on alice's
    // page, so the upper-case id still finds user-alice.
    assertEquals(base + "/login.html", visitor.get(base + "/hubPlugin/user.html?id=USER-ALICE").location);
    assertTrue(visitor.follow(visitor.login(base, "admin", "admin")).body.contains("alice (Alice"));
    assertTrue(admin.get(base + "/hubPlugin/user.html?id=user-carol").body.contains("User not found"));
    assertTrue(admin.get(base + "/hubPlugin/user.html").body.contains("not specified"));
    // The group page redirects to the DEVELOPERS group; the /ring/ paths answer like the
    // /hubPlugin/ ones.
    assertTrue(admin.follow(admin.get(base + "/hubPlugin/group.html?id=group-developers")).body.contains("\"group\">DEVELOPERS"));
    assertTrue(admin.get(base + "/ring/group.html?id=group-frontend").body.contains("User group not found"));
    assertTrue(admin.get(base + "/ring/group.html").body.contains("not specified"));

    StandIns.Browser browser = ourStandIns.browser();
    browser.login(base, "alice", "alice");
    // A non-admin gets 403 both on the lookup page and on the edit form.
    assertEquals(403, browser.get(base + "/hubPlugin/user.html?id=user-alice").status);
    assertEquals(403, browser.post(base + "/admin/editUser.html?userId=3", hubId, "user-bob").status);
  }

  @Test
  void fetcherSkipsBannedUsersThoseWithoutMatchValueAndUnfetchedMembers() throws Exception {
    // The users filter admits mallory, alice and bob, yet with the ldapUsername policy only
    // alice's LDAP name asmith comes back.
    ourStandIns.changeSetting("hub.users.filter", "login: mallory or login: alice or login: bob");
    ourStandIns.changeSetting("hub.groups.filter", "not name: Frontend");
    ourStandIns.changeSetting("match.user.policy", "ldapUsername");
    RemoteData data = ourStandIns.bean(RingFetcher.class).fetchData();
    assertEquals(Collections.singletonList("asmith"), usernames(data));
    // The developers group lists only user-alice as member and no subgroups, and three groups are
    // fetched in all.
    RemoteData.Group developers = data.getGroups().stream().filter(g -> g.getRemoteId().equals("group-developers")).findFirst().get();
    assertEquals(Collections.singletonList("user-alice"), new ArrayList<String>(developers.getUserRemoteIds()));
    assertTrue(developers.getSubgroupRemoteIds().isEmpty());
    assertEquals(3, data.getGroups().size());
    // Under verifiedEmail the same user is named by her verified email.
    ourStandIns.changeSetting("match.user.policy", "verifiedEmail");
    assertEquals(Collections.singletonList("alice@example.com"), usernames(ourStandIns.bean(RingFetcher.class).fetchData()));
    // Puts back the default policy and empty filters for later tests.
    ourStandIns.changeSetting("match.user.policy", "username");
    ourStandIns.changeSetting("hub.groups.filter", "");
    ourStandIns.changeSetting("hub.users.filter", "");
  }

  @Test
  void failedSyncIsReportedOnce() throws Exception {
    RingManager manager = ourStandIns.bean(RingManager.class);
    // The filter "(" makes each sync run fail.
    ourStandIns.changeSetting("hub.users.filter", "(");
    ourStandIns.changeSetting("teamcity.options.users.synchronize", "true");
    // Two runs, each awaited up to 100 times 100 ms (10 s) while still SCHEDULED; the failure must
    // still appear once in the statistics.
    for (int i = 0; i < 2; i++) {
      manager.triggerSynchronization();
      for (int j = 0; j < 100 && manager.getState() == SyncState.SCHEDULED; j++) Thread.sleep(100);
    }
    assertEquals(1, manager.getStatistics().getErrors().size(), manager.getStatistics().getErrors().toString());
    ourStandIns.changeSetting("teamcity.options.users.synchronize", "false");
    ourStandIns.changeSetting("hub.users.filter", "");
  }

  @NotNull
  private static List<String> usernames(@NotNull RemoteData data) {
    List<String> result = new ArrayList<String>();
    for (RemoteData.User user : data.getUsers()) result.add(user.getUsername());
    return result;
  }
}
