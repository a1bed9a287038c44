// Stand-in Hub server for local runs and tests (not Hub): the REST calls of the Hub client stand-in, on 127.0.0.1.
package standin.hub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.util.io.StreamUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import jetbrains.jetpass.client.accounts.Page;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.jetpass.rest.dto.LdapDetailsJSON;
import jetbrains.jetpass.rest.dto.ProfileJSON;
import jetbrains.jetpass.rest.dto.ProjectJSON;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.hub.HubData.Group;
import standin.hub.HubData.Project;
import standin.hub.HubData.Resource;
import standin.hub.HubData.Service;
import standin.hub.HubData.User;

/**
 * Paths under {@code /api/rest/}: {@code oauth2/auth}, {@code oauth2/token}, {@code oauth2/hubScope} (see HubOAuth);
 * GET lists {@code users}, {@code usergroups}, {@code services}, {@code projects}, {@code resources}
 * (parameters query, fields (ignored), skip, top; answer {total, skip, items}) and {@code <list>/<id>}
 * (also {@code users/me}, {@code users/guest}); POST {@code users/import}, {@code usergroups}, {@code services},
 * {@code resources} create, POST {@code services/<id>}, {@code resources/<id>} update, DELETE {@code resources/<id>}.
 * Callers: a service by basic auth, a user by bearer token, or anonymous (the guest: reads only).
 * Errors are JSON {@code {"error", "error_description"}}.
 */
public class HubStandIn {
  private static final String REST = "/api/rest/";
  @NotNull private final HubData myData;
  @NotNull private final HttpServer myServer;
  @NotNull private final ExecutorService myExecutor = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "Hub stand-in");
    thread.setDaemon(true);
    return thread;
  });
  @NotNull private final HubOAuth myOAuth = new HubOAuth(this);
  @NotNull private final ObjectMapper myMapper = new ObjectMapper();

  private HubStandIn(@NotNull HubData data, @NotNull HttpServer server) {
    myData = data;
    myServer = server;
  }

  /** Port 0: a free port. */
  @NotNull
  public static HubStandIn start(int port) throws IOException {
    HubData data;
    try (InputStream in = HubStandIn.class.getResourceAsStream("/standin/hub/hub-seed.json")) {
      data = new ObjectMapper().readValue(in, HubData.class);
    }
    // The server is bound to the loopback address only, and the data is read again from the
    // bundled seed resource on each start, so changes made by one run never reach the next, unlike
    // a real Hub server.
    HubStandIn hub = new HubStandIn(data, HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    hub.myServer.createContext("/", hub::handle);
    hub.myServer.setExecutor(hub.myExecutor);
    hub.myServer.start();
    return hub;
  }

  @NotNull
  public String getUrl() {
    return "http://127.0.0.1:" + myServer.getAddress().getPort();
  }

  /** Registers the host at the given root URL for the service: its home URL and the plugin's two redirect URIs. */
  public void setServiceRootUrl(@NotNull String serviceId, @NotNull String rootUrl) {
    Service service = myData.service(serviceId);
    service.homeUrl = rootUrl;
    service.redirectUris = Arrays.asList(rootUrl + "/hubPlugin/login.html", rootUrl + "/hubPlugin/accessToken.html");
  }

  @NotNull
  public HubData getData() {
    return myData;
  }

  public void stop() {
    myServer.stop(0);
    myExecutor.shutdown();
  }

  /** An error answer: {@code {"error": .., "error_description": .., other fields}}. */
  static final class Failure extends RuntimeException {
    final int myStatus;
    final Map<String, String> myBody = new LinkedHashMap<String, String>();

    Failure(int status, @NotNull String error, @NotNull String description) {
      super(description);
      myStatus = status;
      myBody.put("error", error);
      myBody.put("error_description", description);
    }

    @NotNull
    Failure with(@NotNull String key, @NotNull String value) {
      myBody.put(key, value);
      return this;
    }
  }

  private void handle(@NotNull HttpExchange ex) throws IOException {
    try {
      // Every request holds the one lock on the data for its whole handling, so requests are
      // served one at a time, unlike a real server that answers concurrent requests in parallel.
      synchronized (myData) {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith(REST)) throw new Failure(404, "not_found", "Not found: " + path);
        route(ex, ex.getRequestMethod(), path.substring(REST.length()), params(ex));
      }
    } catch (Failure f) {
      json(ex, f.myStatus, f.myBody);
    } catch (IllegalArgumentException | JsonProcessingException e) {
      json(ex, 400, new Failure(400, "bad_request", String.valueOf(e.getMessage())).myBody);
    } catch (RuntimeException e) {
      json(ex, 500, new Failure(500, "server_error", String.valueOf(e)).myBody);
    } finally {
      ex.close();
    }
  }

  private void route(@NotNull HttpExchange ex, @NotNull String method, @NotNull String path, @NotNull Map<String, String> params) throws IOException {
    if (path.equals("oauth2/auth")) {
      myOAuth.auth(ex, params);
      return;
    }
    if (path.equals("oauth2/token") && method.equals("POST")) {
      myOAuth.token(ex, params);
      return;
    }
    if (path.equals("oauth2/hubScope")) {
      json(ex, 200, Collections.singletonMap("scope", myData.hubServiceId));
      return;
    }
    String caller = caller(ex, method, path);
    String[] seg = path.split("/");
    String id = seg.length == 2 ? seg[1] : null;
    if (seg.length > 2) throw new Failure(404, "not_found", "Not found: " + path);
    Object result;
    if (method.equals("GET")) {
      switch (seg[0]) {
        case "users":
          if (id == null) result = list(params, myData.users, this::userTerms, this::json);
          else result = json(myData.user("me".equals(id) ? caller : "guest".equals(id) ? myData.guestUserId : id));
          break;
        case "usergroups":
          result = id == null ? list(params, myData.groups, g -> nameTerms(g.id, g.name), this::json) : json(myData.group(id));
          break;
        case "services":
          result = id == null ? list(params, myData.services, s -> nameTerms(s.id, s.name), s -> json(s, false)) : json(myData.service(id), false);
          break;
        case "projects":
          result = id == null ? list(params, myData.projects, p -> nameTerms(p.id, p.name), HubStandIn::json) : json(myData.project(id));
          break;
        case "resources":
          result = id == null ? list(params, myData.resources, HubStandIn::resourceTerms, HubStandIn::json) : json(myData.resource(id));
          break;
        default:
          result = null;
      }
      if (result == null) throw new Failure(404, "not_found", "Not found: " + path);
    } else if (method.equals("POST") && path.equals("users/import")) {
      List<UserJSON> created = new ArrayList<UserJSON>();
      // Of each imported user only login, name and e-mail (with its verified flag) are kept; any
      // other field in the body, such as banned, groups or aliases, is dropped and the new user
      // gets a fresh random id.
      for (UserJSON j : myMapper.readValue(ex.getRequestBody(), new TypeReference<List<UserJSON>>() {})) {
        User user = new User();
        user.id = newId();
        user.login = j.getLogin();
        user.name = j.getName();
        if (j.getProfile() != null && j.getProfile().getEmail() != null) {
          user.email = j.getProfile().getEmail().getEmail();
          user.emailVerified = Boolean.TRUE.equals(j.getProfile().getEmail().getVerified());
        }
        myData.users.add(user);
        created.add(json(user));
      }
      result = created;
    } else if (method.equals("POST") && path.equals("usergroups")) {
      // Only name, description, member users, subgroups and parent are read from the body; alias
      // ids and any other fields sent are ignored.
      UserGroupJSON j = myMapper.readValue(ex.getRequestBody(), UserGroupJSON.class);
      Group group = new Group();
      group.id = newId();
      group.name = j.getName();
      group.description = j.getDescription();
      myData.groups.add(group);
      for (UserJSON u : j.getUsers() == null ? Collections.<UserJSON>emptyList() : j.getUsers()) found(myData.user(u.getId()), u.getId()).groups.add(group.id);
      for (UserGroupJSON g : j.getSubgroups() == null ? Collections.<UserGroupJSON>emptyList() : j.getSubgroups()) group.subgroups.add(found(myData.group(g.getId()), g.getId()).id);
      if (j.getParent() != null) found(myData.group(j.getParent().getId()), j.getParent().getId()).subgroups.add(group.id);
      result = json(group);
    } else if (method.equals("POST") && seg[0].equals("services")) {
      Service service = id == null ? new Service() : found(myData.service(id), id);
      ServiceJSON j = myMapper.readValue(ex.getRequestBody(), ServiceJSON.class);
      if (id == null) {
        service.id = j.getId() == null ? newId() : j.getId();
        if (myData.service(service.id) != null) throw new Failure(409, "conflict", "Service " + service.id + " exists");
        service.secret = newId();
        myData.services.add(service);
      }
      if (j.getName() != null) service.name = j.getName();
      if (j.getHomeUrl() != null) service.homeUrl = j.getHomeUrl();
      if (j.getRedirectUris() != null) service.redirectUris = j.getRedirectUris();
      if (j.getBaseUrls() != null) service.baseUrls = j.getBaseUrls();
      if (j.getApplicationName() != null) service.applicationName = j.getApplicationName();
      if (j.getVendor() != null) service.vendor = j.getVendor();
      if (j.getVersion() != null) service.version = j.getVersion();
      if (j.getIconUrl() != null) service.iconUrl = j.getIconUrl();
      if (j.getUserUriPattern() != null) service.userUriPattern = j.getUserUriPattern();
      if (j.getGroupUriPattern() != null) service.groupUriPattern = j.getGroupUriPattern();
      result = json(service, id == null);
    } else if (method.equals("POST") && seg[0].equals("resources")) {
      Resource resource = id == null ? new Resource() : found(myData.resource(id), id);
      ResourceJSON j = myMapper.readValue(ex.getRequestBody(), ResourceJSON.class);
      if (id == null) {
        resource.id = newId();
        myData.resources.add(resource);
      }
      if (j.getType() != null) resource.type = j.getType();
      if (j.getKey() != null) resource.key = j.getKey();
      if (j.getName() != null) resource.name = j.getName();
      if (j.getService() != null) resource.service = j.getService().getId();
      if (j.getProject() != null) resource.project = j.getProject().getId();
      result = json(resource);
    } else if (method.equals("DELETE") && seg[0].equals("resources") && id != null) {
      myData.resources.remove(found(myData.resource(id), id));
      result = Collections.emptyMap();
    } else {
      throw new Failure(404, "not_found", "Not found: " + method + " " + path);
    }
    json(ex, 200, result);
  }

  /**
   * Checks the caller: a service (basic auth), a user (bearer token) or anonymous (GET only, and
   * registering a service when the data allows). Returns the user id for {@code users/me}.
   */
  @Nullable
  private String caller(@NotNull HttpExchange ex, @NotNull String method, @NotNull String path) {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (auth == null) {
      if (method.equals("GET") || path.equals("services") && method.equals("POST") && myData.anonymousServiceCreate) return myData.guestUserId;
      throw new Failure(403, "forbidden", "The guest may not change Hub data");
    }
    if (auth.startsWith("Bearer ")) {
      HubOAuth.Grant grant = myOAuth.accessToken(auth.substring("Bearer ".length()));
      if (grant == null) throw new Failure(401, "invalid_token", "The token is unknown or expired");
      return grant.myUser;
    }
    myOAuth.service(auth, null, null);
    return null;
  }

  @NotNull
  private static String newId() {
    return UUID.randomUUID().toString();
  }

  @NotNull
  private static <T> T found(@Nullable T item, @Nullable String id) {
    if (item == null) throw new Failure(404, "not_found", "Not found: " + id);
    return item;
  }

  /** A page of the items that match the "query" parameter, from "skip", at most "top" (negative: all). */
  @NotNull
  private static <T> Page<Object> list(@NotNull Map<String, String> params, @NotNull List<T> items,
                                       @NotNull Function<T, BiPredicate<String, String>> terms, @NotNull Function<T, Object> json) {
    String query = params.get("query");
    Predicate<BiPredicate<String, String>> filter = query == null || query.trim().isEmpty() ? t -> true : HubQuery.parse(query);
    List<Object> found = new ArrayList<Object>();
    for (T item : items) if (filter.test(terms.apply(item))) found.add(json.apply(item));
    int skip = Math.min(found.size(), Integer.parseInt(params.getOrDefault("skip", "0")));
    int top = Integer.parseInt(params.getOrDefault("top", "-1"));
    return new Page<Object>(found.size(), skip, new ArrayList<Object>(found.subList(skip, top < 0 ? found.size() : Math.min(found.size(), skip + top))));
  }

  /**
   * Only id and name are understood for groups, services and projects (users and resources add a
   * few more keys); unlike Hub's fuller query language, any other key makes the whole list request
   * fail with 400.
   */
  @NotNull
  private static BiPredicate<String, String> nameTerms(@NotNull String id, @Nullable String name) {
    return (key, value) -> {
      if (key.equals("id")) return id.equals(value);
      if (key.equals("name")) return value.equalsIgnoreCase(name);
      throw new IllegalArgumentException("Unknown query term " + key + ": " + value);
    };
  }

  @NotNull
  private BiPredicate<String, String> userTerms(@NotNull User user) {
    return (key, value) -> {
      switch (key) {
        case "login":
          return value.equalsIgnoreCase(user.login);
        case "group":
          for (String id : user.groups) {
            for (Group g = myData.group(id); g != null; g = myData.parent(g)) {
              if (g.id.equals(value) || value.equalsIgnoreCase(g.name)) return true;
            }
          }
          return false;
        case "is":
          if (value.equalsIgnoreCase("banned")) return user.banned;
          throw new IllegalArgumentException("Unknown query term is: " + value);
        default:
          return nameTerms(user.id, user.name).test(key, value);
      }
    };
  }

  @NotNull
  private static BiPredicate<String, String> resourceTerms(@NotNull Resource resource) {
    return (key, value) -> {
      if (key.equals("type")) return value.equals(resource.type);
      if (key.equals("service")) return value.equals(resource.service);
      if (key.equals("project")) return value.equals(resource.project);
      return nameTerms(resource.id, resource.name).test(key, value);
    };
  }

  @Nullable
  private UserJSON json(@Nullable User user) {
    if (user == null) return null;
    UserJSON j = new UserJSON();
    j.setId(user.id);
    j.setLogin(user.login);
    j.setName(user.name);
    j.setAliasIds(user.aliasIds);
    j.setBanned(user.banned);
    if (user.email != null) {
      EmailJSON email = new EmailJSON();
      email.setEmail(user.email);
      email.setVerified(user.emailVerified);
      ProfileJSON profile = new ProfileJSON();
      profile.setEmail(email);
      j.setProfile(profile);
    }
    if (user.ldapUserId != null) {
      LdapDetailsJSON details = new LdapDetailsJSON();
      details.setUserid(user.ldapUserId);
      j.setDetails(Collections.<DetailsJSON>singletonList(details));
    }
    List<UserGroupJSON> groups = new ArrayList<UserGroupJSON>();
    for (String id : user.groups) groups.add(ref(myData.group(id)));
    j.setGroups(groups);
    return j;
  }

  /** A group with its users' and subgroups' ids. */
  @Nullable
  private UserGroupJSON json(@Nullable Group group) {
    if (group == null) return null;
    UserGroupJSON j = ref(group);
    j.setDescription(group.description);
    j.setAliasIds(group.aliasIds);
    List<UserJSON> users = new ArrayList<UserJSON>();
    for (User user : myData.users) {
      if (user.groups.contains(group.id)) {
        UserJSON u = new UserJSON();
        u.setId(user.id);
        u.setLogin(user.login);
        users.add(u);
      }
    }
    j.setUsers(users);
    List<UserGroupJSON> subgroups = new ArrayList<UserGroupJSON>();
    for (String id : group.subgroups) subgroups.add(ref(myData.group(id)));
    j.setSubgroups(subgroups);
    Group parent = myData.parent(group);
    if (parent != null) j.setParent(ref(parent));
    return j;
  }

  @NotNull
  private static UserGroupJSON ref(@NotNull Group group) {
    UserGroupJSON j = new UserGroupJSON();
    j.setId(group.id);
    j.setName(group.name);
    return j;
  }

  @Nullable
  private static ServiceJSON json(@Nullable Service service, boolean withSecret) {
    if (service == null) return null;
    ServiceJSON j = new ServiceJSON();
    j.setId(service.id);
    j.setName(service.name);
    j.setHomeUrl(service.homeUrl);
    j.setRedirectUris(service.redirectUris);
    j.setBaseUrls(service.baseUrls);
    j.setApplicationName(service.applicationName);
    j.setVendor(service.vendor);
    j.setVersion(service.version);
    j.setIconUrl(service.iconUrl);
    j.setUserUriPattern(service.userUriPattern);
    j.setGroupUriPattern(service.groupUriPattern);
    j.setVerified(service.verified);
    if (withSecret) j.setSecret(service.secret);
    return j;
  }

  @Nullable
  private static ProjectJSON json(@Nullable Project project) {
    if (project == null) return null;
    ProjectJSON j = new ProjectJSON();
    j.setId(project.id);
    j.setName(project.name);
    j.setKey(project.key);
    return j;
  }

  @Nullable
  private static ResourceJSON json(@Nullable Resource resource) {
    if (resource == null) return null;
    ResourceJSON j = new ResourceJSON();
    j.setId(resource.id);
    j.setType(resource.type);
    j.setKey(resource.key);
    j.setName(resource.name);
    j.setService(new ServiceJSON());
    j.getService().setId(resource.service);
    j.setProject(new ProjectJSON());
    j.getProject().setId(resource.project);
    return j;
  }

  /** The query's parameters, and a form body's. */
  @NotNull
  private static Map<String, String> params(@NotNull HttpExchange ex) throws IOException {
    Map<String, String> params = new HashMap<String, String>();
    parse(ex.getRequestURI().getRawQuery(), params);
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      StreamUtil.copyStreamContent(ex.getRequestBody(), body);
      parse(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
    }
    return params;
  }

  private static void parse(@Nullable String encoded, @NotNull Map<String, String> params) throws IOException {
    if (encoded == null || encoded.isEmpty()) return;
    for (String pair : encoded.split("&")) {
      int eq = pair.indexOf('=');
      params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
  }

  void json(@NotNull HttpExchange ex, int status, @Nullable Object value) throws IOException {
    send(ex, status, "application/json", myMapper.writeValueAsString(value));
  }

  static void send(@NotNull HttpExchange ex, int status, @NotNull String contentType, @NotNull String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
