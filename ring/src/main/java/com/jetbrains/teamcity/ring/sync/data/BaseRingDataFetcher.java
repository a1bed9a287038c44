/*
 * Periodically fetches one kind of data from Hub and hands each registered listener the part it
 * asked for. The constructor schedules run on a repeating Alarm at server startup and cancels it
 * at shutdown. Each run checks the integration setting, config-management responsibility and Hub
 * status. It then merges the restrictions of enabled listeners into one query for doFetchData.
 * Each wrapper filters the shared result with its own restrictions before calling
 * notifyDataFetched, and subclasses supply the fetch, the enabled test, the restrictions and the
 * notification.
 */
package com.jetbrains.teamcity.ring.sync.data;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.teamcity.ring.HubStatusProvider;
import com.jetbrains.teamcity.ring.InternalOptions;
import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.RingSettings;
import com.jetbrains.teamcity.ring.RingUtil;
import com.jetbrains.teamcity.ring.sync.data.util.OrFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.WebApplicationException;

import jetbrains.buildServer.serverSide.BuildServerAdapter;
import jetbrains.buildServer.serverSide.BuildServerListenerEventDispatcher;
import jetbrains.buildServer.serverSide.ServerResponsibility;
import jetbrains.buildServer.util.Alarm;
import jetbrains.buildServer.util.filters.Filter;
import jetbrains.buildServer.util.filters.FilterUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Restriction is both a query restriction and a Filter over DataJSON, so the same set drives the
 * Hub request and the per-listener filtering of its result.
 */
public abstract class BaseRingDataFetcher<DataJSON, Listener, Restriction extends Filter<DataJSON>> implements Runnable {
    @NotNull private static final Logger LOG = RingConstants.LOG;

    @NotNull protected final RingSettings myRingSettings;
    @NotNull private final HubStatusProvider myHubStatusProvider;
    @NotNull private final ServerResponsibility myServerResponsibility;
    @NotNull private final String myDataDescription;
    /**
     * Wrappers are only ever appended by addListener; run iterates them on the Alarm's schedule.
     */
    @NotNull private final List<RingDataFetcherListenerWrapper> myListeners;

    protected BaseRingDataFetcher(@NotNull RingSettings ringSettings, @NotNull HubStatusProvider hubStatusProvider, @NotNull BuildServerListenerEventDispatcher dispatcher, @NotNull ServerResponsibility serverResponsibility, @NotNull String dataDescription) {
        myRingSettings = ringSettings;
        myHubStatusProvider = hubStatusProvider;
        myServerResponsibility = serverResponsibility;
        myDataDescription = dataDescription;
        myListeners = new ArrayList<RingDataFetcherListenerWrapper>();
        final Alarm alarm = new Alarm("Hub " + myDataDescription + " fetcher");
        dispatcher.addListener(new BuildServerAdapter() {
            @Override
            public void serverStartup() {
                // The first run has zero delay, and the period is converted from seconds to
                // milliseconds, so 60 seconds gives 60000 ms; the period is read once, at startup.
                alarm.addRepeatableRequest(BaseRingDataFetcher.this, 0L, InternalOptions.getSyncPeriodInSeconds() * 1000L);
            }

            @Override
            public void serverShutdown() {
                alarm.cancelAllRequests();
                alarm.dispose();
            }
        });
    }

    public void addListener(@NotNull Listener listener) {
        myListeners.add(new RingDataFetcherListenerWrapper(listener));
    }

    @Override
    public void run() {
        // Returns silently, without notifying anyone, when integration is off or this node may not
        // manage the server configuration.
        if (!myRingSettings.isRingIntegrationEnabled() || !myServerResponsibility.canManageServerConfig()) return;

        List<RingDataFetcherListenerWrapper> enabledListeners = getEnabledListeners();
        if (enabledListeners.isEmpty()) return;

        // A non-null error message means Hub is not usable now; it is logged only at debug level
        // and the next scheduled run tries again.
        String error = myHubStatusProvider.getHubStatus().getErrorMessage();
        if (error != null) {
            LOG.debug("Failed to fetch " + myDataDescription + " from Hub: " + error);
            return;
        }

        List<DataJSON> dataJSONs;
        try {
            dataJSONs = fetchData(enabledListeners);
        } catch (WebApplicationException e) {
            logError(RingUtil.buildWebApplicationErrorLogMessage("Failed to fetch " + myDataDescription + " from Hub", e), e);
            return;
        } catch (Exception e) {
            logError("Failed to fetch " + myDataDescription + " from Hub", e);
            return;
        }

        // Notifies the same snapshot of listeners that was used to build the query.
        for (RingDataFetcherListenerWrapper enabledListener : enabledListeners) {
            enabledListener.onDataFetched(dataJSONs);
        }
    }

    @NotNull
    private List<RingDataFetcherListenerWrapper> getEnabledListeners() {
        // A wrapper counts as enabled if its listener is enabled now or was enabled on the
        // previous run, so a newly disabled listener gets one more notification.
        return FilterUtil.filterAndCopy(myListeners, new ArrayList<RingDataFetcherListenerWrapper>(), new Filter<RingDataFetcherListenerWrapper>() {
            @Override
            public boolean accept(@NotNull RingDataFetcherListenerWrapper listener) {
                return listener.isEnabled();
            }
        });
    }

    @NotNull
    private List<DataJSON> fetchData(@NotNull List<RingDataFetcherListenerWrapper> enabledListeners) {
        // null restrictions means that some listener wants everything unrestricted
        Set<Restriction> restrictions = new HashSet<Restriction>();
        // Unions all listener restrictions; a single null from any listener makes the whole query
        // unrestricted.
        for (RingDataFetcherListenerWrapper enabledListener : enabledListeners) {
            Set<Restriction> listenerRestrictions = getRestrictions(enabledListener.getListener());
            if (listenerRestrictions == null) {
                restrictions = null;
                break;
            }
            restrictions.addAll(listenerRestrictions);
        }
        // For example, restrictions {a} and {b} fetch with {a, b}; only empty sets return an empty
        // list without calling Hub; any null passes null to doFetchData.
        return restrictions != null && restrictions.isEmpty() ? Collections.<DataJSON>emptyList() : doFetchData(restrictions);
    }

    @NotNull
    protected abstract List<DataJSON> doFetchData(@Nullable Set<Restriction> restrictions);

    private class RingDataFetcherListenerWrapper {
        @NotNull private final Listener myListener;

        /**
         * Records whether the listener was enabled when it was last notified.
         */
        private boolean myIsEnabled = false;

        private RingDataFetcherListenerWrapper(@NotNull Listener listener) {
            myListener = listener;
        }

        @NotNull
        private Listener getListener() {
            return myListener;
        }

        private boolean isEnabled() {
            return myIsEnabled || isListenerEnabled(myListener);
        }

        private void onDataFetched(@NotNull List<DataJSON> dataJSONs) {
            // A listener that became disabled is sent an empty list, then the flag is cleared so
            // it drops out of later runs.
            if (!isListenerEnabled(myListener)) {
                onDataFetchedInternal(Collections.<DataJSON>emptyList());
                myIsEnabled = false;
                return;
            }

            Filter<DataJSON> dataFilter = getDataFilter(myListener);
            // getRestrictions is asked again here; the listener receives only items accepted by at
            // least one of its restrictions, or the full list when it returns null.
            onDataFetchedInternal(dataFilter == null ? dataJSONs : filterData(dataJSONs, dataFilter));
            myIsEnabled = true;
        }

        @Nullable
        private Filter<DataJSON> getDataFilter(@NotNull Listener listener) {
            Set<Restriction> restrictions = getRestrictions(listener);
            return restrictions == null ? null : new OrFilter<DataJSON>(restrictions);
        }

        /**
         * Exceptions from one listener are logged and swallowed so the remaining listeners are
         * still notified.
         */
        private void onDataFetchedInternal(@NotNull List<DataJSON> dataJSONs) {
            try {
                notifyDataFetched(myListener, dataJSONs);
            } catch (Exception e) {
                logError("Hub " + myDataDescription + " fetcher listener (" + myListener.getClass().getName() + ") threw an exception", e);
            }
        }

        @NotNull
        private List<DataJSON> filterData(@NotNull List<DataJSON> dataJSONs, @NotNull Filter<DataJSON> filter) {
            return FilterUtil.filterAndCopy(dataJSONs, new ArrayList<DataJSON>(), filter);
        }
    }

    private static void logError(@NotNull String prefixMessage, @NotNull Exception e) {
        // The warning carries only the exception's string form; the stack trace is logged at debug
        // level.
        String message = prefixMessage + ": " + e;
        LOG.warn(message);
        LOG.debug(message, e);
    }

    protected abstract boolean isListenerEnabled(@NotNull Listener listener);

    @Nullable
    protected abstract Set<Restriction> getRestrictions(@NotNull Listener listener);

    protected abstract void notifyDataFetched(@NotNull Listener listener, @NotNull List<DataJSON> data);
}
