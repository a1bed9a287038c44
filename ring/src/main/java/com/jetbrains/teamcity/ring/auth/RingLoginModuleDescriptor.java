/*
 * Registers the Hub authentication module with TeamCity and supplies RingLoginModule with its JAAS
 * options. The constructor registers the descriptor with the login configuration and with the
 * profile plugin register. Each getJAASOptions call builds a fresh map holding the shared Hub
 * settings, status provider and principal creator, together with the module's configured
 * properties.
 */
package com.jetbrains.teamcity.ring.auth;

import com.jetbrains.teamcity.ring.HubStatusProvider;
import com.jetbrains.teamcity.ring.RingSettings;
import com.jetbrains.teamcity.ring.web.RingProfilePluginsRegister;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.spi.LoginModule;

import jetbrains.buildServer.serverSide.auth.LoginConfiguration;
import jetbrains.buildServer.serverSide.auth.LoginModuleDescriptorAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingLoginModuleDescriptor extends LoginModuleDescriptorAdapter implements RingAuthModuleType {

    @NotNull
    public static final String DISPLAY_NAME = "JetBrains Hub";
    @NotNull
    private final RingSettings myRingSettings;
    @NotNull
    private final HubStatusProvider myHubStatusProvider;
    @NotNull
    private final ServerPrincipalCreator myServerPrincipalCreator;

    /**
     * The fields are assigned before the instance registers itself, so both registries receive a
     * fully initialized descriptor; constructing the object is all the registration needs.
     */
    public RingLoginModuleDescriptor(@NotNull final LoginConfiguration loginConfiguration,
                                     @NotNull final RingSettings ringSettings,
                                     @NotNull final HubStatusProvider hubStatusProvider,
                                     @NotNull final ServerPrincipalCreator serverPrincipalCreator,
                                     @NotNull final RingProfilePluginsRegister ringProfilePluginsRegister) {
        super();
        myRingSettings = ringSettings;
        myHubStatusProvider = hubStatusProvider;
        myServerPrincipalCreator = serverPrincipalCreator;
        loginConfiguration.registerAuthModuleType(this);
        ringProfilePluginsRegister.registerProfilePluginsFor(this);
    }

    @Override
    @NotNull
    public Class<? extends LoginModule> getLoginModuleClass() {
        return RingLoginModule.class;
    }

    @Override
    @Nullable
    public Map<String, ?> getJAASOptions(@NotNull final Map<String, String> properties) {
        // putAll runs last, so a configured property named like one of the service keys replaces
        // that object and makes the login module's option cast fail.
        return new HashMap<String, Object>() {{
        put("ringSettings", myRingSettings);
        put("hubStatusProvider", myHubStatusProvider);
        put("serverPrincipalCreator", myServerPrincipalCreator);
        putAll(properties);
      }};
    }

    @Override
    @NotNull
    public String getName() {
        // This is the module's internal identifier, separate from the display name shown to users.
        return "JetBrains-Hub";
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    @NotNull
    public String getDescription() {
        return "Authentication via JetBrains Hub from TeamCity login form and IDE";
    }

    @Override
    @Nullable
    public String getEditPropertiesJspFilePath() {
        return "/admin/allowCreatingNewUsersByLogin.jsp";
    }

    @NotNull
    @Override
    public Map<String, String> getDefaultProperties() {
        // The map holds only the flag edited by the JSP above, with ServerPrincipalCreator's
        // default converted to a string.
        return Collections.singletonMap("allowCreatingNewUsersByLogin", String.valueOf(ServerPrincipalCreator.DEFAULT_ALLOW_CREATING_NEW_USERS_BY_LOGIN));
    }
}
