/*
 * Finds and sets the Hub ID property on host users and groups through the host's property search.
 * The two ItemRingIdManager instances built in the constructor give the same three operations for
 * users and for groups, so callers can handle both kinds through one interface.
 */
package com.jetbrains.teamcity.ring.sync.accounts;

import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.RingId;

import java.util.Collection;

import jetbrains.buildServer.groups.SUserGroup;
import jetbrains.buildServer.groups.UserGroupManager;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.UserModel;
import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.UserClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Links users and groups to Hub IDs, kept under RING_ID_PROPERTY and compared ignoring case, as
 * RingId compares them.
 */
public class RingIdManager {
  @NotNull private final UserModel myUserModel;
  @NotNull private final UserGroupManager myUserGroupManager;
  @NotNull private final ItemRingIdManager<SUser> myUserRingIdManager;
  @NotNull private final ItemRingIdManager<SUserGroup> myUserGroupRingIdManager;

  public RingIdManager(@NotNull UserModel userModel, @NotNull UserGroupManager userGroupManager) {
    myUserModel = userModel;
    myUserGroupManager = userGroupManager;
    myUserRingIdManager = new ItemRingIdManager<SUser>() {
      @NotNull
      @Override
      public Collection<SUser> getItems() {
        return myUserModel.getAllUsers().getUsers();
      }

      @Nullable
      @Override
      public RingId getRingId(@NotNull SUser user) {
        // Reuses getUserRingId so both paths read the same property.
        return getUserRingId(user);
      }

      @NotNull
      @Override
      public Collection<? extends IdItem> fetchHubItems(@NotNull BaseAccountsClient client) {
        UserClient userClient = client.getUserClient();
        // Loads every Hub user with no query, unlike RingFetcher's filtered load, and asks only
        // for ids and alias ids.
        return RingFetcherUtil.loadAll((skip, top) -> userClient.getUserPage(UserClient.filter(), Partial.user(Partial.User.ID, Partial.User.ALIAS_IDS), skip, top));
      }
    };
    myUserGroupRingIdManager = new ItemRingIdManager<SUserGroup>() {
      @NotNull
      @Override
      public Collection<SUserGroup> getItems() {
        return myUserGroupManager.getUserGroups();
      }

      @Nullable
      @Override
      public RingId getRingId(@NotNull SUserGroup group) {
        return RingId.createFrom(group.getPropertyValue(RingConstants.RING_ID_PROPERTY));
      }

      @NotNull
      @Override
      public Collection<? extends IdItem> fetchHubItems(@NotNull BaseAccountsClient client) {
        // Every Hub group, with no query.
        return RingFetcherUtil.loadAll((skip, top) -> client.getUserGroupClient().getUserGroupPage(null, null, skip, top));
      }
    };
  }

  @Nullable
  public SUser findUserByRingId(@NotNull RingId ringId) {
    Collection<SUser> users = findUsers(ringId);
    // When several users hold the ID, whichever the collection gives first is returned.
    return users.isEmpty() ? null : users.iterator().next();
  }

  @Nullable
  public SUserGroup findUserGroupByRingId(@NotNull RingId ringId) {
    // Groups are searched by the same property, with the same false flag as users.
    Collection<SUserGroup> groups = myUserGroupManager.findUserGroupsByPropertyValue(RingConstants.RING_ID_PROPERTY, ringId.getId(), false);
    // Same rule as for users when more than one group holds the ID.
    return groups.isEmpty() ? null : groups.iterator().next();
  }

  @Nullable
  public RingId getUserRingId(@NotNull SUser user) {
    return RingId.createFrom(user.getPropertyValue(RingConstants.RING_ID_PROPERTY));
  }

  /**
   * Gives the user this Hub ID unless another user already holds it; returns false then.
   */
  public boolean updateUserRingId(@NotNull SUser user, @NotNull RingId ringId) {
    // The user itself may already hold the ID; only another holder blocks. E.g. with the ID held
    // by user 5, updating user 5 writes it again and returns true, while user 7 gets false and
    // nothing is written.
    for (SUser holder : findUsers(ringId)) {
      if (holder.getId() != user.getId()) return false;
    }
    user.setUserProperty(RingConstants.RING_ID_PROPERTY, ringId.getId());
    return true;
  }

  @NotNull
  public ItemRingIdManager<SUser> getUserRingIdManager() {
    return myUserRingIdManager;
  }

  @NotNull
  public ItemRingIdManager<SUserGroup> getUserGroupRingIdManager() {
    return myUserGroupRingIdManager;
  }

  @NotNull
  private Collection<SUser> findUsers(@NotNull RingId ringId) {
    // The search value is the ID's string form.
    return myUserModel.findUsersByPropertyValue(RingConstants.RING_ID_PROPERTY, ringId.getId(), false).getUsers();
  }

  /**
   * The Hub IDs of one kind of item: users or user groups.
   */
  public interface ItemRingIdManager<T> {
    /**
     * The local items of this kind, users or groups.
     */
    @NotNull
    Collection<T> getItems();

    @Nullable
    RingId getRingId(@NotNull T item);

    /**
     * Hub's items of this kind, with their alias IDs.
     */
    @NotNull
    Collection<? extends IdItem> fetchHubItems(@NotNull BaseAccountsClient client);
  }
}
