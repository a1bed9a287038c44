/*
 * Adds ringHeader.jsp to the header of every server page and registers itself in its constructor.
 * For each request, fillModel puts a new RingHeaderBean into the model. The bean holds the hub
 * settings, the root URL, whether the Ring header should be shown, and whether the viewer is a
 * guest.
 */
package com.jetbrains.teamcity.ring.web;

import com.jetbrains.teamcity.ring.InternalOptions;
import com.jetbrains.teamcity.ring.RingSettingsEx;
import com.jetbrains.teamcity.ring.RingUtil;
import com.jetbrains.teamcity.ring.auth.RefreshTokenProvider;
import com.jetbrains.teamcity.ring.auth.RingAuthModuleType;
import com.jetbrains.teamcity.ring.sync.accounts.RingIdManager;
import com.jetbrains.teamcity.ring.web.api.HubProxyController;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.serverSide.auth.AuthModule;
import jetbrains.buildServer.serverSide.auth.AuthModuleType;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PlaceId;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.SimplePageExtension;
import jetbrains.buildServer.web.util.SessionUser;
import jetbrains.buildServer.web.util.WebUtil;

import org.jetbrains.annotations.NotNull;

public class RingHeaderExtension extends SimplePageExtension {
    /**
     * Captured once, when this class is initialized.
     */
    public static final long STARTUP_TIME = System.currentTimeMillis();
    @NotNull
    private final RingSettingsEx myRingSettings;
    @NotNull
    private final RingIdManager myRingIdManager;

    @NotNull
    private final RefreshTokenProvider myRefreshTokenProvider;

    public RingHeaderExtension(@NotNull RingSettingsEx ringSettings,
                               @NotNull PagePlaces pagePlaces,
                               @NotNull PluginDescriptor pluginDescriptor,
                               @NotNull RingIdManager ringIdManager,
                               @NotNull RefreshTokenProvider refreshTokenProvider) {
        super(pagePlaces);
        myRingSettings = ringSettings;
        myRingIdManager = ringIdManager;
        myRefreshTokenProvider = refreshTokenProvider;
        setPlaceId(PlaceId.ALL_PAGES_HEADER);
        setPluginName(this.getClass().getName());
        setIncludeUrl(pluginDescriptor.getPluginResourcesPath("ringHeader.jsp"));
        register();
    }

    /**
     * A new bean is built on every call, so the enabled and guest flags follow the user of the
     * current request's session.
     */
    public void fillModel(@NotNull Map<String, Object> model, @NotNull HttpServletRequest request) {
        model.put("ringHeaderBean", new RingHeaderBean(
                myRingSettings,
                WebUtil.getRootUrl(request),
                isRingHeaderEnabled(request),
                isGuest(request)));
    }

    private static boolean isGuest(@NotNull HttpServletRequest request) {
        final SUser user = SessionUser.getUser(request);
        // A request with no session user counts as a guest.
        return user == null || RingUtil.isGuestUser(user);
    }

    private boolean isRingHeaderEnabled(@NotNull HttpServletRequest request) {
        if (!InternalOptions.isRingHeaderEnabled()) {
            return false;
        }
        SUser user = SessionUser.getUser(request);
        AuthModule<? extends AuthModuleType> authModule = SessionUser.getUserAuthModule(request);
        // All of these must hold: a logged-in user, a Ring id for that user, and a login through a
        // Ring auth module. Then either the user is a guest or a refresh token is stored. For
        // example, a non-guest Ring user without a stored refresh token gets false.
        return user != null && myRingIdManager.getUserRingId(user) != null && authModule != null &&
                authModule.getType() instanceof RingAuthModuleType &&
                (RingUtil.isGuestUser(user) || myRefreshTokenProvider.getRefreshToken(user) != null);
    }

    /**
     * Exposed to the page under the model name "ringHeaderBean". Its flags and root URL are fixed
     * when it is built.
     */
    public static class RingHeaderBean {
        @NotNull
        private final RingSettingsEx myRingSettings;

        @NotNull
        private final String myTeamCityRootUrl;

        private final boolean myEnabled;

        private final boolean myGuest;

        public RingHeaderBean(@NotNull RingSettingsEx ringSettings, @NotNull String teamCityRootUrl, boolean enabled, boolean guest) {
            myRingSettings = ringSettings;
            myTeamCityRootUrl = teamCityRootUrl;
            myEnabled = enabled;
            myGuest = guest;
        }

        @NotNull
        public String getTeamCityRootUrl() {
            return myTeamCityRootUrl;
        }

        @NotNull
        public String getHubBaseUrl() {
            // Read from the settings on every call rather than stored in the bean.
            return myRingSettings.getHubBaseUrl();
        }

        @NotNull
        public String getHubProxyUrl() {
            // Plain string concatenation, with no separator added between the root URL and the
            // proxy path.
            return myTeamCityRootUrl + HubProxyController.FULL_PATH;
        }

        @NotNull
        public String getTeamCityServiceId() {
            return myRingSettings.getServiceId().getId();
        }

        public boolean isEnabled() {
            return myEnabled;
        }

        public boolean isGuest() {
            return myGuest;
        }
    }


}
