// Stand-in for the build server host API (not the real host): what a synchronizer may do, read from properties.
package jetbrains.buildServer.users.sync;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SynchronizerOptions {
  @NotNull private static final String PREFIX = "teamcity.options.";

  private boolean myAllowToModifyTeamCityGroups;
  private boolean myUserSyncEnabled;
  private boolean myGroupSyncEnabled;
  private boolean myCreateUsers;
  private boolean myDeleteUsers;
  private boolean myCreateGroups;
  private boolean myDeleteGroups;
  private boolean myAssignUsers;
  private boolean myDeassignUsers;
  private boolean myAddSubgroups;
  private boolean myRemoveSubgroups;
  private boolean myCreateUsersOnlyWhenGroupSync;
  private boolean myDeleteUsersOnlyWhenGroupSync;
  private long mySyncTimeout;

  public SynchronizerOptions() {
    setDefaultOptions();
  }

  protected void setDefaultOptions() {
    myAllowToModifyTeamCityGroups = true;
    myUserSyncEnabled = true;
    myGroupSyncEnabled = false;
    myCreateUsers = false;
    myDeleteUsers = false;
    myCreateGroups = false;
    myDeleteGroups = false;
    myAssignUsers = false;
    myDeassignUsers = false;
    myAddSubgroups = false;
    myRemoveSubgroups = false;
    myCreateUsersOnlyWhenGroupSync = false;
    myDeleteUsersOnlyWhenGroupSync = false;
    mySyncTimeout = 3600000;
  }

  // the defaults, then the teamcity.options.* keys that are present; a bad timeout is reported to the statistics
  public void initFromProperties(@NotNull Set<Map.Entry<Object, Object>> properties, @NotNull SynchronizerStatistics statistics) {
    setDefaultOptions();
    for (Map.Entry<Object, Object> property : properties) {
      String key = String.valueOf(property.getKey());
      String value = String.valueOf(property.getValue()).trim();
      boolean flag = Boolean.parseBoolean(value);
      if (key.equals(PREFIX + "syncTimeout")) {
        try {
          mySyncTimeout = Long.parseLong(value);
        } catch (NumberFormatException e) {
          statistics.addError("Invalid value of " + key + ": " + value);
        }
      } else if (key.equals(PREFIX + "users.synchronize")) {
        myUserSyncEnabled = flag;
      } else if (key.equals(PREFIX + "createUsers")) {
        myCreateUsers = flag;
      } else if (key.equals(PREFIX + "deleteUsers")) {
        myDeleteUsers = flag;
      } else if (key.equals(PREFIX + "groups.synchronize")) {
        myGroupSyncEnabled = flag;
      } else if (key.equals(PREFIX + "createGroups")) {
        myCreateGroups = flag;
      } else if (key.equals(PREFIX + "deleteGroups")) {
        myDeleteGroups = flag;
      } else if (key.equals(PREFIX + "assignUsers")) {
        myAssignUsers = flag;
      } else if (key.equals(PREFIX + "deassignUsers")) {
        myDeassignUsers = flag;
      } else if (key.equals(PREFIX + "addSubgroups")) {
        myAddSubgroups = flag;
      } else if (key.equals(PREFIX + "removeSubgroups")) {
        myRemoveSubgroups = flag;
      }
    }
  }

  public boolean isAllowToModifyTeamCityGroups() {
    return myAllowToModifyTeamCityGroups;
  }

  public void setAllowToModifyTeamCityGroups(boolean value) {
    myAllowToModifyTeamCityGroups = value;
  }

  public boolean isUserSyncEnabled() {
    return myUserSyncEnabled;
  }

  public void setUserSyncEnabled(boolean value) {
    myUserSyncEnabled = value;
  }

  public boolean isGroupSyncEnabled() {
    return myGroupSyncEnabled;
  }

  public void setGroupSyncEnabled(boolean value) {
    myGroupSyncEnabled = value;
  }

  public boolean isCreateUsers() {
    return myCreateUsers;
  }

  public void setCreateUsers(boolean value) {
    myCreateUsers = value;
  }

  public boolean isDeleteUsers() {
    return myDeleteUsers;
  }

  public void setDeleteUsers(boolean value) {
    myDeleteUsers = value;
  }

  public boolean isCreateGroups() {
    return myCreateGroups;
  }

  public void setCreateGroups(boolean value) {
    myCreateGroups = value;
  }

  public boolean isDeleteGroups() {
    return myDeleteGroups;
  }

  public void setDeleteGroups(boolean value) {
    myDeleteGroups = value;
  }

  public boolean isAssignUsers() {
    return myAssignUsers;
  }

  public void setAssignUsers(boolean value) {
    myAssignUsers = value;
  }

  public boolean isDeassignUsers() {
    return myDeassignUsers;
  }

  public void setDeassignUsers(boolean value) {
    myDeassignUsers = value;
  }

  public boolean isAddSubgroups() {
    return myAddSubgroups;
  }

  public void setAddSubgroups(boolean value) {
    myAddSubgroups = value;
  }

  public boolean isRemoveSubgroups() {
    return myRemoveSubgroups;
  }

  public void setRemoveSubgroups(boolean value) {
    myRemoveSubgroups = value;
  }

  public void setForceUpdateUserProperties(boolean value) {
  }

  public boolean isCreateUsersOnlyWhenGroupSync() {
    return myCreateUsersOnlyWhenGroupSync;
  }

  public void setCreateUsersOnlyWhenGroupSync(boolean value) {
    myCreateUsersOnlyWhenGroupSync = value;
  }

  public boolean isDeleteUsersOnlyWhenGroupSync() {
    return myDeleteUsersOnlyWhenGroupSync;
  }

  public void setDeleteUsersOnlyWhenGroupSync(boolean value) {
    myDeleteUsersOnlyWhenGroupSync = value;
  }

  public void setAllUsersGroupUserSyncEnabled(boolean value) {
  }

  public long getSyncTimeout() {
    return mySyncTimeout;
  }
}
