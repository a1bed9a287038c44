// Stand-in for the build server host API (not the real host): what the synchronizations so far have done, and their errors.
package jetbrains.buildServer.users.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SynchronizerStatistics {
  @NotNull private final List<String> myErrors = new ArrayList<String>();
  private int myUsersUpdated;
  private int myGroupsCreated;

  public synchronized void addError(@NotNull String error) {
    myErrors.add(error);
  }

  @NotNull
  public synchronized Collection<String> getErrors() {
    return new ArrayList<String>(myErrors);
  }

  synchronized void syncFinished(int usersUpdated, int groupsCreated) {
    myUsersUpdated += usersUpdated;
    myGroupsCreated += groupsCreated;
  }

  public synchronized int getUsersUpdated() {
    return myUsersUpdated;
  }

  public synchronized int getGroupsCreated() {
    return myGroupsCreated;
  }
}
