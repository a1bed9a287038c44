// Stand-in for the build server host API (not the real host): what the synchronizations so far have done, and their errors.
package jetbrains.buildServer.users.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SynchronizerStatistics {
  @NotNull private final List<String> myErrors = new ArrayList<String>();
  private int myUsersCreated;
  private int myUsersUpdated;
  private int myUsersDeleted;
  private int myGroupsCreated;
  private int myGroupsDeleted;
  @Nullable private Date myLastSyncTime;

  public synchronized void addError(@NotNull String error) {
    myErrors.add(error);
  }

  @NotNull
  public synchronized Collection<String> getErrors() {
    return new ArrayList<String>(myErrors);
  }

  synchronized void syncFinished(int usersCreated, int usersUpdated, int usersDeleted, int groupsCreated, int groupsDeleted) {
    myUsersCreated += usersCreated;
    myUsersUpdated += usersUpdated;
    myUsersDeleted += usersDeleted;
    myGroupsCreated += groupsCreated;
    myGroupsDeleted += groupsDeleted;
    myLastSyncTime = new Date();
  }

  public synchronized int getUsersCreated() {
    return myUsersCreated;
  }

  public synchronized int getUsersUpdated() {
    return myUsersUpdated;
  }

  public synchronized int getUsersDeleted() {
    return myUsersDeleted;
  }

  public synchronized int getGroupsCreated() {
    return myGroupsCreated;
  }

  public synchronized int getGroupsDeleted() {
    return myGroupsDeleted;
  }

  @Nullable
  public synchronized Date getLastSyncTime() {
    return myLastSyncTime;
  }
}
