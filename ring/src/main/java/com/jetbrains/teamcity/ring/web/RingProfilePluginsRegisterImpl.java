/*
 * Builds two settings entries that put a Hub ID field on user profiles and on user groups, then
 * registers them with the server's auth settings registry. Each entry pairs the field with a link
 * to the matching Hub page and a validator that keeps the ID unique. The constructor builds both
 * entries from the settings, user model, group manager and security context.
 * registerProfilePluginsFor then hands both to the registry under whichever auth module type it is
 * given.
 */
package com.jetbrains.teamcity.ring.web;

import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.RingSettings;

import java.util.Collections;

import jetbrains.buildServer.groups.UserGroupManager;
import jetbrains.buildServer.serverSide.SecurityContextEx;
import jetbrains.buildServer.serverSide.UserAuthSettingsPluginsRegistry;
import jetbrains.buildServer.serverSide.UserGroupProfilePluginInfo;
import jetbrains.buildServer.serverSide.UserGroupPropertyInfo;
import jetbrains.buildServer.serverSide.UserGroupPropertyLinkProvider;
import jetbrains.buildServer.serverSide.UserGroupPropertyValidator;
import jetbrains.buildServer.serverSide.UserProfilePluginInfo;
import jetbrains.buildServer.serverSide.UserPropertyInfo;
import jetbrains.buildServer.serverSide.UserPropertyLinkProvider;
import jetbrains.buildServer.serverSide.UserPropertyValidator;
import jetbrains.buildServer.serverSide.auth.AuthModuleType;
import jetbrains.buildServer.serverSide.impl.auth.UserGroupPropertyUniquenessValidator;
import jetbrains.buildServer.serverSide.impl.auth.UserPropertyUniquenessValidator;
import jetbrains.buildServer.users.UserModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both plugin infos are built once and the same instances are registered for every auth module
 * type.
 */
public class RingProfilePluginsRegisterImpl implements RingProfilePluginsRegister {

    /**
     * Kept because registration happens after construction, once for each
     * registerProfilePluginsFor call.
     */
    @NotNull
    private final UserAuthSettingsPluginsRegistry myProfilePluginsRegistry;

    @NotNull
    private final UserProfilePluginInfo myUserProfilePluginInfo;

    @NotNull
    private final UserGroupProfilePluginInfo myUserGroupProfilePluginInfo;

    /**
     * Only builds the two infos. Nothing reaches the registry until registerProfilePluginsFor
     * runs, so an auth module type shows no Hub fields unless that method is called for it.
     */
    public RingProfilePluginsRegisterImpl(@NotNull RingSettings ringSettings,
                                          @NotNull UserModel userModel,
                                          @NotNull UserGroupManager userGroupManager,
                                          @NotNull SecurityContextEx securityContext,
                                          @NotNull UserAuthSettingsPluginsRegistry profilePluginsRegistry) {
        myProfilePluginsRegistry = profilePluginsRegistry;
        myUserProfilePluginInfo = createUserProfilePluginInfo(ringSettings, userModel, securityContext);
        myUserGroupProfilePluginInfo = createUserGroupProfilePluginInfo(ringSettings, userGroupManager, securityContext);
    }

    /**
     * Can be called for several module types. Each call registers the user info first, then the
     * group info, reusing the prebuilt instances.
     */
    @Override
    public void registerProfilePluginsFor(@NotNull AuthModuleType authModuleType) {
        myProfilePluginsRegistry.registerUserAuthSettingsPlugin(authModuleType, myUserProfilePluginInfo);
        myProfilePluginsRegistry.registerUserGroupAuthSettingsPlugin(authModuleType, myUserGroupProfilePluginInfo);
    }

    /**
     * Produces a user info holding exactly one property entry, the Hub ID, wrapped in an immutable
     * single-element list.
     */
    @NotNull
    private static UserProfilePluginInfo createUserProfilePluginInfo(@NotNull final RingSettings ringSettings,
                                                                     @NotNull UserModel userModel,
                                                                     @NotNull SecurityContextEx securityContext) {
        // The hub client is fetched from settings each time a link is built, not captured at
        // construction.
        UserPropertyLinkProvider linkProvider = propertyValue -> ringSettings.getHubClient().getURLBuilder().getUserProfileURL(propertyValue);
        // Checks the Hub ID under RING_ID_PROPERTY for uniqueness across users, within the given
        // security context.
        UserPropertyUniquenessValidator validator = new UserPropertyUniquenessValidator(userModel, securityContext,
                RingConstants.RING_ID_PROPERTY, RingConstants.RING_ID_DISPLAY_NAME,
                null, null);
        // The entry is keyed by RING_ID_KEY, while the validator checks RING_ID_PROPERTY. The two
        // constants are passed separately, so changing one does not change the other.
        UserPropertyInfo info = new UserPropertyInfo(RingConstants.RING_ID_KEY, RingConstants.RING_ID_DISPLAY_NAME, RingConstants.RING_ID_PLACE_HOLDER,
                linkProvider, new UserPropertyValidator[]{validator});
        // User and group infos share the plugin type and name of RING_ID_PROPERTY but carry
        // different titles.
        return new UserProfilePluginInfo(RingConstants.RING_PROPERTY_PLUGIN_TYPE, RingConstants.RING_PROPERTY_PLUGIN_NAME,
                "Hub Authentication", Collections.singletonList(info));
    }

    /**
     * Mirrors createUserProfilePluginInfo for groups, using the group manager in place of the user
     * model for the uniqueness check.
     */
    @NotNull
    private static UserGroupProfilePluginInfo createUserGroupProfilePluginInfo(@NotNull final RingSettings ringSettings,
                                                                               @NotNull UserGroupManager userGroupManager,
                                                                               @NotNull SecurityContextEx securityContext) {
        // Same link lookup as the user lambda, with the hub client fetched on each call.
        UserGroupPropertyLinkProvider linkProvider = new UserGroupPropertyLinkProvider() {
            @Nullable
            @Override
            public String getLink(@NotNull String propertyValue) {
                // Builds the group page URL from the stored ID, where users get getUserProfileURL
                // instead. Whatever the URL builder returns is passed through, which may be null
                // per the annotation.
                return ringSettings.getHubClient().getURLBuilder().getGroupURL(propertyValue);
            }
        };

        // Same uniqueness check and property as for users, applied to user groups.
        UserGroupPropertyUniquenessValidator validator = new UserGroupPropertyUniquenessValidator(userGroupManager, securityContext, RingConstants.RING_ID_PROPERTY, RingConstants.RING_ID_DISPLAY_NAME, null, null);
        // Uses the same key, display name and placeholder as the user entry, so both forms label
        // and prompt for the Hub ID identically.
        UserGroupPropertyInfo info = new UserGroupPropertyInfo(RingConstants.RING_ID_KEY, RingConstants.RING_ID_DISPLAY_NAME, RingConstants.RING_ID_PLACE_HOLDER, linkProvider, new UserGroupPropertyValidator[]{validator});

        // Being the only entry in an immutable list, this Hub ID is the sole property the group
        // section exposes.
        return new UserGroupProfilePluginInfo(RingConstants.RING_PROPERTY_PLUGIN_TYPE, RingConstants.RING_PROPERTY_PLUGIN_NAME,
                "Hub Synchronization", Collections.singletonList(info));
    }
}
