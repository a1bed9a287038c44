// Stand-in for the build server host API (not the real host): the users and groups of the remote source, with their remote ids.
package jetbrains.buildServer.users.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jetbrains.buildServer.users.PropertyKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteData {
  @NotNull private final PropertyKey myRemoteIdProperty;
  @NotNull private final List<User> myUsers = new ArrayList<User>();
  @NotNull private final List<Group> myGroups = new ArrayList<Group>();

  // remoteIdProperty: where the remote id of a created or matched user or group is written
  public RemoteData(@Nullable String serverId, @NotNull PropertyKey remoteIdProperty) {
    myRemoteIdProperty = remoteIdProperty;
  }

  @NotNull
  public PropertyKey getRemoteIdProperty() {
    return myRemoteIdProperty;
  }

  public void addUser(@NotNull User user) {
    myUsers.add(user);
  }

  public void addGroup(@NotNull Group group) {
    myGroups.add(group);
  }

  @NotNull
  public List<User> getUsers() {
    return myUsers;
  }

  @NotNull
  public List<Group> getGroups() {
    return myGroups;
  }

  public static class User {
    @NotNull private final String myRemoteId;
    @NotNull private final String myUsername;
    @Nullable private final String myName;
    @Nullable private final String myEmail;

    public User(@NotNull String remoteId, @NotNull String username, @Nullable String name, @Nullable String email) {
      myRemoteId = remoteId;
      myUsername = username;
      myName = name;
      myEmail = email;
    }

    @NotNull
    public String getRemoteId() {
      return myRemoteId;
    }

    @NotNull
    public String getUsername() {
      return myUsername;
    }

    @Nullable
    public String getName() {
      return myName;
    }

    @Nullable
    public String getEmail() {
      return myEmail;
    }
  }

  public static class Group {
    @NotNull private final String myRemoteId;
    @NotNull private final String myName;
    @Nullable private final String myDescription;
    @NotNull private final Collection<String> myUserRemoteIds;
    @NotNull private final Collection<String> mySubgroupRemoteIds;

    public Group(@NotNull String remoteId, @NotNull String name, @Nullable String description,
                 @NotNull Collection<String> userRemoteIds, @NotNull Collection<String> subgroupRemoteIds) {
      myRemoteId = remoteId;
      myName = name;
      myDescription = description;
      myUserRemoteIds = userRemoteIds;
      mySubgroupRemoteIds = subgroupRemoteIds;
    }

    @NotNull
    public String getRemoteId() {
      return myRemoteId;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @Nullable
    public String getDescription() {
      return myDescription;
    }

    @NotNull
    public Collection<String> getUserRemoteIds() {
      return myUserRemoteIds;
    }

    @NotNull
    public Collection<String> getSubgroupRemoteIds() {
      return mySubgroupRemoteIds;
    }
  }
}
