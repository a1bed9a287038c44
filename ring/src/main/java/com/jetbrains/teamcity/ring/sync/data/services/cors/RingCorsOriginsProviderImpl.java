/*
 * Keeps the CORS origins derived from the home URLs of trusted services and merges them into the
 * server's internal properties file. The constructor registers the instance with the fetcher. Each
 * fetch replaces the in-memory origin list. When the combined value differs from the current
 * property, the fetch rewrites both the full origin list and its fixed, hand-configured part.
 * getOrigins returns a snapshot of the last fetched list.
 */
package com.jetbrains.teamcity.ring.sync.data.services.cors;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.sync.data.services.RingTrustedServicesFetcher;
import com.jetbrains.teamcity.ring.sync.data.services.RingTrustedServicesFetcherListener;
import com.jetbrains.teamcity.ring.sync.data.services.TrustedServiceRestriction;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jetbrains.buildServer.serverSide.ServerPaths;
import jetbrains.buildServer.serverSide.TeamCityProperties;
import jetbrains.buildServer.util.PropertiesUtil;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingCorsOriginsProviderImpl implements RingTrustedServicesFetcherListener,
                                                    RingCorsOriginsProvider {
  @NotNull private static final Logger LOG = RingConstants.LOG;
  @NotNull private static final String ORIGINS_PROPERTY_NAME = "rest.cors.origins";
  @NotNull private static final String FIXED_ORIGINS_PROPERTY_NAME = "rest.cors.origins.fixed";
  @NotNull private static final String ORIGINS_SEPARATOR = ",";
  @NotNull private final File myPropertiesFile;
  /**
   * Volatile so that a list swapped in by onServicesFetched is seen by getOrigins without locking;
   * the list is replaced as a whole and never changed after it is assigned.
   */
  @NotNull private volatile List<String> myOrigins;

  public RingCorsOriginsProviderImpl(@NotNull final ServerPaths serverPaths,
                                     @NotNull final RingTrustedServicesFetcher ringTrustedServicesFetcher) {
    myOrigins = new ArrayList<String>();
    myPropertiesFile = new File(serverPaths.getConfigDir(), "internal.properties");
    // Both fields are assigned before registering, so a callback arriving right after registration
    // finds them initialised.
    ringTrustedServicesFetcher.addListener(this);
  }

  @Override
  public boolean isEnabled() {
    return TeamCityProperties.getBoolean("teamcity.hubPlugin.enableCorsForTrustedServices");
  }

  @Override
  @Nullable
  public Set<TrustedServiceRestriction> getServiceRestrictions() {
    return null;
  }

  @Override
  @NotNull
  public Set<String> getOrigins() {
    // The copy gives callers a snapshot that later fetches cannot change; the list order is not
    // kept.
    return Collections.unmodifiableSet(new HashSet<String>(myOrigins));
  }

  @Override
  public void onServicesFetched(@NotNull final List<ServiceJSON> services) {
    myOrigins = toOrigins(services);
    final String ringOrigins = StringUtil.join(myOrigins, ORIGINS_SEPARATOR);
    final String origins = TeamCityProperties.getProperty(ORIGINS_PROPERTY_NAME).trim();
    // With no fixed property yet, the whole current value counts as fixed, so origins entered by
    // hand survive the first merge. Example: origins "a", no fixed property, fetched "b" gives
    // newOrigins "a,b" and stores fixed "a"; the next fetch returning "c" gives "a,c".
    final String fixedOrigins = TeamCityProperties.getProperty(FIXED_ORIGINS_PROPERTY_NAME, origins).trim();
    final String newOrigins = fixedOrigins +
                              (fixedOrigins.isEmpty() || ringOrigins.isEmpty() ? "" : ORIGINS_SEPARATOR) +
                              ringOrigins;
    // Skips the file write when the merged value already matches the current property, so repeated
    // identical fetches leave the file untouched.
    if (!newOrigins.equals(origins)) {
      try {
        // Loading the existing contents first keeps the file's other keys alongside the two being
        // set.
        final Properties properties = loadCurrentProperties();
        properties.setProperty(ORIGINS_PROPERTY_NAME, newOrigins);
        properties.setProperty(FIXED_ORIGINS_PROPERTY_NAME, fixedOrigins);
        PropertiesUtil.updateProperties(myPropertiesFile, properties, null);
      } catch (IOException e) {
        // myOrigins was already replaced above, so getOrigins reflects the new fetch even when
        // this write fails.
        logError("Failed to update TeamCity internal properties", e);
      }
    }
  }

  @NotNull
  private static List<String> toOrigins(@NotNull final List<ServiceJSON> services) {
    // A LinkedHashSet drops duplicate origins while keeping the order in which services were
    // fetched.
    final Set<String> urls = new LinkedHashSet<String>();
    for (final ServiceJSON service : services) {
      final String homeUrl = service.getHomeUrl();
      if (homeUrl != null) {
        try {
          urls.add(trimPath(new URL(homeUrl.trim())).toExternalForm());
        } catch (MalformedURLException ignored) {
          // skip broken URLs
        }
      }
    }
    return new ArrayList<String>(urls);
  }

  @NotNull
  private static URL trimPath(@NotNull final URL url) throws MalformedURLException {
    // The empty file part drops the path, query and fragment; a port of -1 (none given) stays
    // absent from the external form.
    return new URL(url.getProtocol(), url.getHost(), url.getPort(), "");
  }

  @NotNull
  private Properties loadCurrentProperties() throws IOException {
    // A missing file starts from empty properties instead of failing.
    return myPropertiesFile.exists() ? PropertiesUtil.loadProperties(myPropertiesFile) : new Properties();
  }

  /**
   * The warning carries only the exception's string form; the stack trace is logged at debug
   * level.
   */
  private static void logError(@NotNull final String prefixMessage, @NotNull final Exception e) {
    final String message = prefixMessage + ": " + e;
    LOG.warn(message);
    LOG.debug(message, e);
  }
}
