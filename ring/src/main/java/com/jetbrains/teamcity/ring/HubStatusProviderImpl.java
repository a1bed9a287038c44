/*
 * Reports the state of the Hub connection and keeps the last result in a time-limited cache. A
 * status is computed by checking the configured Hub base URL, checking the service credentials
 * through the accounts client, then comparing the server root URL with the URLs Hub holds for the
 * service. Each result is stored in a volatile CachedHubStatus whose lifetime equals the sync
 * period, and double-checked locking keeps concurrent callers from starting parallel
 * recomputations. Once the server starts, the instance schedules itself so that run() refreshes
 * the cache in the background, while getActualHubStatus always recomputes.
 */
package com.jetbrains.teamcity.ring;

import com.intellij.openapi.diagnostic.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import jetbrains.buildServer.serverSide.BuildServerAdapter;
import jetbrains.buildServer.serverSide.BuildServerListenerEventDispatcher;
import jetbrains.buildServer.serverSide.ReadOnlyRestrictor;
import jetbrains.buildServer.serverSide.ServerSettings;
import jetbrains.buildServer.serverSide.executors.ExecutorServices;
import jetbrains.buildServer.util.NamedThreadFactory;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.client.accounts.Partial;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HubStatusProviderImpl implements HubStatusProvider, Runnable {

  @NotNull
  private static final Logger LOG = RingConstants.LOG;

  @NotNull
  private final RingSettingsEx myRingSettings;

  @NotNull
  private final ServerSettings myServerSettings;

  /**
   * Cached hubStatus result alongside with expiration timestamp.
   */
  @Nullable
  private volatile CachedHubStatus myCache;

  public HubStatusProviderImpl(@NotNull final RingSettingsEx ringSettings,
                               @NotNull final ServerSettings serverSettings,
                               @NotNull BuildServerListenerEventDispatcher dispatcher,
                               @NotNull final ExecutorServices executorServices) {
    myRingSettings = ringSettings;
    myServerSettings = serverSettings;
    dispatcher.addListener(new BuildServerAdapter() {
      @Override
      public void serverStartup() {
        // Scheduling starts only at server startup, with no initial delay; before that, statuses
        // are computed only when requested. Because run() goes through getHubStatus, a scheduled
        // run recomputes only when the entry is missing, reset or expired.
        executorServices.getNormalExecutorService().scheduleWithFixedDelay(HubStatusProviderImpl.this, 0, getSyncPeriodInMilliseconds(), TimeUnit.MILLISECONDS);
      }
    });
  }

  /**
   * Used for refreshing hubStatus asynchronously
   */
  @Override
  public void run() {
    NamedThreadFactory.executeWithNewThreadName("Checking Hub Status", new Runnable() {
      @Override
      public void run() {
        getHubStatus();
      }
    });
  }

  @Override
  @NotNull
  public HubStatus getActualHubStatus() {
    return doGetHubStatus(true);
  }

  @Override
  @NotNull
  public HubStatus getHubStatus() {
    return doGetHubStatus(false);
  }

  @NotNull
  private HubStatus doGetHubStatus(boolean force) {
    CachedHubStatus result = myCache;
    // One predicate serves both the lock-free check and the re-check under the lock, so the two
    // cannot drift apart; force=true makes it true for any cached value.
    Function<CachedHubStatus, Boolean> needToRefreshStatus = cached -> force || cached == null || cached.isExpired();
    if (needToRefreshStatus.apply(result)) {
      // The cache is read again inside the lock, so threads that queued behind a recomputation
      // reuse its result instead of calling Hub again; forced calls still recompute, one at a
      // time.
      synchronized (this) {
        result = myCache;
        if (needToRefreshStatus.apply(result)) {
          final HubStatus newHubStatus = computeHubStatus();
          // The lifetime is read each time an entry is stored, so every new entry expires one sync
          // period after its own creation.
          myCache = result = new CachedHubStatus(newHubStatus, getSyncPeriodInMilliseconds());
        }
      }
    }
    // result cannot be null here: either the first read found a fresh entry or one was just
    // assigned.
    return result.getHubStatus();
  }

  @Override
  @Nullable
  public HubStatus getCachedHubStatus() {
    final CachedHubStatus cache = myCache;
    return cache == null ? null : cache.getHubStatus();
  }

  @Override
  public void resetHubStatusCache() {
    // Clearing the field makes the next getHubStatus recompute, and getCachedHubStatus returns
    // null until then.
    myCache = null;
  }

  @Override
  public boolean isUpToDate(@NotNull final HubStatus hubStatus) {
    final HubStatus cached = getCachedHubStatus();
    if (cached == null) {
      return false; // no cached value to compare with
    }
    // compare fields one by one
    boolean changed = hubStatus.isConnected() != cached.isConnected();
    changed = changed || hubStatus.isVerified() != cached.isVerified();
    changed = changed || hubStatus.isRegistered() != cached.isRegistered();
    changed = changed || hubStatus.isSecretValid() != cached.isSecretValid();
    changed = changed || hubStatus.isUrlDoesNotMatch() != cached.isUrlDoesNotMatch();
    changed = changed || !Objects.equals(hubStatus.getErrorMessage(), cached.getErrorMessage());
    changed = changed || !Objects.equals(hubStatus.getStatusMessage(), cached.getStatusMessage());
    changed = changed || !Objects.equals(hubStatus.getMessage(), cached.getMessage());
    return !changed;
  }

  @NotNull
  private HubStatus computeHubStatus() {
    // A one-element array lets the lambda hand back its result, because locals captured by a
    // lambda must be effectively final.
    final HubStatus[] status = new HubStatus[1];
    ReadOnlyRestrictor.doReadOnlyNetworkOperation(() -> {
      final String hubBaseUrl = myRingSettings.getHubBaseUrl();
      // A blank or malformed URL yields a status holding only that message, before any network
      // call is made.
      if (StringUtil.isEmptyOrSpaces(hubBaseUrl)) {
        status[0] = new HubStatusImpl("Hub URL is not specified");
        return;
      }
      final URL url;
      try {
        url = new URL(hubBaseUrl);
      } catch (MalformedURLException e) {
        status[0] = new HubStatusImpl("Invalid Hub URL (" + hubBaseUrl + "): " + e.getMessage());
        return;
      }
      status[0] = doComputeHubStatus();
      // The scheme is checked after the status is computed, so the warning is added even to a
      // failure status; any scheme other than "https" in any letter case gets it.
      if (!"https".equalsIgnoreCase(url.getProtocol())) {
        status[0].addWarning(
                "User credentials are sent in cleartext between TeamCity and Hub for login via TeamCity login form since no \"https\" is used: " +
                        hubBaseUrl);
      }
    });
    return status[0];
  }

  @NotNull
  private HubStatus doComputeHubStatus() {
    try {
      HubStatus baseStatus = new HubStatusImpl(myRingSettings.getAccountsClient().checkServiceCredentials());
      // An unverified status is returned as it is, and only a verified one goes on to the URL
      // comparison.
      if (!baseStatus.isVerified()) return baseStatus;

      final Service svc = getTeamCityService();
      // Without a service record the verified status stands and no URL comparison is done.
      if (svc == null) return baseStatus;

      String tcHomeUrlByRing = svc.getHomeUrl();
      Iterable<String> baseUrls = svc.getBaseUrls();
      Iterable<String> tcRedirectUrlsByRing = svc.getRedirectUris();
      // The home URL, redirect URIs and base URLs are normalized into one set, so the root URL
      // only has to match one of them.
      final Set<String> hubUrls = new HashSet<>();
      if (!StringUtil.isEmptyOrSpaces(tcHomeUrlByRing)) hubUrls.add(prepareUrl(tcHomeUrlByRing));
      if (tcRedirectUrlsByRing != null) {
        for (String rUrl : tcRedirectUrlsByRing) {
          if (!StringUtil.isEmptyOrSpaces(rUrl)) hubUrls.add(prepareUrl(rUrl));
        }
      }
      if (baseUrls != null) {
        for (String baseUrl : baseUrls) {
          if (!StringUtil.isEmptyOrSpaces(baseUrl)) hubUrls.add(prepareUrl(baseUrl));
        }
      }

      String origRootUrl = myServerSettings.getRootUrl();
      String rootUrl = prepareUrl(origRootUrl);
      if (!hubUrls.contains(rootUrl)) {
        return new HubStatusImpl(
                HubStatusImpl.ErrorType.URL_DOES_NOT_MATCH,
                "TeamCity Server URL: " + origRootUrl + " differs from TeamCity URLs specified in Hub: " + hubUrls + ". Login via Hub will not work until this problem is fixed.",
                tcHomeUrlByRing);
      }
      return baseStatus;
    } catch (Exception e) {
      if (myRingSettings.isRingIntegrationEnabled()) {
        LOG.warnAndDebugDetails("Failed to check Hub status", e);
      }
      return new HubStatusImpl("Failed to check Hub status: " + e.getMessage());
    }
  }

  @NotNull
  private String prepareUrl(@NotNull String url) {
    String res = url.replace("http://", "").replace("https://", "").replace("/hubPlugin/login.html", "");
    if (res.endsWith("/")) {
      res = res.substring(0, res.length() - 1);
    }
    return res;
  }

  @Nullable
  private Service getTeamCityService() {
    // Only the home URL, redirect URIs and base URLs are requested, which are exactly the fields
    // that doComputeHubStatus reads.
    return myRingSettings.getAccountsClient().getServiceClient().getService(
            myRingSettings.getServiceId().getId(),
            Partial.service(Partial.Service.HOME_URL, Partial.Service.REDIRECT_URIS, Partial.Service.BASE_URLS));
  }

  private static long getSyncPeriodInMilliseconds() {
    // The long literal makes the multiplication happen in long arithmetic, so 60 seconds gives
    // 60000 milliseconds.
    return InternalOptions.getSyncPeriodInSeconds() * 1000L;
  }

  /**
   * Immutable pair of a status and an absolute expiry time fixed at construction, which lets
   * readers use it without locking.
   */
  private static class CachedHubStatus {

    @NotNull
    private final HubStatus myHubStatus;
    private final long myExpirationTimestamp;

    public CachedHubStatus(@NotNull HubStatus hubStatus, long ttlMillis) {
      myHubStatus = hubStatus;
      myExpirationTimestamp = System.currentTimeMillis() + ttlMillis;
    }

    @NotNull
    public HubStatus getHubStatus() {
      return myHubStatus;
    }

    public boolean isExpired() {
      // The check is strict, so an entry still counts as fresh at the exact expiry millisecond.
      return System.currentTimeMillis() > myExpirationTimestamp;
    }
  }
}
