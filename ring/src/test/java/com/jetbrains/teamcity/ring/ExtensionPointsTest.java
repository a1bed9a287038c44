/*
 * Exercises the plugin's extension points on one running server started by StandIns, with option
 * ext.a set to false and no auth config. It covers resource fetching per listener restrictions,
 * the project maps built from that result, option and exporter-factory ordering by
 * PositionConstraint, extra scopes in the login redirect, which accounts client each kind of
 * caller gets, and SyncExecutor keeping only the newest queued task. Two helpers build extension
 * objects as dynamic proxies and tell whom a client acts as. All tests share the server, so
 * whatever one registers stays registered for the others.
 */
package com.jetbrains.teamcity.ring;

import com.jetbrains.teamcity.ring.options.RingOption;
import com.jetbrains.teamcity.ring.options.RingOptionDescriptor;
import com.jetbrains.teamcity.ring.options.RingOptionsManager;
import com.jetbrains.teamcity.ring.sync.data.resources.ResourceRestriction;
import com.jetbrains.teamcity.ring.sync.data.resources.RingResourcesFetcher;
import com.jetbrains.teamcity.ring.sync.data.resources.RingResourcesFetcherImpl;
import com.jetbrains.teamcity.ring.sync.data.resources.RingResourcesFetcherListener;
import com.jetbrains.teamcity.ring.sync.data.util.ProjectMap;
import com.jetbrains.teamcity.ring.sync.data.util.ResourceId;
import com.jetbrains.teamcity.ring.sync.data.util.SyncExecutor;
import com.jetbrains.teamcity.ring.sync.data.util.TCProjectMap;
import com.jetbrains.teamcity.ring.web.auth.CodeFlowScopeProviderRegistry;
import com.jetbrains.teamcity.ring.web.settings.export.UserDetailsExporterFactory;
import com.jetbrains.teamcity.ring.web.settings.export.UserDetailsExporterFactoryRegistry;
import com.jetbrains.teamcity.ring.web.settings.export.UserDetailsExporterFactoryRegistryEx;
import com.jetbrains.teamcity.ring.web.settings.export.UserDetailsExporterFactoryWrapper;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jetbrains.buildServer.serverSide.ProjectManager;
import jetbrains.buildServer.web.openapi.PositionConstraint;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;
import jetbrains.jetpass.client.oauth2.OAuth2Client;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.hub.HubData;

import static org.junit.jupiter.api.Assertions.*;

public class ExtensionPointsTest {
  private static StandIns ourStandIns;

  @BeforeAll
  static void start() throws Exception {
    // Sets ext.a to false; the options test expects that stored value instead of the default.
    ourStandIns = StandIns.start("ext.a=false\n", null);
  }

  @AfterAll
  static void stop() throws Exception {
    ourStandIns.close();
  }

  @Test
  void resourcesListenersGetTheirOwnResourcesAndProjectMapsMapThem() {
    // Three Hub resources: one of this server's project type and service, one of the same type for
    // another service, and one of type Other for a tracker service.
    hubResource("tc-a", "teamcity-project", "ProjectA", StandIns.SERVICE_ID, "project-backend");
    hubResource("tc-other", "teamcity-project", "ProjectX", "build2-service", "project-web");
    hubResource("other", "Other", "BE", "tracker-service", "project-backend");
    AtomicBoolean enabled = new AtomicBoolean(true);
    AtomicReference<Collection<ResourceJSON>> fetched = new AtomicReference<>();
    AtomicReference<Collection<ResourceJSON>> others = new AtomicReference<>();
    RingResourcesFetcher registry = ourStandIns.bean(RingResourcesFetcher.class);
    // This listener asks only for type Other, stores what it gets and then throws. The test still
    // expects the second listener's data, so a throwing listener must not stop the run before
    // reaching the others.
    registry.addListener(new RingResourcesFetcherListener() {
      @Override
      public boolean isEnabled() {
        return true;
      }

      @NotNull
      @Override
      public Set<ResourceRestriction> getResourceRestrictions() {
        return Collections.singleton(new ResourceRestriction("Other", null));
      }

      @Override
      public void onResourcesFetched(@NotNull Collection<ResourceJSON> resources) {
        others.set(resources);
        throw new IllegalStateException("a failing listener");
      }
    });
    registry.addListener(new RingResourcesFetcherListener() {
      @Override
      public boolean isEnabled() {
        return enabled.get();
      }

      @NotNull
      @Override
      public Set<ResourceRestriction> getResourceRestrictions() {
        // The upper-cased service id must still match tc-a, whose service is given in lower case,
        // so matching of the service id ignores case.
        return new HashSet<>(Arrays.asList(new ResourceRestriction("teamcity-project", RingId.createFrom(StandIns.SERVICE_ID.toUpperCase())),
                                           new ResourceRestriction("TrackerProject", null)));
      }

      @Override
      public void onResourcesFetched(@NotNull Collection<ResourceJSON> resources) {
        fetched.set(resources);
      }
    });
    RingResourcesFetcherImpl fetcher = ourStandIns.bean(RingResourcesFetcherImpl.class);
    fetcher.run();
    Set<String> ids = new HashSet<>();
    for (ResourceJSON resource : fetched.get()) ids.add(resource.getId());
    // tc-a has the right type and service, tc-other belongs to another service, and
    // resource-tracker-backend is a TrackerProject resource already in the Hub data.
    assertEquals(new HashSet<>(Arrays.asList("tc-a", "resource-tracker-backend")), ids);
    assertEquals("other", others.get().iterator().next().getId());

    RingId tracker = RingId.createFrom("tracker-service");
    // The tracker's key "be" maps to ProjectA through the Hub project that the fetched resources
    // share.
    assertEquals(Arrays.asList("ProjectA"), new TCProjectMap(fetched.get(), "TrackerProject").mapProjectKey(tracker, "be"));
    ProjectMap map = new ProjectMap(fetched.get(), "teamcity-project", "TrackerProject");
    // The reverse direction: ProjectA_Backend of this service maps to the tracker resource with
    // key BE.
    assertEquals(Arrays.asList(new ResourceId(tracker, "BE")),
                 new ArrayList<>(map.mapProjectResource(RingId.createFrom(StandIns.SERVICE_ID),
                                                        ourStandIns.bean(ProjectManager.class).findProjectByExternalId("ProjectA_Backend"))));

    enabled.set(false);
    fetcher.run();
    // A disabled listener is still notified, with an empty collection, rather than being left with
    // the earlier data.
    assertEquals(Collections.emptyList(), new ArrayList<>(fetched.get()));
  }

  @Test
  void optionsReadStoredValueOrDefaultInPositionOrder() {
    RingOptionsManager manager = ourStandIns.bean(RingOptionsManager.class);
    // ext.b is registered first with no constraint and ext.a second with first(). The expected
    // list shows the constraint beating registration order, with ext.a reading its stored false
    // and ext.b falling back to the proxy's true.
    manager.registerRingOption(positioned(RingOptionDescriptor.class, "ext.b", null));
    manager.registerRingOption(positioned(RingOptionDescriptor.class, "ext.a", PositionConstraint.first()));
    List<String> options = new ArrayList<>();
    for (RingOption option : manager.getOptions().getOptions()) options.add(option.getDescriptor().getKey() + "=" + option.isEnabled());
    assertEquals(Arrays.asList("ext.a=false", "ext.b=true"), options);
  }

  @Test
  void registeredScopeIsInLoginFlow() throws Exception {
    ourStandIns.bean(CodeFlowScopeProviderRegistry.class).registerScopeProvider(() -> Arrays.asList("ext-scope"));
    // force=true on the login path is expected to make RingSsoAuthScheme redirect to Hub; location
    // is the redirect target.
    String location = ourStandIns.browser().get(ourStandIns.host.getUrl() + "/hubPlugin/login.html?force=true").location;
    // The decoded query must list the extra scope after hub-service and the service id, followed
    // by another parameter.
    assertTrue(URLDecoder.decode(location, "UTF-8").contains("scope=hub-service " + StandIns.SERVICE_ID + " ext-scope&"), location);
  }

  @Test
  void exporterFactoriesComeBackInPositionOrder() {
    UserDetailsExporterFactoryRegistry registry = ourStandIns.bean(UserDetailsExporterFactoryRegistry.class);
    registry.register(positioned(UserDetailsExporterFactory.class, "f1", null));
    // The same ordering rule as for the options: f2 with first() comes before f1 even though it
    // was registered later, and getOrderId returns the proxy's id.
    registry.register(positioned(UserDetailsExporterFactory.class, "f2", PositionConstraint.first()));
    List<String> ids = new ArrayList<>();
    for (UserDetailsExporterFactoryWrapper wrapper : ((UserDetailsExporterFactoryRegistryEx)registry).getAllFactoryWrappers()) ids.add(wrapper.getFactory().getOrderId());
    assertEquals(Arrays.asList("f2", "f1"), ids);
  }

  @Test
  void accountsClientForServiceTokenGuestSuperUserAndUser() {
    RingAccountsClientProvider provider = ourStandIns.bean(RingAccountsClientProvider.class);
    OAuth2Client oauth = ourStandIns.bean(RingSettingsEx.class).getHubClient().getOAuthClient();
    // Expected clients: no argument gives the service client and a user's token gives a client
    // acting as that Hub user. The guest user gets a guest client, the super user gets the service
    // client, and the local alice account gets none.
    assertEquals("service", caller(provider.getAccountsClient()));
    assertEquals("user-alice", caller(provider.getAccountsClient(oauth.resourceOwnerFlow().clientId(StandIns.SERVICE_ID).clientSecret(StandIns.SERVICE_SECRET)
                                                                   .username("alice").password("alice").build().getToken())));
    assertEquals("guest", caller(provider.getAccountsClient(ourStandIns.users().getGuestUser())));
    assertEquals("service", caller(provider.getAccountsClient(ourStandIns.users().getSuperUser())));
    assertNull(provider.getAccountsClient(ourStandIns.users().findUserAccount(null, "alice")));
  }

  @Test
  void syncExecutorRunsOnlyNewestTaskQueuedWhileBusy() throws Exception {
    // The first task keeps the executor busy until release is counted down. The three tasks queued
    // meanwhile must collapse to the last one, so only 3 is recorded.
    SyncExecutor executor = new SyncExecutor("test sync");
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
    executor.execute(() -> {
      started.countDown();
      try {
        release.await();
      } catch (InterruptedException ignored) {
      }
    });
    // Waiting on started makes sure the executor is busy before anything is queued; without it,
    // task 1 could run before tasks 2 and 3 are queued.
    started.await();
    for (int i = 1; i <= 3; i++) {
      int n = i;
      executor.execute(() -> ran.add(n));
    }
    release.countDown();
    // shutdown still lets the kept task run, and awaitTermination bounds the wait at ten seconds.
    executor.shutdown();
    assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
    assertEquals(Arrays.asList(3), ran);
  }

  /**
   * Adds the resource directly to Hub's data, where it stays for every later test.
   */
  private static void hubResource(@NotNull String id, @NotNull String type, @NotNull String key, @NotNull String service, @NotNull String project) {
    HubData.Resource resource = new HubData.Resource();
    resource.id = id;
    resource.type = type;
    resource.key = key;
    resource.service = service;
    resource.project = project;
    ourStandIns.hub.getData().resources.add(resource);
  }

  /** A descriptor or factory as another plugin registers it: every String getter answers the id, the default value is true. */
  @SuppressWarnings("unchecked")
  @NotNull
  private static <T> T positioned(@NotNull Class<T> type, @NotNull String id, @Nullable PositionConstraint constraint) {
    // getConstraint returns the given constraint, any method returning boolean gets TRUE, and
    // every other method gets id. A method with any other return type would fail with
    // ClassCastException.
    return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) ->
      method.getName().equals("getConstraint") ? constraint : method.getReturnType() == boolean.class ? Boolean.TRUE : id);
  }

  /** "service" for the service's client, else the id of the Hub user the client acts as. */
  @Nullable
  private static String caller(@NotNull BaseAccountsClient client) {
    // A client that passes the service credentials check counts as the service; otherwise the
    // client is asked for the Hub user "me", and a null user gives null.
    if (client.checkServiceCredentials().getStatus() == ServiceCredentialsValidationResult.Status.OK) return "service";
    UserJSON me = client.getUserClient().getUser("me", null);
    return me == null ? null : me.getId();
  }
}
