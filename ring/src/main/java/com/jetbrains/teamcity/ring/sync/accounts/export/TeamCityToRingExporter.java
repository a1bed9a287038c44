/*
 * runExport creates Hub users first, then Hub groups, for the given group. Users selected by
 * ExportUtil.isToExport are sent in packs and each one's new Hub ID is stored as its pack returns;
 * groups are then walked depth-first, each created after its subgroups, with members and subgroups
 * not selected for export referenced by their stored Hub IDs. Hub rejections arrive as
 * WebApplicationException and become an ExportException. IDs are written as each pack or group
 * succeeds, so a failure partway leaves the earlier items linked.
 */
package com.jetbrains.teamcity.ring.sync.accounts.export;

import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.RingSettingsEx;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.WebApplicationException;

import jetbrains.buildServer.groups.SUserGroup;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.jetpass.rest.dto.ProfileJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;

import org.jetbrains.annotations.NotNull;

/**
 * Creates in Hub the users and groups of a group's subtree that have no Hub ID yet, and writes the
 * new Hub IDs back to them.
 */
public class TeamCityToRingExporter {
  @NotNull private final RingSettingsEx myRingSettings;

  public TeamCityToRingExporter(@NotNull RingSettingsEx ringSettings) {
    myRingSettings = ringSettings;
  }

  public void runExport(@NotNull SUserGroup group,
                        @NotNull List<UserDetailsExporter> exporters,
                        boolean exportUsers,
                        boolean exportUserGroups) throws ExportException {
    final BaseAccountsClient accountsClient = myRingSettings.getAccountsClient();
    try {
      // Users go first, so the groups created next can list them as members.
      if (exportUsers) {
        exportUsers(group, exporters, accountsClient);
      }
      if (exportUserGroups) {
        exportUserGroup(group, accountsClient);
      }
    } catch (WebApplicationException e) {
      // The message carries Hub's response body as text.
      throw new ExportException("Hub refused the export: " + e.getResponse().readEntity(String.class));
    }
  }

  private void exportUsers(@NotNull SUserGroup group, @NotNull List<UserDetailsExporter> exporters, @NotNull BaseAccountsClient accountsClient) {
    final List<SUser> users = new ArrayList<SUser>();
    for (SUser user : group.getAllUsers()) {
      if (ExportUtil.isToExport(user)) {
        users.add(user);
      }
    }
    int packSize = myRingSettings.getUsersExportPackSize();
    if (packSize <= 0) {
      // A pack size of 0 sends all users at once.
      packSize = users.size();
    }
    // E.g. 250 users with pack size 100 give three imports: 0 to 100, 100 to 200, 200 to 250.
    for (int from = 0; from < users.size(); from += packSize) {
      final List<SUser> pack = users.subList(from, Math.min(from + packSize, users.size()));
      final List<UserJSON> userJSONs = new ArrayList<UserJSON>();
      for (SUser user : pack) {
        userJSONs.add(createUserJSON(user, exporters));
      }
      // Hub gives the created users back in the order they were sent.
      final List<UserJSON> created = accountsClient.getUserClient().importUsers(userJSONs);
      for (int i = 0; i < pack.size(); i++) {
        // Matched by position: the i-th user of the pack gets the id of the i-th returned user.
        pack.get(i).setUserProperty(RingConstants.RING_ID_PROPERTY, created.get(i).getId());
      }
    }
  }

  @NotNull
  private static UserJSON createUserJSON(@NotNull SUser user, @NotNull List<UserDetailsExporter> exporters) {
    final UserJSON userJSON = new UserJSON();
    userJSON.setLogin(user.getUsername());
    userJSON.setName(user.getName());
    // A blank email leaves the profile unset.
    if (!StringUtil.isEmptyOrSpaces(user.getEmail())) {
      final EmailJSON email = new EmailJSON();
      email.setEmail(user.getEmail());
      final ProfileJSON profile = new ProfileJSON();
      profile.setEmail(email);
      userJSON.setProfile(profile);
    }
    // Exporters run after the basic fields are set, in list order, so they can add to or overwrite
    // them.
    for (UserDetailsExporter exporter : exporters) {
      exporter.exportUserDetails(user, userJSON);
    }
    return userJSON;
  }

  /**
   * Subgroups are exported before their parent, so the parent is created with all of them.
   */
  private void exportUserGroup(@NotNull SUserGroup group, @NotNull BaseAccountsClient accountsClient) {
    final List<UserGroupJSON> subgroups = new ArrayList<UserGroupJSON>();
    for (SUserGroup subgroup : group.getDirectSubgroups()) {
      // Recursion comes before the checks, so a subgroup that isn't exported itself still has its
      // subtree handled.
      exportUserGroup(subgroup, accountsClient);
      // Subgroups not selected for export are referenced by their stored Hub ID only.
      if (!ExportUtil.isToExport(subgroup)) {
        final UserGroupJSON subgroupJSON = new UserGroupJSON();
        subgroupJSON.setId(subgroup.getPropertyValue(RingConstants.RING_ID_PROPERTY));
        subgroups.add(subgroupJSON);
      }
    }
    if (!ExportUtil.isToExport(group)) {
      // The group's subtree has been handled above even when the group itself is skipped.
      return;
    }
    final List<UserJSON> users = new ArrayList<UserJSON>();
    // Only direct users become members, referenced like subgroups by their stored Hub ID.
    for (SUser user : group.getDirectUsers()) {
      if (!ExportUtil.isToExport(user)) {
        final UserJSON userJSON = new UserJSON();
        userJSON.setId(user.getPropertyValue(RingConstants.RING_ID_PROPERTY));
        users.add(userJSON);
      }
    }
    final UserGroupJSON groupJSON = new UserGroupJSON();
    groupJSON.setName(group.getName());
    groupJSON.setDescription(group.getDescription());
    groupJSON.setUsers(users);
    groupJSON.setSubgroups(subgroups);
    // The new Hub group's id is stored so the parent's call can reference this group by it.
    group.setGroupProperty(RingConstants.RING_ID_PROPERTY, accountsClient.getUserGroupClient().createUserGroup(groupJSON, null).getId());
  }
}
