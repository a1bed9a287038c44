// Stand-in for the build server host API (not the real host): the host's own login module: host users with their passwords, the super user with an empty username and its token.
package jetbrains.buildServer.serverSide.impl.auth;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import jetbrains.buildServer.serverSide.auth.LoginModuleDescriptorAdapter;
import jetbrains.buildServer.serverSide.auth.ServerPrincipal;
import jetbrains.buildServer.serverSide.auth.TeamCityFailedLoginException;
import jetbrains.buildServer.serverSide.auth.TeamCityLoginException;
import jetbrains.buildServer.users.impl.UserImpl;
import jetbrains.buildServer.users.impl.UserModelImpl;
import org.jetbrains.annotations.NotNull;

public class DefaultLoginModule implements LoginModule {
  @NotNull public static final String NAME = "Default";
  private Subject mySubject;
  private CallbackHandler myCallbackHandler;
  private Map<String, ?> myOptions;

  @Override
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
    mySubject = subject;
    myCallbackHandler = callbackHandler;
    myOptions = options;
  }

  @Override
  public boolean login() throws LoginException {
    NameCallback nameCallback = new NameCallback("login:");
    PasswordCallback passwordCallback = new PasswordCallback("password:", false);
    try {
      myCallbackHandler.handle(new Callback[]{nameCallback, passwordCallback});
    } catch (Exception e) {
      throw new TeamCityLoginException(e);
    }
    String username = nameCallback.getName() == null ? "" : nameCallback.getName();
    String password = passwordCallback.getPassword() == null ? "" : new String(passwordCallback.getPassword());
    UserModelImpl userModel = (UserModelImpl)myOptions.get("userModel");
    UserImpl user;
    if (username.isEmpty()) {
      user = password.equals(userModel.getSuperUserToken()) ? userModel.getSuperUser() : null;
    } else {
      user = userModel.findUserAccount(null, username);
      if (user != null && (user.getPassword() == null || !user.getPassword().equals(password))) {
        user = null;
      }
    }
    if (user == null) {
      throw new TeamCityFailedLoginException();
    }
    mySubject.getPrincipals().add(new ServerPrincipal(null, user.getUsername()));
    return true;
  }

  /**
   * The principal is already added in login(), and commit(), abort() and logout() only return
   * true, whereas under the JAAS LoginModule contract a module adds its principals to the subject
   * in commit() and removes them in logout().
   */
  @Override
  public boolean commit() {
    return true;
  }

  @Override
  public boolean abort() {
    return true;
  }

  @Override
  public boolean logout() {
    return true;
  }

  public static class Descriptor extends LoginModuleDescriptorAdapter {
    @NotNull private final UserModelImpl myUserModel;

    public Descriptor(@NotNull UserModelImpl userModel) {
      myUserModel = userModel;
    }

    @NotNull
    @Override
    public String getName() {
      return NAME;
    }

    @NotNull
    @Override
    public String getDescription() {
      return "Host users with their passwords";
    }

    @NotNull
    @Override
    public Class<? extends LoginModule> getLoginModuleClass() {
      return DefaultLoginModule.class;
    }

    @NotNull
    @Override
    public Map<String, ?> getJAASOptions(@NotNull Map<String, String> properties) {
      Map<String, Object> options = new HashMap<String, Object>(properties);
      options.put("userModel", myUserModel);
      return options;
    }
  }
}
