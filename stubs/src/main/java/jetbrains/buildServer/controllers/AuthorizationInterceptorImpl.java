// Stand-in for the build server host API (not the real host): runs the permission checkers registered for a request path.
package jetbrains.buildServer.controllers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.serverSide.auth.AccessDeniedException;
import jetbrains.buildServer.serverSide.auth.AuthorityHolder;
import jetbrains.buildServer.web.openapi.WebControllerManagerImpl;
import jetbrains.buildServer.web.util.WebUtil;
import org.jetbrains.annotations.NotNull;

public class AuthorizationInterceptorImpl implements AuthorizationInterceptor {
  @NotNull private final Map<String, List<RequestPermissionsChecker>> myCheckers = new ConcurrentHashMap<String, List<RequestPermissionsChecker>>();

  @Override
  public void addPathBasedPermissionsChecker(@NotNull String path, @NotNull RequestPermissionsChecker checker) {
    List<RequestPermissionsChecker> checkers = myCheckers.get(path);
    if (checkers == null) {
      checkers = new CopyOnWriteArrayList<RequestPermissionsChecker>();
      myCheckers.put(path, checkers);
    }
    checkers.add(checker);
  }

  public void checkPermissions(@NotNull AuthorityHolder holder, @NotNull HttpServletRequest request) throws AccessDeniedException {
    String path = WebUtil.getPathWithoutContext(request);
    for (Map.Entry<String, List<RequestPermissionsChecker>> entry : new ArrayList<Map.Entry<String, List<RequestPermissionsChecker>>>(myCheckers.entrySet())) {
      if (WebControllerManagerImpl.matches(entry.getKey(), path)) {
        for (RequestPermissionsChecker checker : entry.getValue()) {
          checker.checkPermissions(holder, request);
        }
      }
    }
  }
}
