/*
 * Runs the export page end to end on a server and Hub started by StandIns, with user
 * synchronization off and the two login modules given to StandIns.authConfig. One test exports the
 * Developers group with its users and subgroups. It checks the accounts that appear in Hub and the
 * Hub IDs written back, and that a second export adds no users and drops the group from the
 * dialog. The other test checks each validation message, a failure caused by a wrong service
 * secret, a refused export, and a 403 for a user without the permission. Both tests share one
 * server, so anything one creates stays for the other.
 */
package com.jetbrains.teamcity.ring;

import jetbrains.buildServer.groups.UserGroupManager;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.hub.HubData;

import static org.junit.jupiter.api.Assertions.*;

public class ExportTest {
  private static final String EXPORT = "/hubPlugin/export.html";
  private static StandIns ourStandIns;
  private static String ourUrl;

  @BeforeAll
  static void start() throws Exception {
    ourStandIns = StandIns.start("teamcity.options.users.synchronize=false\n", StandIns.authConfig(false, "Default", "JetBrains-Hub"));
    ourUrl = ourStandIns.host.getUrl();
  }

  @AfterAll
  static void stop() throws Exception {
    ourStandIns.close();
  }

  @Test
  void exportCreatesGroupWithUsersAndSubgroupsInHubAndWritesTheirIdsBack() throws Exception {
    UserGroupManager groups = ourStandIns.bean(UserGroupManager.class);
    // LINKED already carries a Hub ID, so the dialog must not offer it; the assertion below checks
    // that it is absent.
    groups.createUserGroup(null, "LINKED", "Linked", null).setGroupProperty(RingConstants.RING_ID_PROPERTY, "group-testers");
    StandIns.Browser admin = admin();
    String dialog = admin.get(ourUrl + EXPORT).body;
    // The expected counts assume the users and groups that the test server starts with.
    assertTrue(dialog.contains("Developers: 3 users, 2 groups without a Hub ID"), dialog);
    assertFalse(dialog.contains("Linked"), dialog);

    // The response body is scanned for "error", so any error text in it fails the test.
    assertFalse(export(admin, "exportUserGroupKey", "DEVELOPERS", "exportUsers", "true", "exportUserGroups", "true").contains("error"));
    HubData hub = ourStandIns.hub.getData();
    // Each exported account must now carry a Hub ID property that names an existing user or group
    // in the Hub data.
    HubData.User alice = hub.user(ourStandIns.users().findUserAccount(null, "alice").getPropertyValue(RingConstants.RING_ID_PROPERTY));
    HubData.User bob = hub.user(ourStandIns.users().findUserAccount(null, "bob").getPropertyValue(RingConstants.RING_ID_PROPERTY));
    HubData.User dave = hub.user(ourStandIns.users().findUserAccount(null, "dave").getPropertyValue(RingConstants.RING_ID_PROPERTY));
    HubData.Group developers = hub.group(groups.findUserGroupByKey("DEVELOPERS").getPropertyValue(RingConstants.RING_ID_PROPERTY));
    HubData.Group qa = hub.group(groups.findUserGroupByKey("QA").getPropertyValue(RingConstants.RING_ID_PROPERTY));
    assertEquals("alice bob dave Developers QA", alice.login + " " + bob.login + " " + dave.login + " " + developers.name + " " + qa.name);
    // Checks memberships: alice's first group is Developers, bob's is QA, and QA is the first
    // subgroup of Developers.
    assertEquals(developers.id + " " + qa.id + " " + qa.id, alice.groups.get(0) + " " + bob.groups.get(0) + " " + developers.subgroups.get(0));

    // Exporting the same group again must not add Hub users. Afterwards the dialog no longer lists
    // Developers, since nothing in it lacks a Hub ID.
    int users = hub.users.size();
    assertFalse(export(admin, "exportUserGroupKey", "DEVELOPERS", "exportUsers", "true", "exportUserGroups", "true").contains("error"));
    assertEquals(users, hub.users.size());
    assertFalse(admin.get(ourUrl + EXPORT).body.contains("Developers:"));
  }

  @Test
  void exportReportsEachMissingChoiceAndHubErrorAndNeedsThePermission() throws Exception {
    StandIns.Browser admin = admin();
    assertTrue(export(admin, "exportUsers", "true").contains("User group to export is not specified"));
    assertTrue(export(admin, "exportUserGroupKey", "NOPE", "exportUsers", "true").contains("User group does not exist"));
    assertTrue(export(admin, "exportUserGroupKey", "QA").contains("Select members to export"));
    HubData.Service service = ourStandIns.hub.getData().service(StandIns.SERVICE_ID);
    int users = ourStandIns.hub.getData().users.size();
    // With a wrong secret, Hub rejects the service. The finally block restores the secret for the
    // later checks, and the user count proves that nothing was created in the meantime.
    service.secret = "wrong";
    try {
      assertTrue(export(admin, "exportUserGroupKey", "QA", "exportUsers", "true").contains("<error id=\"export\">Failed to export data to Hub: "));
    } finally {
      service.secret = StandIns.SERVICE_SECRET;
    }
    assertEquals(users, ourStandIns.hub.getData().users.size());
    UserGroupManager groups = ourStandIns.bean(UserGroupManager.class);
    // GONE, a subgroup of LOST, is given the Hub ID property "group-gone". The test expects Hub to
    // refuse when the subgroups of LOST are exported.
    groups.createUserGroup(groups.createUserGroup(null, "LOST", "Lost", null), "GONE", "Gone", null).setGroupProperty(RingConstants.RING_ID_PROPERTY, "group-gone");
    assertTrue(export(admin, "exportUserGroupKey", "LOST", "exportUserGroups", "true").contains("<error id=\"export\">Hub refused the export: "));

    StandIns.Browser alice = ourStandIns.browser();
    alice.login(ourUrl, "alice", "alice");
    // alice lacks the permission to export, so both reading and posting the page give 403.
    assertEquals(403, alice.get(ourUrl + EXPORT).status);
    assertEquals(403, alice.post(ourUrl + EXPORT, "exportUserGroupKey", "QA", "exportUsers", "true").status);
  }

  @NotNull
  private static StandIns.Browser admin() throws Exception {
    StandIns.Browser browser = ourStandIns.browser();
    browser.login(ourUrl, "admin", "admin");
    return browser;
  }

  /**
   * form holds field names and values in turn.
   */
  @NotNull
  private static String export(@NotNull StandIns.Browser browser, @NotNull String... form) throws Exception {
    return browser.post(ourUrl + EXPORT, form).body;
  }
}
