/*
 * fetchData makes fresh Hub requests on each call: it loads the filtered users page by page, keeps
 * those that yield a username under the settings' match policy, then loads the groups and adds
 * each with its members and subgroups. Ids of kept users and of all fetched groups are gathered
 * first, so links to items outside the result are dropped.
 */
package com.jetbrains.teamcity.ring.sync.accounts;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.teamcity.ring.HubServerIdProvider;
import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.RingSettingsEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.buildServer.users.sync.RemoteData;
import jetbrains.buildServer.users.sync.RemoteDataFetcher;
import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.UserClient;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the Hub users and groups that pass the settings' filters for the host's synchronizer. Hub
 * IDs are the remote ids.
 */
public class RingFetcher implements RemoteDataFetcher {
  @NotNull private final RingSettingsEx myRingSettings;
  @NotNull private final HubServerIdProvider myHubServerIdProvider;

  public RingFetcher(@NotNull RingSettingsEx ringSettings, @NotNull HubServerIdProvider hubServerIdProvider) {
    myRingSettings = ringSettings;
    myHubServerIdProvider = hubServerIdProvider;
  }

  @NotNull
  @Override
  public RemoteData fetchData() throws Exception {
    // The server id is null when HubServerIdProvider can't read it from Hub.
    RemoteData data = new RemoteData(myHubServerIdProvider.getHubServerId(), RingConstants.RING_ID_PROPERTY);
    BaseAccountsClient client = myRingSettings.getAccountsClient();

    UserClient userClient = client.getUserClient();
    UserClient.Filter usersFilter = (UserClient.Filter) UserClient.filter().query(myRingSettings.getUsersFilter());
    // Only the fields that getUsername and getVerifiedEmail read are requested: id, name, login,
    // email with its verified flag, and LDAP user id.
    Partial userPartial = Partial.user(Partial.User.ID, Partial.User.NAME, Partial.User.LOGIN, Partial.User.PROFILE(Partial.Profile.EMAIL(Partial.Email.EMAIL, Partial.Email.VERIFIED)), Partial.User.DETAILS(Partial.Ldapdetails.USERID));
    Set<String> userIds = new HashSet<String>();
    // Fetched once, before the loop, and compared with each user's RingId.
    RingId guestId = RingId.createFrom(userClient.getGuestUser());
    for (UserJSON user : RingFetcherUtil.loadAll((skip, top) -> userClient.getUserPage(usersFilter, userPartial, skip, top))) {
      String username = getUsername(user);
      // A user with nothing to match on is left out, and so is Hub's guest: it stands for the host's own guest.
      if (username != null && !RingId.createFrom(user).equals(guestId)) {
        userIds.add(user.getId());
        // The verified email is passed whatever the match policy, and is null when the email is
        // unverified.
        data.addUser(new RemoteData.User(user.getId(), username, user.getName(), RingFetcherUtil.getVerifiedEmail(user)));
      }
    }

    String groupsFilter = myRingSettings.getGroupsFilter();
    // A blank filter is sent as a null query rather than as spaces.
    String groupsQuery = StringUtil.isEmptyOrSpaces(groupsFilter) ? null : groupsFilter;
    List<UserGroupJSON> groups = RingFetcherUtil.loadAll((skip, top) -> client.getUserGroupClient().getUserGroupPage(groupsQuery, null, skip, top));
    // A separate pass is needed because a group may list a subgroup that comes later in the list.
    Set<String> groupIds = new HashSet<String>();
    for (UserGroupJSON group : groups) {
      groupIds.add(group.getId());
    }
    // Members and subgroups are given only as far as they were fetched themselves.
    for (UserGroupJSON group : groups) {
      data.addGroup(new RemoteData.Group(group.getId(), group.getName(), group.getDescription(),
                                         getIds(group.getUsers(), userIds), getIds(group.getSubgroups(), groupIds)));
    }
    return data;
  }

  @Nullable
  private String getUsername(@NotNull UserJSON user) {
    // With verifiedEmail, a user whose email isn't verified gets null here and is left out of the
    // result.
    switch (myRingSettings.getUserMatchPolicy()) {
      case ldapUsername:
        return RingFetcherUtil.getLdapLogin(user);
      case verifiedEmail:
        return RingFetcherUtil.getVerifiedEmail(user);
      default:
        // The username policy lands here and uses the Hub login.
        return user.getLogin();
    }
  }

  @NotNull
  private static Collection<String> getIds(@Nullable Collection<? extends IdItem> items, @NotNull Set<String> fetchedIds) {
    List<String> ids = new ArrayList<String>();
    if (items != null) {
      for (IdItem item : items) {
        if (fetchedIds.contains(item.getId())) ids.add(item.getId());
      }
    }
    return ids;
  }
}
