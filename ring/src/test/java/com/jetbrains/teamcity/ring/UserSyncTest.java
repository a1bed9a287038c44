/*
 * Checks user and group synchronization from Hub on one host started with creation and assignment
 * options on, users with login bob filtered out and the group named Testers filtered out. A single
 * test runs in order through the first sync, an update picked up after triggerSynchronization, the
 * sync states as the two sync options are switched, and disabling sync by removing the Hub module
 * from the auth configuration. waitFor polls because synchronization runs in the background, while
 * state checks right after changeSetting or reload hold at once.
 */
package com.jetbrains.teamcity.ring;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import jetbrains.buildServer.groups.SUserGroup;
import jetbrains.buildServer.groups.impl.UserGroupManagerImpl;
import jetbrains.buildServer.serverSide.impl.auth.LoginConfigurationImpl;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.sync.SyncState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.jetbrains.teamcity.ring.RingConstants.RING_ID_PROPERTY;
import static org.junit.jupiter.api.Assertions.*;

public class UserSyncTest {
  private static StandIns ourStandIns;

  @BeforeAll
  static void start() throws Exception {
    ourStandIns = StandIns.start("teamcity.options.createUsers=true\nteamcity.options.groups.synchronize=true\nteamcity.options.createGroups=true\n" +
                                 "teamcity.options.assignUsers=true\nteamcity.options.addSubgroups=true\nhub.users.filter=not login: bob\nhub.groups.filter=not name: Testers\n", null);
  }

  @AfterAll
  static void stop() throws Exception {
    ourStandIns.close();
  }

  @Test
  void syncBringsFilteredUsersAndGroupsAndStopsWhenOff() throws Exception {
    RingManager manager = ourStandIns.bean(RingManager.class);
    // Waits until the first sync has created the developers group before checking users and
    // groups.
    waitFor(() -> group("group-developers") != null);
    assertEquals("user-alice", user("alice").getPropertyValue(RING_ID_PROPERTY));
    // bob exists locally but is filtered out, so he carries no Hub id.
    assertNull(user("bob").getPropertyValue(RING_ID_PROPERTY));
    SUser carol = user("carol");
    assertEquals("user-carol", carol.getPropertyValue(RING_ID_PROPERTY));
    SUserGroup frontend = group("group-frontend");
    assertEquals(Collections.singletonList(carol), frontend.getDirectUsers());
    // Membership and nesting are synced as well: carol is frontend's only member and frontend is
    // developers' only subgroup.
    assertEquals(Collections.singletonList(frontend), group("group-developers").getDirectSubgroups());
    assertNull(group("group-testers"));
    assertTrue(ourStandIns.users().findUsersByPropertyValue(RING_ID_PROPERTY, "guest", false).getUsers().isEmpty(), "Hub's guest is no local user");
    // Three groups were created in total, with the testers group excluded by the filter.
    assertEquals(3, manager.getStatistics().getGroupsCreated());
    assertEquals(SyncState.IDLE, manager.getState());

    ourStandIns.hub.getData().user("user-carol").name = "Carol Black";
    // The name changes only in Hub's data, so it reaches the local user only through a new sync.
    manager.triggerSynchronization();
    waitFor(() -> "Carol Black".equals(carol.getName()));
    assertTrue(manager.getStatistics().getUsersUpdated() > 0);

    // Users off with groups still on stays IDLE; with both off the state is DISABLED, and
    // switching users back on returns to IDLE and syncs the name changed meanwhile.
    ourStandIns.changeSetting("teamcity.options.users.synchronize", "false");
    assertEquals(SyncState.IDLE, manager.getState());
    ourStandIns.changeSetting("teamcity.options.groups.synchronize", "false");
    assertEquals(SyncState.DISABLED, manager.getState());
    ourStandIns.hub.getData().user("user-carol").name = "Carol White";
    ourStandIns.changeSetting("teamcity.options.users.synchronize", "true");
    assertEquals(SyncState.IDLE, manager.getState());
    waitFor(() -> "Carol White".equals(carol.getName()));

    File authConfig = new File(ourStandIns.configDir, "auth-config.xml");
    // An auth config with only the Default module disables sync; deleting the file and reloading
    // restores the preset, and sync becomes IDLE again.
    StandIns.write(authConfig, StandIns.authConfig(false, "Default"));
    ourStandIns.bean(LoginConfigurationImpl.class).reload();
    assertEquals(SyncState.DISABLED, manager.getState());
    assertTrue(authConfig.delete());
    ourStandIns.bean(LoginConfigurationImpl.class).reload();
    assertEquals(SyncState.IDLE, manager.getState());
  }

  @NotNull
  private static SUser user(@NotNull String username) {
    return ourStandIns.users().findUserAccount(null, username);
  }

  @Nullable
  private static SUserGroup group(@NotNull String hubId) {
    Collection<SUserGroup> groups = ourStandIns.bean(UserGroupManagerImpl.class).findUserGroupsByPropertyValue(RING_ID_PROPERTY, hubId, false);
    // The first group carrying that Hub id, or null if none does yet.
    return groups.isEmpty() ? null : groups.iterator().next();
  }

  private static void waitFor(@NotNull BooleanSupplier condition) throws InterruptedException {
    // Polls up to 100 times at 100 ms, about 10 s in all, then asserts the condition once more so
    // a timeout fails the test.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    assertTrue(condition.getAsBoolean());
  }
}
