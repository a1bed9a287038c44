// Stand-in for the build server host API (not the real host): the auth modules read from <config>/auth-config.xml, else <config>/_auth/hub.xml, re-read when the file changes and at server startup.
package jetbrains.buildServer.serverSide.impl.auth;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.buildServer.log.Loggers;
import jetbrains.buildServer.serverSide.BuildServerAdapter;
import jetbrains.buildServer.serverSide.BuildServerListenerEventDispatcher;
import jetbrains.buildServer.serverSide.ServerPaths;
import jetbrains.buildServer.serverSide.auth.AuthModule;
import jetbrains.buildServer.serverSide.auth.AuthModuleType;
import jetbrains.buildServer.serverSide.auth.LoginModuleDescriptor;
import jetbrains.buildServer.users.impl.UserModelImpl;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoginConfigurationImpl implements LoginConfigurationEx {
  @NotNull private final File myConfigDir;
  @NotNull private final List<AuthModuleType> myTypes = new CopyOnWriteArrayList<AuthModuleType>();
  @NotNull private final List<LoginConfigurationListener> myListeners = new CopyOnWriteArrayList<LoginConfigurationListener>();
  // configured modules in file order: type name and properties; a type may be registered later
  @NotNull private volatile List<Map.Entry<String, Map<String, String>>> myModules = Collections.emptyList();
  private volatile boolean myGuestLoginAllowed;
  @Nullable private String myReadStamp;

  public LoginConfigurationImpl(@NotNull ServerPaths serverPaths, @NotNull UserModelImpl userModel,
                                @NotNull BuildServerListenerEventDispatcher dispatcher) {
    myConfigDir = new File(serverPaths.getConfigDir());
    myTypes.add(new DefaultLoginModule.Descriptor(userModel));
    dispatcher.addListener(new BuildServerAdapter() {
      @Override
      public void serverStartup() {
        reload();
      }
    });
  }

  @Override
  public void addListener(@NotNull LoginConfigurationListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void registerAuthModuleType(@NotNull AuthModuleType type) {
    for (AuthModuleType registered : myTypes) {
      if (registered.getName().equals(type.getName())) {
        myTypes.remove(registered);
      }
    }
    myTypes.add(type);
    fireChanged();
  }

  @Override
  public boolean isAuthModuleConfigured(@NotNull Class<? extends AuthModuleType> typeClass) {
    return !getConfiguredAuthModules(typeClass).isEmpty();
  }

  @NotNull
  @Override
  public Collection<AuthModule<LoginModuleDescriptor>> getConfiguredLoginModules() {
    return getConfiguredAuthModules(LoginModuleDescriptor.class);
  }

  @NotNull
  @Override
  public <T extends AuthModuleType> Collection<AuthModule<T>> getConfiguredAuthModules(@NotNull Class<T> typeClass) {
    refresh();
    List<AuthModule<T>> result = new ArrayList<AuthModule<T>>();
    for (Map.Entry<String, Map<String, String>> module : myModules) {
      for (AuthModuleType type : myTypes) {
        if (type.getName().equals(module.getKey()) && typeClass.isInstance(type)) {
          Map<String, String> properties = new HashMap<String, String>(type.getDefaultProperties());
          properties.putAll(module.getValue());
          result.add(new AuthModule<T>(typeClass.cast(type), properties));
        }
      }
    }
    return result;
  }

  @Override
  public boolean isGuestLoginAllowed() {
    refresh();
    return myGuestLoginAllowed;
  }

  // reads the file again and tells the listeners
  public void reload() {
    synchronized (this) {
      myReadStamp = null;
    }
    refresh();
  }

  private void refresh() {
    if (readIfChanged()) {
      fireChanged();
    }
  }

  private void fireChanged() {
    for (LoginConfigurationListener listener : myListeners) {
      listener.loginConfigurationChanged();
    }
  }

  private synchronized boolean readIfChanged() {
    File file = new File(myConfigDir, "auth-config.xml");
    if (!file.isFile()) {
      file = new File(new File(myConfigDir, "_auth"), "hub.xml");
    }
    String stamp = file.getPath() + ":" + file.lastModified();
    if (stamp.equals(myReadStamp)) {
      return false;
    }
    myReadStamp = stamp;
    List<Map.Entry<String, Map<String, String>>> modules = new ArrayList<Map.Entry<String, Map<String, String>>>();
    boolean guestLoginAllowed = false;
    if (!file.isFile()) {
      modules.add(new AbstractMap.SimpleEntry<String, Map<String, String>>(DefaultLoginModule.NAME, new HashMap<String, String>()));
    } else {
      try {
        Element root = new SAXBuilder().build(file).getRootElement();
        Element guestLogin = root.getChild("guest-login");
        guestLoginAllowed = guestLogin != null && Boolean.parseBoolean(guestLogin.getAttributeValue("allowed"));
        Element authModules = root.getChild("auth-modules");
        for (Object module : authModules == null ? Collections.emptyList() : authModules.getChildren("auth-module")) {
          Map<String, String> properties = new LinkedHashMap<String, String>();
          Element propertiesElement = ((Element)module).getChild("properties");
          for (Object property : propertiesElement == null ? Collections.emptyList() : propertiesElement.getChildren("property")) {
            properties.put(((Element)property).getAttributeValue("name"), ((Element)property).getAttributeValue("value"));
          }
          modules.add(new AbstractMap.SimpleEntry<String, Map<String, String>>(((Element)module).getAttributeValue("type"), properties));
        }
      } catch (JDOMException | IOException e) {
        Loggers.AUTH.warn("Failed to read the auth configuration " + file + ": " + e);
      }
    }
    myModules = modules;
    myGuestLoginAllowed = guestLoginAllowed;
    return true;
  }
}
