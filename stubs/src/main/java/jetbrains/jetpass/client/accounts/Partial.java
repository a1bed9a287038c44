// Stand-in for the Hub client library (not the real one): the fields to fetch, sent as the "fields" parameter.
package jetbrains.jetpass.client.accounts;

import org.jetbrains.annotations.NotNull;

public class Partial {
  @NotNull private final String myFields;

  private Partial(@NotNull String fields) {
    myFields = fields;
  }

  /** E.g. {@code id,profile(email(email,verified))}. */
  @Override
  public String toString() {
    return myFields;
  }

  private static String join(Object[] fields) {
    StringBuilder sb = new StringBuilder();
    for (Object field : fields) {
      if (sb.length() > 0) sb.append(',');
      sb.append(field);
    }
    return sb.toString();
  }

  @NotNull
  public static Partial service(@NotNull Service... fields) {
    return new Partial(join(fields));
  }

  @NotNull
  public static Partial user(@NotNull User... fields) {
    return new Partial(join(fields));
  }

  @NotNull
  public static Partial resource(@NotNull Resource... fields) {
    return new Partial(join(fields));
  }

  public enum Service {
    HOME_URL("homeUrl"), REDIRECT_URIS("redirectUris"), BASE_URLS("baseUrls");

    private final String myName;

    Service(String name) {
      myName = name;
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  public static class User {
    public static final User ID = new User("id");
    public static final User NAME = new User("name");
    public static final User LOGIN = new User("login");
    public static final User ALIAS_IDS = new User("aliasIds");

    private final String myName;

    private User(String name) {
      myName = name;
    }

    public static User PROFILE(Profile... fields) {
      return new User("profile(" + join(fields) + ")");
    }

    public static User DETAILS(Ldapdetails... fields) {
      return new User("details(" + join(fields) + ")");
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  public static class Profile {
    private final String myName;

    private Profile(String name) {
      myName = name;
    }

    public static Profile EMAIL(Email... fields) {
      return new Profile("email(" + join(fields) + ")");
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  public enum Email {
    EMAIL, VERIFIED;

    @Override
    public String toString() {
      return name().toLowerCase();
    }
  }

  public enum Ldapdetails {
    USERID;

    @Override
    public String toString() {
      return "userid";
    }
  }

  public enum Resource {
    ID;

    @Override
    public String toString() {
      return "id";
    }
  }
}
