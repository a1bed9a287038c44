// Stand-in for the build server host API (not the real host): checks that the request's user may open a path.
package jetbrains.buildServer.controllers;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.serverSide.auth.AccessDeniedException;
import jetbrains.buildServer.serverSide.auth.AuthorityHolder;
import org.jetbrains.annotations.NotNull;

public interface RequestPermissionsChecker {
  void checkPermissions(@NotNull AuthorityHolder authorityHolder, @NotNull HttpServletRequest request) throws AccessDeniedException;
}
