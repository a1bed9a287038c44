// Stand-in host program for local runs and tests (not the real build server): the one servlet that logs users in, runs the plugin's controllers and serves the host pages.
package standin.host;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.ExtensionHolder;
import jetbrains.buildServer.controllers.AuthorizationInterceptorImpl;
import jetbrains.buildServer.controllers.actions.LogoutPageProvider;
import jetbrains.buildServer.controllers.admin.projects.EditProjectTab;
import jetbrains.buildServer.controllers.interceptors.auth.HttpAuthenticationResult;
import jetbrains.buildServer.controllers.interceptors.auth.HttpAuthenticationScheme;
import jetbrains.buildServer.controllers.interceptors.auth.HttpLoginSupport;
import jetbrains.buildServer.controllers.login.RememberUrl;
import jetbrains.buildServer.groups.SUserGroup;
import jetbrains.buildServer.groups.UserGroupManager;
import jetbrains.buildServer.serverSide.ProjectManager;
import jetbrains.buildServer.serverSide.SProject;
import jetbrains.buildServer.serverSide.UserAuthSettingsPluginsRegistry;
import jetbrains.buildServer.serverSide.UserGroupProfilePluginInfo;
import jetbrains.buildServer.serverSide.UserGroupPropertyInfo;
import jetbrains.buildServer.serverSide.UserGroupPropertyLinkProvider;
import jetbrains.buildServer.serverSide.UserProfilePluginInfo;
import jetbrains.buildServer.serverSide.UserPropertyInfo;
import jetbrains.buildServer.serverSide.UserPropertyLinkProvider;
import jetbrains.buildServer.serverSide.auth.AccessDeniedException;
import jetbrains.buildServer.serverSide.auth.AuthModule;
import jetbrains.buildServer.serverSide.auth.AuthModuleType;
import jetbrains.buildServer.serverSide.auth.GuestPrincipal;
import jetbrains.buildServer.serverSide.auth.LoginConfiguration;
import jetbrains.buildServer.serverSide.auth.LoginModuleDescriptor;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.serverSide.auth.SecurityContext;
import jetbrains.buildServer.serverSide.auth.ServerLoginModel;
import jetbrains.buildServer.serverSide.auth.ServerPrincipal;
import jetbrains.buildServer.serverSide.healthStatus.HealthStatusItem;
import jetbrains.buildServer.serverSide.healthStatus.HealthStatusItemConsumer;
import jetbrains.buildServer.serverSide.healthStatus.HealthStatusReport;
import jetbrains.buildServer.serverSide.healthStatus.HealthStatusScope;
import jetbrains.buildServer.users.PropertyHolder;
import jetbrains.buildServer.users.PropertyKey;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.UserModel;
import jetbrains.buildServer.web.openapi.PageExtension;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PlaceId;
import jetbrains.buildServer.web.openapi.WebControllerManagerImpl;
import jetbrains.buildServer.web.openapi.healthStatus.HealthStatusItemPageExtension;
import jetbrains.buildServer.web.util.SessionUser;
import jetbrains.buildServer.web.util.WebUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

class HostServlet extends HttpServlet {
  @NotNull private static final String LOGIN_SUPPORT = HttpLoginSupport.class.getName();
  @NotNull private final ApplicationContext myPlugin;
  @NotNull private final String myPluginPath;
  @NotNull private final LoginConfiguration myLoginConfiguration;
  @NotNull private final UserModel myUserModel;
  @NotNull private final ServerLoginModel myServerLoginModel;
  @NotNull private final SecurityContext mySecurityContext;
  @NotNull private final AuthorizationInterceptorImpl myAuthorizationInterceptor;
  @NotNull private final WebControllerManagerImpl myControllers;
  @NotNull private final UserAuthSettingsPluginsRegistry myProfilePlugins;

  HostServlet(@NotNull ApplicationContext host, @NotNull ApplicationContext plugin, @NotNull String pluginPath) {
    myPlugin = plugin;
    myPluginPath = pluginPath;
    myLoginConfiguration = host.getBean(LoginConfiguration.class);
    myUserModel = host.getBean(UserModel.class);
    myServerLoginModel = host.getBean(ServerLoginModel.class);
    mySecurityContext = host.getBean(SecurityContext.class);
    myAuthorizationInterceptor = host.getBean(AuthorizationInterceptorImpl.class);
    myControllers = host.getBean(WebControllerManagerImpl.class);
    myProfilePlugins = host.getBean(UserAuthSettingsPluginsRegistry.class);
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String path = WebUtil.getPathWithoutContext(request);
    if (path.startsWith(myPluginPath)) {
      getServletContext().getNamedDispatcher("default").forward(request, response);
      return;
    }
    try {
      if (!authenticate(request, response)) return;
      try {
        myAuthorizationInterceptor.checkPermissions(mySecurityContext.getAuthorityHolder(), request);
      } catch (AccessDeniedException e) {
        if (SessionUser.getUser(request) == null) toLoginPage(request, response);
        else response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        return;
      }
      Controller controller = myControllers.findController(path);
      // page controllers need a user (without one the login page shows in the same request, keeping its attributes);
      // API controllers under /app/ answer for themselves
      if (controller != null && (SessionUser.getUser(request) != null || request.getAttribute(LOGIN_SUPPORT) != null || path.startsWith("/app/"))) {
        render(controller.handleRequest(request, response), request, response);
      } else if (path.equals("/login.html") || controller != null) {
        loginPage(request, response);
      } else if (path.equals("/loginSubmit.html")) {
        loginSubmit(request, response);
      } else if (SessionUser.getUser(request) == null) {
        toLoginPage(request, response);
      } else if (path.equals("/logout.html")) {
        request.getSession().invalidate();
        LogoutPageProvider provider = findLogoutPageProvider();
        response.sendRedirect(provider != null ? provider.getLogoutUrl(request) : "/login.html");
      } else if (path.equals("/overview.html")) {
        PrintWriter out = startPage(request, response, "Overview");
        out.print("<p id=\"user\">Logged in as " + esc(SessionUser.getUser(request).getUsername()) + "</p><a href=\"/logout.html\">Log out</a>");
        endPage(out);
      } else if (path.equals("/admin/editProject.html")) {
        editProjectPage(request, response);
      } else if (path.equals("/admin/health.html")) {
        healthPage(request, response);
      } else if (path.equals("/admin/editUser.html")) {
        editUserPage(request, response);
      } else if (path.equals("/admin/editGroup.html")) {
        editGroupPage(request, response);
      } else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    } catch (IOException | ServletException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new ServletException(e);
    } finally {
      myServerLoginModel.updateSecurityContext(null);
    }
  }

  /** Finds the request's user; false when an HTTP authentication scheme has already answered. */
  private boolean authenticate(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException {
    SUser user = SessionUser.getUser(request);
    if (user == null) {
      for (AuthModule<HttpAuthenticationScheme> module : myLoginConfiguration.getConfiguredAuthModules(HttpAuthenticationScheme.class)) {
        HttpAuthenticationResult result = module.getType().processAuthenticationRequest(request, response, module.getProperties());
        if (result.getType() == HttpAuthenticationResult.Type.UNAUTHENTICATED) return false;
        if (result.getType() == HttpAuthenticationResult.Type.AUTHENTICATED) {
          user = findUser(result.getPrincipal());
          if (user != null) {
            SessionUser.setUser(request, user, module);
          } else {
            for (HttpLoginSupport support : myPlugin.getBeansOfType(HttpLoginSupport.class).values()) {
              if (support.login(result.getPrincipal())) {
                request.setAttribute(LOGIN_SUPPORT, true);
                return true;
              }
            }
          }
          break;
        }
      }
    }
    myServerLoginModel.updateSecurityContext(user);
    return true;
  }

  @Nullable
  private SUser findUser(@NotNull ServerPrincipal principal) {
    return principal instanceof GuestPrincipal ? myUserModel.getGuestUser() : myUserModel.findUserAccount(null, principal.getName());
  }

  private static void toLoginPage(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException {
    RememberUrl.remember(request, request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
    response.sendRedirect("/login.html");
  }

  private void loginSubmit(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    final String username = request.getParameter("username");
    final String password = request.getParameter("password");
    String error = "Incorrect username or password";
    for (AuthModule<LoginModuleDescriptor> module : myLoginConfiguration.getConfiguredLoginModules()) {
      Subject subject = new Subject();
      LoginModule loginModule = module.getType().getLoginModuleClass().newInstance();
      Map<String, ?> options = module.getType().getJAASOptions(module.getProperties());
      loginModule.initialize(subject, callbacks -> {
        for (Callback callback : callbacks) {
          if (callback instanceof NameCallback) ((NameCallback)callback).setName(username == null ? "" : username);
          if (callback instanceof PasswordCallback) ((PasswordCallback)callback).setPassword(password == null ? new char[0] : password.toCharArray());
        }
      }, new HashMap<String, Object>(), options == null ? new HashMap<String, Object>() : options);
      try {
        if (!loginModule.login()) continue;
      } catch (LoginException e) {
        if (e.getMessage() != null) error = e.getMessage();
        continue;
      }
      SUser user = null;
      for (ServerPrincipal principal : subject.getPrincipals(ServerPrincipal.class)) {
        user = findUser(principal);
      }
      if (user != null) {
        SessionUser.setUser(request, user, module);
        String url = RememberUrl.readAndForget(request);
        response.sendRedirect(url != null ? url : "/overview.html");
        return;
      }
    }
    response.sendRedirect("/login.html?error=" + URLEncoder.encode(error, "UTF-8"));
  }

  private void loginPage(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    PrintWriter out = startPage(request, response, "Log in");
    String error = request.getParameter("error");
    if (error != null) out.print("<p id=\"error\">" + esc(error) + "</p>");
    out.print("<form method=\"post\" action=\"/loginSubmit.html\"><input name=\"username\"/><input type=\"password\" name=\"password\"/>" +
              "<input type=\"submit\" value=\"Log in\"/></form>");
    include(PlaceId.LOGIN_PAGE, request, response);
    endPage(out);
  }

  /** The user page: each profile property that the configured auth modules registered, set by a POST of a user with CHANGE_USER. */
  private void editUserPage(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    if (!mayChange(request, response)) return;
    SUser user = myUserModel.findUserById(Long.parseLong(request.getParameter("userId")));
    PrintWriter out = startPage(request, response, "Edit user");
    if (user == null) {
      out.print("<p>No such user</p>");
    } else {
      out.print("<p id=\"user\">" + esc(user.getUsername()) + " (" + esc(user.getName()) + ")</p>");
      Map<PropertyKey, ProfileProperty> properties = new LinkedHashMap<PropertyKey, ProfileProperty>();
      for (AuthModule<AuthModuleType> module : myLoginConfiguration.getConfiguredAuthModules(AuthModuleType.class)) {
        for (UserProfilePluginInfo plugin : myProfilePlugins.getUserAuthSettingsPlugins(module.getType().getName())) {
          for (UserPropertyInfo property : plugin.getProperties()) {
            UserPropertyLinkProvider link = property.getLinkProvider();
            properties.putIfAbsent(plugin.getPropertyKey(property), new ProfileProperty(property.getName(), value -> link == null ? null : link.getLink(value),
              value -> Arrays.stream(property.getValidators()).map(v -> v.validate(value, user)).filter(Objects::nonNull).findFirst().orElse(null)));
          }
        }
      }
      propertyForms(out, request, properties, user, user::setUserProperty);
    }
    endPage(out);
  }

  /** The user group page, with its profile properties as on the user page. */
  private void editGroupPage(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    if (!mayChange(request, response)) return;
    SUserGroup group = myPlugin.getBean(UserGroupManager.class).findUserGroupByKey(request.getParameter("groupCode"));
    PrintWriter out = startPage(request, response, "Edit group");
    if (group == null) {
      out.print("<p>No such group</p>");
    } else {
      out.print("<p id=\"group\">" + esc(group.getKey()) + " (" + esc(group.getName()) + ")</p>");
      Map<PropertyKey, ProfileProperty> properties = new LinkedHashMap<PropertyKey, ProfileProperty>();
      for (AuthModule<AuthModuleType> module : myLoginConfiguration.getConfiguredAuthModules(AuthModuleType.class)) {
        for (UserGroupProfilePluginInfo plugin : myProfilePlugins.getUserGroupAuthSettingsPlugins(module.getType().getName())) {
          for (UserGroupPropertyInfo property : plugin.getProperties()) {
            UserGroupPropertyLinkProvider link = property.getLinkProvider();
            properties.putIfAbsent(plugin.getPropertyKey(property), new ProfileProperty(property.getName(), value -> link == null ? null : link.getLink(value),
              value -> Arrays.stream(property.getValidators()).map(v -> v.validate(value, group)).filter(Objects::nonNull).findFirst().orElse(null)));
          }
        }
      }
      propertyForms(out, request, properties, group, group::setGroupProperty);
    }
    endPage(out);
  }

  /** Shows each property with its value and link; a posted value is saved unless the property's check gives an error, which shows instead. */
  private static void propertyForms(@NotNull PrintWriter out, @NotNull HttpServletRequest request, @NotNull Map<PropertyKey, ProfileProperty> properties,
                                    @NotNull PropertyHolder holder, @NotNull BiConsumer<PropertyKey, String> save) {
    for (Map.Entry<PropertyKey, ProfileProperty> entry : properties.entrySet()) {
      String posted = request.getParameter(entry.getKey().getKey());
      String error = posted == null ? null : entry.getValue().myCheck.apply(posted);
      if (posted != null && error == null) save.accept(entry.getKey(), posted);
      String value = holder.getPropertyValue(entry.getKey());
      String link = value == null ? null : entry.getValue().myLink.apply(value);
      out.print("<form method=\"post\"><label>" + esc(entry.getValue().myName) + " <input name=\"" + esc(entry.getKey().getKey()) + "\" value=\"" + esc(value) + "\"/></label>" +
                (link == null ? "" : " <a class=\"propertyLink\" href=\"" + esc(link) + "\">" + esc(link) + "</a>") +
                (error == null ? "" : " <span class=\"error\">" + esc(error) + "</span>") + " <input type=\"submit\" value=\"Save\"/></form>");
    }
  }

  /** False, after answering 403, for a POST of a user without CHANGE_USER. */
  private boolean mayChange(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException {
    if (!"POST".equals(request.getMethod()) || mySecurityContext.getAuthorityHolder().isPermissionGrantedGlobally(Permission.CHANGE_USER)) return true;
    response.sendError(HttpServletResponse.SC_FORBIDDEN, "You do not have permissions to change users");
    return false;
  }

  private void editProjectPage(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    String projectId = request.getParameter("projectId");
    ProjectManager projectManager = myPlugin.getBean(ProjectManager.class);
    SProject project = projectManager.findProjectByExternalId(projectId);
    PrintWriter out = startPage(request, response, "Edit project");
    if (project == null) {
      out.print("<p>No such project</p>");
    } else {
      request.setAttribute(EditProjectTab.PROJECT_ATTR, project);
      out.print("<h2>" + esc(project.getFullName()) + "</h2><ul>");
      EditProjectTab selected = null;
      for (PageExtension extension : getExtensions(PlaceId.EDIT_PROJECT_PAGE_TAB)) {
        EditProjectTab tab = (EditProjectTab)extension;
        if (!tab.isAvailable(request)) continue;
        if (selected == null || tab.getTabId().equals(request.getParameter("tab"))) selected = tab;
        out.print("<li><a href=\"/admin/editProject.html?projectId=" + esc(projectId) + "&amp;tab=" + esc(tab.getTabId()) + "\">" + esc(tab.getTabTitle()) + "</a></li>");
      }
      out.print("</ul>");
      if (selected != null) {
        for (String js : selected.getJsPaths()) out.print("<script src=\"" + esc(js) + "\"></script>");
        includeExtension(selected, request, response);
      }
    }
    endPage(out);
  }

  private void healthPage(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    final PrintWriter out = startPage(request, response, "Health");
    final List<SProject> projects = myPlugin.getBean(ProjectManager.class).getProjects();
    HealthStatusScope scope = () -> projects;
    for (final HealthStatusReport report : myPlugin.getBeansOfType(HealthStatusReport.class).values()) {
      if (!report.canReportItemsFor(scope)) continue;
      final List<HealthStatusItem> items = new ArrayList<HealthStatusItem>();
      report.report(scope, new HealthStatusItemConsumer() {
        @Override
        public void consumeForProject(@NotNull SProject project, @NotNull HealthStatusItem item) {
          items.add(item);
        }

        @Override
        public void consumeGlobal(@NotNull HealthStatusItem item) {
          items.add(item);
        }
      });
      for (HealthStatusItem item : items) {
        out.print("<div class=\"healthItem\" id=\"" + esc(item.getIdentity()) + "\"><p>" + esc(report.getDisplayName()) + ": " + esc(item.getCategory().getName()) + "</p>");
        request.setAttribute(HealthStatusItemPageExtension.ITEM_ATTR, item);
        for (PageExtension extension : getExtensions(PlaceId.HEALTH_STATUS_ITEM)) {
          HealthStatusItemPageExtension itemExtension = (HealthStatusItemPageExtension)extension;
          if (itemExtension.getReportType().equals(report.getType()) && itemExtension.isAvailable(request)) {
            includeExtension(itemExtension, request, response);
          }
        }
        out.print("</div>");
      }
    }
    endPage(out);
  }

  @Nullable
  private LogoutPageProvider findLogoutPageProvider() {
    return myPlugin.getBean(ExtensionHolder.class).getExtensions(LogoutPageProvider.class).stream().findFirst().orElse(null);
  }

  @NotNull
  private PrintWriter startPage(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @NotNull String title) throws Exception {
    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    out.print("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><div id=\"header\">");
    include(PlaceId.ALL_PAGES_HEADER, request, response);
    out.print("</div><h1>" + title + "</h1>");
    return out;
  }

  private static void endPage(@NotNull PrintWriter out) {
    out.print("</body></html>");
  }

  @NotNull
  private List<PageExtension> getExtensions(@NotNull PlaceId placeId) {
    return myPlugin.getBean(PagePlaces.class).getPlaceById(placeId).getExtensions();
  }

  private void include(@NotNull PlaceId placeId, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    for (PageExtension extension : getExtensions(placeId)) {
      if (extension.isAvailable(request)) includeExtension(extension, request, response);
    }
  }

  private static void includeExtension(@NotNull PageExtension extension, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    Map<String, Object> model = new HashMap<String, Object>();
    extension.fillModel(model, request);
    includeJsp(extension.getIncludeUrl(), model, request, response);
  }

  private static void includeJsp(@NotNull String jsp, @NotNull Map<String, ?> model, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    for (Map.Entry<String, ?> entry : model.entrySet()) {
      request.setAttribute(entry.getKey(), entry.getValue());
    }
    request.getRequestDispatcher(jsp).include(request, response);
  }

  private static void render(@Nullable ModelAndView view, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    if (view == null) return;
    if (view.getView() != null) {
      view.getView().render(view.getModel(), request, response);
    } else {
      response.setContentType("text/html;charset=UTF-8");
      includeJsp(view.getViewName(), view.getModel(), request, response);
    }
  }

  /** A profile property on a user or group page: its label, the link for a value, and the check of a new value (the error, or null). */
  private static class ProfileProperty {
    @NotNull private final String myName;
    @NotNull private final Function<String, String> myLink;
    @NotNull private final Function<String, String> myCheck;

    ProfileProperty(@NotNull String name, @NotNull Function<String, String> link, @NotNull Function<String, String> check) {
      myName = name;
      myLink = link;
      myCheck = check;
    }
  }

  @NotNull
  private static String esc(@Nullable String text) {
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
