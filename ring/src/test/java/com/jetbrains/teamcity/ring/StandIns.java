/*
 * Starts Hub and the host in the test JVM on free ports and gives tests one handle to both. start
 * launches Hub first because its URL goes into hub-config.properties, then reserves the host port
 * and tells Hub the host root URL before the host starts. The other members are helpers: bean
 * lookup in the host, runAs to act as a user, changeSetting to edit settings and notify the
 * plugin, and Browser, an HTTP client that keeps cookies per host and returns each response,
 * redirects included, as a Response. close stops the host before Hub.
 */
package com.jetbrains.teamcity.ring;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import jetbrains.buildServer.serverSide.auth.AuthorityHolder;
import jetbrains.buildServer.serverSide.impl.auth.SecurityContextImpl;
import jetbrains.buildServer.users.impl.UserModelImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.host.HostStandIn;
import standin.hub.HubStandIn;

/**
 * Both stand-ins in the test JVM on free ports: the Hub stand-in, and the host stand-in with the
 * plugin loaded from its bean file, its hub-config.properties pointing at the Hub stand-in.
 */
public class StandIns implements AutoCloseable {
  /**
   * Written into hub-config.properties by start; tests compare against these values.
   */
  public static final String SERVICE_ID = "build-server-service";
  public static final String SERVICE_SECRET = "build-server-secret";

  @NotNull public final HubStandIn hub;
  @NotNull public final HostStandIn host;
  @NotNull public final File configDir;

  private StandIns(@NotNull HubStandIn hub, @NotNull HostStandIn host, @NotNull File configDir) {
    this.hub = hub;
    this.host = host;
    this.configDir = configDir;
  }

  /** @param settings extra lines of hub-config.properties; @param authConfig auth-config.xml, null for the plugin's preset */
  @NotNull
  public static StandIns start(@NotNull String settings, @Nullable String authConfig) throws Exception {
    // Port 0 makes Hub listen on a free port.
    HubStandIn hub = HubStandIn.start(0);
    // A fresh temporary data directory for every start, so instances never share config files.
    File data = Files.createTempDirectory("host-data").toFile();
    File configDir = new File(data, "config");
    configDir.mkdirs();
    write(new File(configDir, "hub-config.properties"),
          "hub.url=" + hub.getUrl() + "\nhub.service.id=" + SERVICE_ID + "\nhub.service.secret=" + SERVICE_SECRET + "\n" + settings);
    // With null, no auth-config.xml is written, which leaves the plugin's preset in place.
    if (authConfig != null) write(new File(configDir, "auth-config.xml"), authConfig);
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      // The port is freed when the socket closes so that the host can bind it below.
      port = socket.getLocalPort();
    }
    // Hub knows this server's URLs before the first Hub status check at server start.
    hub.setServiceRootUrl(SERVICE_ID, "http://127.0.0.1:" + port);
    return new StandIns(hub, HostStandIn.start(data, port), configDir);
  }

  /** The auth configuration with the given modules. */
  @NotNull
  public static String authConfig(boolean guestLogin, @NotNull String... modules) {
    // For example authConfig(false, "Default") gives <auth-config><guest-login
    // allowed="false"/><auth-modules><auth-module type="Default"/></auth-modules></auth-config>; a
    // module string starting with '<' is inserted as it is.
    StringBuilder result = new StringBuilder("<auth-config><guest-login allowed=\"" + guestLogin + "\"/><auth-modules>");
    for (String module : modules) result.append(module.startsWith("<") ? module : "<auth-module type=\"" + module + "\"/>");
    return result.append("</auth-modules></auth-config>").toString();
  }

  public <T> T bean(@NotNull Class<T> type) {
    return host.getBean(type);
  }

  @NotNull
  public Browser browser() {
    return new Browser();
  }

  /** Runs the action with the given user as the current one, as the host does for a request. */
  public void runAs(@Nullable AuthorityHolder user, @NotNull ThrowingRunnable action) throws Exception {
    SecurityContextImpl context = bean(SecurityContextImpl.class);
    // Sets the current user on the host's shared security context; finally clears it even if the
    // action throws, so later code runs with no current user.
    context.setAuthorityHolder(user);
    try {
      action.run();
    } finally {
      context.setAuthorityHolder(null);
    }
  }

  @NotNull
  public UserModelImpl users() {
    return bean(UserModelImpl.class);
  }

  /** Rewrites hub-config.properties with the given key changed and tells the plugin, as the file watcher does. */
  public void changeSetting(@NotNull String key, @NotNull String value) throws Exception {
    File file = new File(configDir, "hub-config.properties");
    Properties properties = new Properties();
    try (InputStream in = Files.newInputStream(file.toPath())) {
      // Load, change one key and store: the rewrite drops any comments and key order and escapes
      // ':' in values.
      properties.load(in);
    }
    properties.setProperty(key, value);
    try (FileOutputStream out = new FileOutputStream(file)) {
      properties.store(out, null);
    }
    // Calling update() here means callers see the change at once, without waiting for the file
    // watcher.
    bean(RingManager.class).update();
  }

  @Override
  public void close() throws Exception {
    // The host is stopped first, then Hub.
    host.stop();
    hub.stop();
  }

  public static void write(@NotNull File file, @NotNull String text) throws IOException {
    // Creates missing parent directories; an existing file is overwritten.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  public interface ThrowingRunnable {
    void run() throws Exception;
  }

  /** A client that keeps its cookies, as a browser does, and follows no redirects. */
  public static class Browser {
    /**
     * Keys are "authority name", values the "name=value" pair to send; a new Set-Cookie with the
     * same name on the same authority replaces the old pair, and LinkedHashMap keeps the Cookie
     * header order stable.
     */
    @NotNull private final Map<String, String> myCookies = new LinkedHashMap<String, String>();

    @NotNull
    public Response get(@NotNull String url, @NotNull String... headers) throws IOException {
      return send("GET", url, null, headers);
    }

    @NotNull
    public Response post(@NotNull String url, @NotNull String... form) throws IOException {
      StringBuilder body = new StringBuilder();
      // The form alternates names and values; for example ("login", "alice", "password", "a b")
      // becomes "login=alice&password=a+b".
      for (int i = 0; i < form.length; i += 2) {
        body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
      }
      return send("POST", url, body.toString(), "Content-Type", "application/x-www-form-urlencoded");
    }

    @NotNull
    public Response send(@NotNull String method, @NotNull String url, @Nullable String body, @NotNull String... headers) throws IOException {
      HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
      // Redirects are not followed so tests can inspect each Location and so cookies set on every
      // hop are kept.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod(method);
      for (int i = 0; i < headers.length; i += 2) connection.setRequestProperty(headers[i], headers[i + 1]);
      // The authority includes the port, so Hub and host on the same address keep separate
      // cookies; the path, domain and expiry attributes are not used.
      String host = connection.getURL().getAuthority();
      StringBuilder cookies = new StringBuilder();
      for (Map.Entry<String, String> cookie : myCookies.entrySet()) {
        if (cookie.getKey().startsWith(host + " ")) cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getValue());
      }
      if (cookies.length() > 0) connection.setRequestProperty("Cookie", cookies.toString());
      if (body != null) {
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
      }
      // Asking for the status sends the request; response headers and body are read only after it.
      int status = connection.getResponseCode();
      for (Map.Entry<String, java.util.List<String>> header : connection.getHeaderFields().entrySet()) {
        if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
        for (String cookie : header.getValue()) {
          // Only the "name=value" part before the first ';' is kept.
          String pair = cookie.split(";", 2)[0];
          myCookies.put(host + " " + pair.split("=", 2)[0], pair);
        }
      }
      // For 400 and above the body comes from the error stream, which may be null, giving an empty
      // body.
      InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (in != null) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
      }
      String location = connection.getHeaderField("Location");
      if (location != null) location = new URL(connection.getURL(), location).toString();
      return new Response(status, location, connection, out.toString("UTF-8"));
    }

    /** Follows redirects from the given response while they stay GETs. */
    @NotNull
    public Response follow(@NotNull Response response) throws IOException {
      while (response.location != null) response = get(response.location);
      // The first response without a Location is returned.
      return response;
    }

    /** Logs in through the host's login form. */
    @NotNull
    public Response login(@NotNull String base, @NotNull String username, @NotNull String password) throws IOException {
      // Returns the form post's answer without following it, so callers can follow or inspect the
      // redirect.
      return post(base + "/loginSubmit.html", "username", username, "password", password);
    }
  }

  public static class Response {
    public final int status;
    @Nullable public final String location;
    @NotNull public final HttpURLConnection connection;
    @NotNull public final String body;

    Response(int status, @Nullable String location, @NotNull HttpURLConnection connection, @NotNull String body) {
      this.status = status;
      this.location = location;
      this.connection = connection;
      this.body = body;
    }

    @Override
    public String toString() {
      // Used as the message of failed assertions, to show status, Location and body.
      return status + " " + location + "\n" + body;
    }
  }
}
