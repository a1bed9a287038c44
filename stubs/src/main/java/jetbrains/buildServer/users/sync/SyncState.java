// Stand-in for the build server host API (not the real host): the state of a synchronizer.
package jetbrains.buildServer.users.sync;

public enum SyncState {
  IDLE,
  SCHEDULED,
  DISABLED
}
