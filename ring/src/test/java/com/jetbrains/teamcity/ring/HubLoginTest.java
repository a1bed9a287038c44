package com.jetbrains.teamcity.ring;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.buildServer.serverSide.impl.auth.LoginConfigurationImpl;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.SimplePropertyKey;
import jetbrains.buildServer.users.impl.UserModelImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.jetbrains.teamcity.ring.RingConstants.RING_ID_PROPERTY;
import static org.junit.jupiter.api.Assertions.*;

public class HubLoginTest {
  private static StandIns ourStandIns;
  private static UserModelImpl ourUsers;

  @BeforeAll
  static void start() throws Exception {
    ourStandIns = StandIns.start("", null);
    ourUsers = ourStandIns.users();
  }

  @AfterAll
  static void stop() throws Exception {
    ourStandIns.close();
  }

  @BeforeEach
  void reset() throws Exception {
    // Guest login off, user creation on.
    authConfig(false, true);
    ourStandIns.changeSetting("match.user.policy", "username");
    ourStandIns.changeSetting("hub.users.filter", "");
    // Iterates over a copy because accounts are removed inside the loop.
    for (SUser user : new ArrayList<SUser>(ourUsers.getAllUsers().getUsers())) {
      // Accounts with ids up to 4 are kept and only unlinked; any other account was created by a
      // test and is deleted.
      if (user.getId() > 4) ourUsers.removeUserAccount(user.getId());
      else ourUsers.findUserById(user.getId()).deleteUserProperty(RING_ID_PROPERTY);
    }
  }

  @Test
  void loginFormLogsInUserLinkedByHubId() throws Exception {
    // bob holds carol's Hub id, so signing in with carol's Hub credentials logs in bob.
    user("bob").setUserProperty(RING_ID_PROPERTY, "user-carol");
    assertEquals("bob", login("carol", "carol"));
  }

  @Test
  void aliasIdFindsUserAndRelinksIt() throws Exception {
    // An old upper-case alias id still finds bob, and the login relinks him to the current id
    // user-alice.
    user("bob").setUserProperty(RING_ID_PROPERTY, "USER-ALICE-OLD");
    assertEquals("bob", login("alice", "alice"));
    assertEquals("user-alice", user("bob").getPropertyValue(RING_ID_PROPERTY));
  }

  @Test
  void matchPolicies() throws Exception {
    // Under the username policy admin is matched by name and linked to user-admin on first login.
    assertEquals("admin", login("admin", "admin"));
    assertEquals("user-admin", user("admin").getPropertyValue(RING_ID_PROPERTY));
    user("alice").setUserProperty(RING_ID_PROPERTY, "user-other");
    // No login when the account matched by name already holds another Hub id.
    assertNull(login("alice", "alice"), "matched user holds another Hub ID");
    ourStandIns.changeSetting("match.user.policy", "ldapUsername");
    // Under ldapUsername carol's LDAP name cwhite selects the account with that name.
    ourUsers.createUserAccount(null, "cwhite");
    assertEquals("cwhite", login("carol", "carol"));
    assertNull(login("bob", "bob"), "no LDAP login in Hub");
    ourStandIns.changeSetting("match.user.policy", "verifiedEmail");
    // Two accounts share alice's verified email; the one created later, newer, is chosen.
    ourUsers.createUserAccount(null, "older").setUserProperty(new SimplePropertyKey("teamcity.protected.verified.email"), "alice@example.com");
    ourUsers.createUserAccount(null, "newer").setUserProperty(new SimplePropertyKey("teamcity.protected.verified.email"), "alice@example.com");
    user("alice").deleteUserProperty(RING_ID_PROPERTY);
    assertEquals("newer", login("alice", "alice"));
  }

  @Test
  void createsUsersOnlyWhenAllowed() throws Exception {
    // With creation off an unknown Hub user cannot log in; with it on, carol is created and linked
    // with her Hub id and the Hub server id.
    authConfig(false, false);
    assertNull(login("carol", "carol"));
    authConfig(false, true);
    assertEquals("carol", login("carol", "carol"));
    assertEquals("user-carol", user("carol").getPropertyValue(RING_ID_PROPERTY));
    assertEquals("hub-service", user("carol").getPropertyValue(RingConstants.RING_HUB_SERVER_ID_PROPERTY));
    ourStandIns.changeSetting("match.user.policy", "verifiedEmail");
    // Under verifiedEmail no account matches bob, and since the name bob is taken the new account
    // is named bob.1.
    assertEquals("bob.1", login("bob", "bob"));
  }

  @Test
  void refusesWrongPasswordBannedAndFilteredUsers() throws Exception {
    // Wrong password and the banned user mallory are both refused.
    assertNull(login("alice", "wrong"));
    assertNull(login("mallory", "mallory"));
    ourStandIns.changeSetting("hub.users.filter", "login: bob or login: alice");
    assertEquals("alice", login("alice", "alice"));
    user("admin").setUserProperty(RING_ID_PROPERTY, "user-admin");
    // admin is already linked, yet outside the users filter the login is refused.
    assertNull(login("admin", "admin"), "the filter applies to linked users too");
  }

  @Test
  void hubGuestLogsInAsGuestOnlyWhenAllowed() throws Exception {
    // Hub's guest is refused until guest login is enabled, then logs in as TeamCity's guest user.
    assertNull(login("guest", "guest"));
    authConfig(true, true);
    assertEquals(ourUsers.getGuestUser().getUsername(), login("guest", "guest"));
  }

  private static void authConfig(boolean guest, boolean create) throws Exception {
    // Rewrites auth-config.xml with the Hub module and its creation flag, then reloads the login
    // configuration so it applies at once.
    StandIns.write(new File(ourStandIns.configDir, "auth-config.xml"), StandIns.authConfig(guest,
      "<auth-module type=\"JetBrains-Hub\"><properties><property name=\"allowCreatingNewUsersByLogin\" value=\"" + create + "\"/></properties></auth-module>"));
    ourStandIns.bean(LoginConfigurationImpl.class).reload();
  }

  @NotNull
  private static SUser user(@NotNull String username) {
    return ourUsers.findUserAccount(null, username);
  }

  @Nullable
  private static String login(@NotNull String username, @NotNull String password) throws Exception {
    StandIns.Browser browser = ourStandIns.browser();
    // Follows the redirect after login and reads the name the page shows.
    Matcher matcher = Pattern.compile("Logged in as ([^<]*)").matcher(browser.follow(browser.login(ourStandIns.host.getUrl(), username, password)).body);
    return matcher.find() ? matcher.group(1) : null;
  }
}
