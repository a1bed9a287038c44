// Stand-in Hub server for local runs and tests (not Hub): its data, in memory, plain and mutable by tests.
package standin.hub;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Everything lives in these public lists, kept only in memory: unlike a real Hub server, nothing
 * persists between runs and nothing here checks that ids or logins are unique; each lookup below
 * scans its list and returns the first match or null.
 */
public class HubData {
  /** Hub's own service id: the scope of Hub's own API. */
  public String hubServiceId;
  public String guestUserId;
  /** Whether a request without credentials may register a service. */
  public boolean anonymousServiceCreate;
  public int tokenLifetimeSeconds = 3600;
  public List<User> users = new ArrayList<User>();
  public List<Group> groups = new ArrayList<Group>();
  public List<Service> services = new ArrayList<Service>();
  public List<Project> projects = new ArrayList<Project>();
  public List<Resource> resources = new ArrayList<Resource>();

  public static class User {
    public String id;
    public String login;
    public String name;
    public String password;
    public List<String> aliasIds = new ArrayList<String>();
    public boolean banned;
    public String email;
    public boolean emailVerified;
    public String ldapUserId;
    /** Ids of the groups the user is a direct member of. */
    public List<String> groups = new ArrayList<String>();
  }

  public static class Group {
    public String id;
    public String name;
    public String description;
    public List<String> aliasIds = new ArrayList<String>();
    public List<String> subgroups = new ArrayList<String>();
  }

  public static class Service {
    public String id;
    public String secret;
    public String name;
    public String homeUrl;
    public List<String> redirectUris = new ArrayList<String>();
    public List<String> baseUrls = new ArrayList<String>();
    public String applicationName;
    public String vendor;
    public String version;
    public String iconUrl;
    public String userUriPattern;
    public String groupUriPattern;
    public boolean verified;
  }

  public static class Project {
    public String id;
    public String name;
    public String key;
  }

  public static class Resource {
    public String id;
    public String type;
    public String key;
    public String name;
    public String service;
    public String project;
  }

  @Nullable
  public User user(@Nullable String id) {
    for (User user : users) if (user.id.equals(id)) return user;
    return null;
  }

  @Nullable
  public User userByLogin(@Nullable String login) {
    for (User user : users) if (user.login.equalsIgnoreCase(login)) return user;
    return null;
  }

  @Nullable
  public Group group(@Nullable String id) {
    for (Group group : groups) if (group.id.equals(id)) return group;
    return null;
  }

  @Nullable
  public Group parent(Group group) {
    for (Group parent : groups) if (parent.subgroups.contains(group.id)) return parent;
    return null;
  }

  @Nullable
  public Service service(@Nullable String id) {
    for (Service service : services) if (service.id.equals(id)) return service;
    return null;
  }

  @Nullable
  public Project project(@Nullable String id) {
    for (Project project : projects) if (project.id.equals(id)) return project;
    return null;
  }

  @Nullable
  public Resource resource(@Nullable String id) {
    for (Resource resource : resources) if (resource.id.equals(id)) return resource;
    return null;
  }
}
