// Stand-in for the build server host API (not the real host): the permissions a user may hold.
package jetbrains.buildServer.serverSide.auth;

public enum Permission {
  CHANGE_SERVER_SETTINGS,
  CHANGE_USER,
  VIEW_USER_PROFILE,
  EDIT_PROJECT
}
