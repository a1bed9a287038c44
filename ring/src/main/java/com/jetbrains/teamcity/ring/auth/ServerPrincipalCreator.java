/*
 * Turns a user already authenticated by Hub, given as a RingId, into a TeamCity ServerPrincipal
 * paired with its SUser, creating a TeamCity account when that is allowed. A guest id returns the
 * guest principal at once. Any other id must pass the optional Hub users filter. It is then looked
 * up by stored Ring id, then by the Hub user's alias ids, then by the configured match policy, and
 * a new account is created last. A user found by policy is bound to the Ring id through
 * RingIdManager, and any conflict ends the login with a TeamCityLoginException.
 */
package com.jetbrains.teamcity.ring.auth;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.teamcity.ring.HubServerIdProvider;
import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.RingSettingsEx;
import com.jetbrains.teamcity.ring.RingUtil;
import com.jetbrains.teamcity.ring.sync.accounts.GuestUserProvider;
import com.jetbrains.teamcity.ring.sync.accounts.RingFetcherUtil;
import com.jetbrains.teamcity.ring.sync.accounts.RingIdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.serverSide.auth.AuthModuleUtil;
import jetbrains.buildServer.serverSide.auth.GuestPrincipal;
import jetbrains.buildServer.serverSide.auth.ServerPrincipal;
import jetbrains.buildServer.serverSide.auth.TeamCityLoginException;
import jetbrains.buildServer.users.DuplicateUserAccountException;
import jetbrains.buildServer.users.PropertyKey;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.SimplePropertyKey;
import jetbrains.buildServer.users.UserModel;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.UserClient;
import jetbrains.jetpass.rest.dto.UserJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerPrincipalCreator {
  /**
   * Fallback passed to AuthModuleUtil.allowCreatingNewUsersByLogin when the login properties do
   * not decide whether an unmatched Hub user may get a new account.
   */
  public static final boolean DEFAULT_ALLOW_CREATING_NEW_USERS_BY_LOGIN = true;
  @NotNull private final UserModel myUserModel;
  @NotNull private final RingSettingsEx myRingSettings;
  @NotNull private final RingIdManager myRingIdManager;
  @NotNull private final GuestUserProvider myGuestUserProvider;
  @NotNull private final HubServerIdProvider myHubServerIdProvider;


  /**
   * Holds one strategy per match policy, filled in the constructor; doGetServerPrincipal picks the
   * entry for the policy currently set in myRingSettings on every login.
   */
  private final Map<RingSettingsEx.UserMatchPolicy, MatchUserStrategy> myStrategies = new HashMap<>();


  public ServerPrincipalCreator(@NotNull UserModel userModel,
                                @NotNull RingSettingsEx ringSettings,
                                @NotNull RingIdManager ringIdManager,
                                @NotNull GuestUserProvider guestUserProvider,
                                @NotNull HubServerIdProvider hubServerIdProvider) {
    // The anonymous strategies read myUserModel only when called, so registering them before the
    // fields are assigned below is harmless.
    myStrategies.put(RingSettingsEx.UserMatchPolicy.username, new MatchUserStrategy() {
      @Override
      @Nullable
      public SUser findUser(@NotNull UserJSON userJSON) throws TeamCityLoginException {
        final String username = userJSON.getLogin();
        // A Hub user without a login cannot be matched under this policy, so the whole login fails
        // instead of falling through to account creation.
        if (username == null) {
          throw new TeamCityLoginException("Failed to get login of the user with Hub ID = " + userJSON.getId());
        }
        return myUserModel.findUserAccount(null, username);
      }

      @Override
      @Nullable
      public String getPreferredUsername(@NotNull UserJSON userJSON) {
        return userJSON.getLogin();
      }
    });
    myStrategies.put(RingSettingsEx.UserMatchPolicy.ldapUsername, new MatchUserStrategy() {
      @Override
      @Nullable
      public SUser findUser(@NotNull UserJSON userJSON) throws TeamCityLoginException {
        // The LDAP login comes from the Hub user's details; when it is absent the login fails
        // rather than matching by the ordinary Hub login.
        String hubUserLdapLogin = getPreferredUsername(userJSON);
        if (hubUserLdapLogin == null) {
          throw new TeamCityLoginException("Failed to login user \"" + userJSON.getLogin() + "\" with Hub ID = " + userJSON.getId() + ": login via LDAP username is enabled but user does not have LDAP login in Hub.");
        }
        return myUserModel.findUserAccount(null, hubUserLdapLogin);
      }

      @Override
      @Nullable
      public String getPreferredUsername(@NotNull UserJSON userJSON) {
        return RingFetcherUtil.getLdapLogin(userJSON);
      }
    });
    myStrategies.put(RingSettingsEx.UserMatchPolicy.verifiedEmail, new MatchUserStrategy() {
      @Override
      @Nullable
      public SUser findUser(@NotNull UserJSON userJSON) throws TeamCityLoginException {
        String hubVerifiedEmail = RingFetcherUtil.getVerifiedEmail(userJSON);
        // A missing or unverified email counts as no match, which lets the caller go on to create
        // a new account.
        if (hubVerifiedEmail == null) {
          return null;
        }
        // Users are matched on the protected verified-email property, and the result is copied
        // into an ArrayList because the sort below needs a mutable list.
        List<SUser> users = new ArrayList<SUser>(myUserModel.findUsersByPropertyValue(
          new SimplePropertyKey("teamcity.protected.verified.email"), hubVerifiedEmail, false).getUsers());
        // Sorts by most recent login first, with never-logged-in users last. Example: A logged in
        // yesterday, B today, C (id 5) and D (id 7) never did; the order is B, A, D, C, and B is
        // returned.
        Collections.sort(users, (o1, o2) -> {
          final Date loginTime1 = o1.getLastLoginTimestamp();
          final Date loginTime2 = o2.getLastLoginTimestamp();
          /**
           * When both users never logged in, the user with the higher id goes first
           */
          if (loginTime1 == null && loginTime2 == null) {
            return Long.compare(o2.getId(), o1.getId());
          }
          if (loginTime1 == null) {
            return 1;
          }
          if (loginTime2 == null) {
            return -1;
          }
          // Arguments are reversed so that later timestamps sort earlier.
          return loginTime2.compareTo(loginTime1);
        });
        return users.size() == 0 ? null : users.get(0);
      }

      @Override
      @Nullable
      public String getPreferredUsername(@NotNull UserJSON userJSON) {
        // A new account for this policy is named after the Hub login, not the email.
        return userJSON.getLogin();
      }
    });
    myUserModel = userModel;
    myRingSettings = ringSettings;
    myRingIdManager = ringIdManager;
    myGuestUserProvider = guestUserProvider;
    myHubServerIdProvider = hubServerIdProvider;
  }

  @NotNull
  public Pair<ServerPrincipal, SUser> getServerPrincipal(@NotNull Map<String, ?> properties, @NotNull RingId userRingId) throws TeamCityLoginException {
    // The guest check comes before the users filter, so guest logins never query Hub.
    if (myGuestUserProvider.isGuestUser(userRingId)) {
      if (myGuestUserProvider.isGuestLoginAllowed()) {
        return Pair.create(new GuestPrincipal(), myGuestUserProvider.getGuestUser());
      } else {
        throw new TeamCityLoginException("Guest login is not allowed");
      }
    }
    return doGetServerPrincipal(properties, userRingId);
  }

  @NotNull
  private Pair<ServerPrincipal, SUser> doGetServerPrincipal(@NotNull Map<String, ?> properties, @NotNull RingId userRingId) throws TeamCityLoginException {
    final String usersFilter = myRingSettings.getUsersFilter();
    // A blank filter means every Hub user may log in.
    if (!StringUtil.isEmptyOrSpaces(usersFilter)) {
      checkUserIsNotFiltered(userRingId, usersFilter);
    }
    // This fast path needs no Hub request; it succeeds once a TeamCity user stores this Ring id.
    Pair<ServerPrincipal, SUser> principalAndUser = findExistingPrincipalByRingId(userRingId);
    if (principalAndUser != null) {
      RingConstants.AUTH_LOG.debug("Found a user by Ring Id '" + userRingId + "': " + principalAndUser.getSecond().describe(false));
      return principalAndUser;
    }
    UserClient userClient = myRingSettings.getAccountsClient().getUserClient();
    // Fetches only the fields later steps read: login, alias ids, emails with their verified flag,
    // and LDAP details.
    UserJSON userJSON = userClient.getUser(userRingId.getId(), Partial.user(Partial.User.ID, Partial.User.NAME, Partial.User.LOGIN, Partial.User.ALIAS_IDS, Partial.User.PROFILE(Partial.Profile.EMAIL(Partial.Email.EMAIL, Partial.Email.VERIFIED)), Partial.User.DETAILS(Partial.Ldapdetails.USERID)));
    if (userJSON == null) {
      throw new TeamCityLoginException("User with Hub ID = " + userRingId + " is not found in Hub");
    }

    // A TeamCity user stored under one of the Hub user's alias ids is rebound to the current id,
    // so the next login takes the fast path.
    for (RingId aliasId: RingUtil.getAliasIds(userJSON)) {
      principalAndUser = findExistingPrincipalByRingId(aliasId);
      if (principalAndUser != null) {
        RingConstants.AUTH_LOG.debug("Found a user by alias Ring Id '" + userRingId + "': " + principalAndUser.getSecond().describe(false));
        myRingIdManager.updateUserRingId(principalAndUser.getSecond(), userRingId);
        return principalAndUser;
      }
    }

    RingSettingsEx.UserMatchPolicy userPolicy = myRingSettings.getUserMatchPolicy();
    MatchUserStrategy strategy = myStrategies.get(userPolicy);
    SUser user = strategy.findUser(userJSON);
    if (user != null) {
      // Only a user with no Ring id yet is bound to this Hub user; one bound to the same id is
      // accepted unchanged.
      RingId existingUserRingId = myRingIdManager.getUserRingId(user);
      if (existingUserRingId == null) {
        // updateUserRingId returns false when another TeamCity user already holds this Ring id,
        // and the login is refused rather than binding two accounts to it.
        if (!myRingIdManager.updateUserRingId(user, userRingId)) {
          throw new TeamCityLoginException("Failed to login user with Hub ID = " + userRingId + ": matched TeamCity user is found, but another user already has the same Hub ID.");
        }
        RingConstants.AUTH_LOG.info("Existing user " + user.describe(false) + " is associated with a Hub User (id=" + userRingId + ") using the strategy '" + userPolicy + "'");
      }
      else if (!existingUserRingId.equals(userRingId)) {
        throw new TeamCityLoginException("Failed to login user with Hub ID = " + userRingId + ": matched TeamCity user is found, but has another Hub ID.");
      }
      return createPrincipalAndUserPair(user);
    } else if (AuthModuleUtil.allowCreatingNewUsersByLogin(properties, DEFAULT_ALLOW_CREATING_NEW_USERS_BY_LOGIN)) {
      // The new account's name comes from the same strategy that failed to match, for example the
      // LDAP login under the ldapUsername policy.
      String preferredUsername = strategy.getPreferredUsername(userJSON);
      if (preferredUsername == null) {
        throw new TeamCityLoginException("Failed to login user with Hub ID = " + userRingId + ": could not determine username for the new TeamCity account.");
      }
      return createPrincipalAndUserPair(createUser(preferredUsername, userRingId.getId()));
    } else {
      throw new TeamCityLoginException("Authenticated successfully, but failed to create new user since creating new users by login is not allowed");
    }
  }

  @NotNull
  private Pair<ServerPrincipal, SUser> createPrincipalAndUserPair(SUser user) {
    // The principal is built from the TeamCity username, which may differ from the Hub login after
    // createUser adds a numeric suffix.
    return Pair.create(new ServerPrincipal(null, user.getUsername(), null, false, new HashMap<String, String>()), user);
  }

  private void checkUserIsNotFiltered(@NotNull RingId userRingId, @NotNull String userFilter) throws TeamCityLoginException {
    // The user filter is wrapped in parentheses so an "or" inside it cannot bypass the id term.
    // For example, filter "a or b" becomes "(a or b) and id:X".
    UserClient.Filter queryFilter = (UserClient.Filter) UserClient.filter().query("(" + userFilter + ") and id:" + userRingId.getId());
    // A total of zero means the Hub user with this id is outside the filter.
    if (myRingSettings.getAccountsClient().getUserClient().getUserPage(queryFilter, null).getTotal().intValue() == 0) {
      throw new TeamCityLoginException("User with Hub ID = " + userRingId + " did not pass user filter: " + userFilter );
    }
  }

  @Nullable
  private Pair<ServerPrincipal, SUser> findExistingPrincipalByRingId(@NotNull RingId userRingId) {
    // Returns null when no TeamCity user stores this Ring id.
    SUser user = myRingIdManager.findUserByRingId(userRingId);
    return user == null ? null : Pair.create(new ServerPrincipal(null, user.getUsername()), user);
  }

  @NotNull
  private SUser createUser(@NotNull String username, @NotNull final String ringId) throws TeamCityLoginException {
    // The name is lower-cased, then suffixed on each clash. For example, "John" is tried as
    // "john", then "john.1", then "john.2", until createUserAccount succeeds.
    username = username.toLowerCase();
    for (int i = 0; i < Integer.MAX_VALUE; i++) {
      String prefferedUsername = username + (i > 0 ? "." + i : "");
      try {
        SUser created = myUserModel.createUserAccount(null, prefferedUsername);
        // Storing the Ring id lets later logins find this user through
        // findExistingPrincipalByRingId. The Hub server id is added only when the provider knows
        // it.
        created.setUserProperties(new HashMap<PropertyKey, String>() {{
          put(RingConstants.RING_ID_PROPERTY, ringId);
          String hubServerId = myHubServerIdProvider.getHubServerId();
          if (hubServerId != null) {
            put(RingConstants.RING_HUB_SERVER_ID_PROPERTY, hubServerId);
          }
        }});
        RingConstants.AUTH_LOG.info("New user is created " + created.describe(true) + " for the Hub User (id=" + ringId + ")");
        return created;
      } catch (DuplicateUserAccountException ignored) {
        continue;
      }
    }
    // Reached only if every candidate name up to suffix Integer.MAX_VALUE - 1 already exists.
    throw new TeamCityLoginException("Failed to create user " + username);
  }

  /**
   * findUser returns an existing TeamCity user or null, or throws when the policy cannot be
   * applied; getPreferredUsername supplies the name for a new account, or null when none can be
   * derived.
   */
  private interface MatchUserStrategy {
    @Nullable
    SUser findUser(@NotNull UserJSON userJSON) throws TeamCityLoginException;

    @Nullable
    String getPreferredUsername(@NotNull UserJSON userJSON);
  }
}
