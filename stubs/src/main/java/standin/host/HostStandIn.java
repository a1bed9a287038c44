// Stand-in host program for local runs and tests (not the real build server): Jetty with the plugin's Spring context loaded.
package standin.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import jetbrains.buildServer.ExtensionHolder;
import jetbrains.buildServer.controllers.AuthorizationInterceptorImpl;
import jetbrains.buildServer.controllers.login.WebLoginModelEx;
import jetbrains.buildServer.groups.SUserGroup;
import jetbrains.buildServer.groups.impl.UserGroupManagerImpl;
import jetbrains.buildServer.serverSide.BuildServerListenerEventDispatcher;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.serverSide.ServerPaths;
import jetbrains.buildServer.serverSide.ServerResponsibility;
import jetbrains.buildServer.serverSide.ServerSettings;
import jetbrains.buildServer.serverSide.UserAuthSettingsPluginsRegistry;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.serverSide.auth.ServerLoginModel;
import jetbrains.buildServer.serverSide.executors.ExecutorServices;
import jetbrains.buildServer.serverSide.impl.FileWatcherFactory;
import jetbrains.buildServer.serverSide.impl.ProjectManagerImpl;
import jetbrains.buildServer.serverSide.impl.auth.LoginConfigurationImpl;
import jetbrains.buildServer.serverSide.impl.auth.SecurityContextImpl;
import jetbrains.buildServer.serverSide.oauth.OAuthTokensStorage;
import jetbrains.buildServer.users.impl.UserImpl;
import jetbrains.buildServer.users.impl.UserModelImpl;
import jetbrains.buildServer.users.sync.SynchronizerManagerImpl;
import jetbrains.buildServer.util.ssl.SSLTrustStoreProvider;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.WebControllerManagerImpl;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import standin.hub.HubStandIn;

public class HostStandIn {
  @NotNull private final Server myServer;
  @NotNull private final GenericApplicationContext myHostContext;
  @NotNull private final GenericXmlApplicationContext myPluginContext;

  private HostStandIn(@NotNull Server server, @NotNull GenericApplicationContext hostContext, @NotNull GenericXmlApplicationContext pluginContext) {
    myServer = server;
    myHostContext = hostContext;
    myPluginContext = pluginContext;
  }

  @NotNull
  public static HostStandIn start(@NotNull File dataDir, int port) throws Exception {
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    // Only the loopback address is bound, so the host can be reached from this machine alone; a
    // Jetty ServerConnector with no host set listens on all interfaces.
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    connector.open();
    final String url = "http://127.0.0.1:" + connector.getLocalPort();
    final String dataPath = dataDir.getAbsolutePath();
    new File(dataDir, "config").mkdirs();

    GenericApplicationContext host = new GenericApplicationContext();
    host.registerBean(ServerPaths.class, () -> new ServerPaths(dataPath));
    host.registerBean(ServerSettings.class, () -> new ServerSettings(url));
    for (Class<?> type : new Class<?>[]{BuildServerListenerEventDispatcher.class, SBuildServer.class, ServerResponsibility.class,
      FileWatcherFactory.class, ExecutorServices.class, OAuthTokensStorage.class, UserAuthSettingsPluginsRegistry.class,
      SSLTrustStoreProvider.class, UserModelImpl.class, UserGroupManagerImpl.class, ProjectManagerImpl.class, SecurityContextImpl.class,
      ServerLoginModel.class, LoginConfigurationImpl.class, PagePlaces.class, PluginDescriptor.class, WebControllerManagerImpl.class,
      AuthorizationInterceptorImpl.class, ExtensionHolder.class, WebLoginModelEx.class, SynchronizerManagerImpl.class}) {
      host.registerBean(type);
    }
    host.refresh();
    seed(host);
    GenericXmlApplicationContext plugin = new GenericXmlApplicationContext();
    plugin.setParent(host);
    plugin.load("classpath:META-INF/build-server-plugin-hub.xml");
    plugin.refresh();

    server.setHandler(createHandler(host, plugin));
    server.start();
    host.getBean(BuildServerListenerEventDispatcher.class).fireServerStartup();
    return new HostStandIn(server, host, plugin);
  }

  private static void seed(@NotNull ApplicationContext host) throws IOException {
    JsonNode seed = new ObjectMapper().readTree(HostStandIn.class.getResource("/standin/host/host-seed.json"));
    ProjectManagerImpl projects = host.getBean(ProjectManagerImpl.class);
    for (JsonNode project : seed.get("projects")) {
      projects.createProject(projects.findProjectById(project.get("parent").asText()), project.get("id").asText(),
                             project.get("externalId").asText(), project.get("name").asText());
    }
    UserModelImpl users = host.getBean(UserModelImpl.class);
    for (JsonNode node : seed.get("users")) {
      UserImpl user = users.createUserAccount(null, node.get("username").asText());
      user.updateUserAccount(user.getUsername(), node.get("name").asText(), node.get("email").asText());
      user.setPassword(node.get("password").asText());
      user.setGlobalPermissions(permissions(node.get("permissions")));
      Iterator<Map.Entry<String, JsonNode>> projectPermissions = node.path("projectPermissions").fields();
      while (projectPermissions.hasNext()) {
        Map.Entry<String, JsonNode> entry = projectPermissions.next();
        user.setProjectPermissions(entry.getKey(), permissions(entry.getValue()));
      }
    }
    UserGroupManagerImpl groups = host.getBean(UserGroupManagerImpl.class);
    for (JsonNode node : seed.get("groups")) {
      SUserGroup parent = node.has("parent") ? groups.findUserGroupByKey(node.get("parent").asText()) : null;
      SUserGroup group = groups.createUserGroup(parent, node.get("key").asText(), node.get("name").asText(), node.path("description").asText(null));
      for (JsonNode username : node.path("users")) {
        group.addUser(users.findUserAccount(null, username.asText()));
      }
    }
  }

  @NotNull
  private static Permission[] permissions(@Nullable JsonNode names) {
    List<Permission> result = new ArrayList<Permission>();
    for (JsonNode name : names == null ? Collections.<JsonNode>emptyList() : names) {
      result.add(Permission.valueOf(name.asText()));
    }
    return result.toArray(new Permission[0]);
  }

  @NotNull
  private static ServletContextHandler createHandler(@NotNull GenericApplicationContext host, @NotNull ApplicationContext plugin) throws IOException {
    final String pluginPath = host.getBean(PluginDescriptor.class).getPluginResourcesPath();
    final Resource base = Resource.newClassPathResource("buildServerResources");
    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS) {
      @Override
      public Resource getResource(String path) {
        try {
          // Jetty's ServletContextHandler resolves any path against its base resource, but this
          // override resolves only paths under the plugin resources path and gives null for every
          // other path. It cuts off that prefix minus its last character, so if the prefix ends in
          // "/" then the prefix followed by "x.jsp" maps to "/x.jsp" under buildServerResources.
          return path != null && path.startsWith(pluginPath) ? base.addPath(path.substring(pluginPath.length() - 1)) : null;
        } catch (IOException e) {
          return null;
        }
      }
    };
    handler.setContextPath("/");
    handler.getSessionHandler().setSessionTrackingModes(java.util.EnumSet.of(javax.servlet.SessionTrackingMode.COOKIE));
    handler.setBaseResource(base);
    handler.setClassLoader(HostStandIn.class.getClassLoader());
    handler.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*taglibs.*\\.jar$");
    handler.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
    handler.setAttribute("javax.servlet.context.tempdir", java.nio.file.Files.createTempDirectory("host-jsp").toFile());
    handler.addBean(new ServletContextHandler.Initializer(handler, new JettyJasperInitializer()));
    handler.addServlet(new ServletHolder("jsp", JettyJspServlet.class), "*.jsp");
    handler.addServlet(new ServletHolder("default", DefaultServlet.class), "/-default-");
    handler.addServlet(new ServletHolder(new HostServlet(host, plugin, pluginPath)), "/");
    return handler;
  }

  @NotNull
  public String getUrl() {
    return "http://127.0.0.1:" + ((ServerConnector)myServer.getConnectors()[0]).getLocalPort();
  }

  @NotNull
  public <T> T getBean(@NotNull Class<T> type) {
    return myPluginContext.getBean(type);
  }

  @NotNull
  public String getSuperUserToken() {
    return myHostContext.getBean(UserModelImpl.class).getSuperUserToken();
  }

  public void stop() throws Exception {
    myHostContext.getBean(BuildServerListenerEventDispatcher.class).fireServerShutdown();
    myServer.stop();
    myHostContext.getBean(ExecutorServices.class).shutdown();
    myPluginContext.close();
    myHostContext.close();
  }

  public static void main(String[] args) throws Exception {
    File dataDir = new File(System.getProperty("host.data", "./data")).getAbsoluteFile();
    final HubStandIn hub = HubStandIn.start(Integer.getInteger("hub.port", 8112));
    int port = Integer.getInteger("host.port", 8111);
    hub.setServiceRootUrl("build-server-service", "http://127.0.0.1:" + port);
    File hubConfig = new File(dataDir, "config/hub-config.properties");
    if (!hubConfig.exists()) {
      hubConfig.getParentFile().mkdirs();
      Properties props = new Properties();
      props.setProperty("hub.url", hub.getUrl());
      props.setProperty("hub.service.id", "build-server-service");
      props.setProperty("hub.service.secret", "build-server-secret");
      try (OutputStream out = new FileOutputStream(hubConfig)) {
        props.store(out, null);
      }
    }
    final HostStandIn host = start(dataDir, port);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        host.stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
      hub.stop();
    }));
    System.out.println("Hub stand-in:  " + hub.getUrl() + " (logins admin/admin, alice/alice, bob/bob, carol/carol, guest/guest)");
    System.out.println("Host stand-in: " + host.getUrl() + "/login.html (data " + dataDir + ")");
    System.out.println("  host logins: admin/admin, alice/alice, bob/bob, dave/dave; super user: empty username, password " + host.getSuperUserToken());
  }
}
