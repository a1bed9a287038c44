/*
 * Stateless static helpers for the integration. They build a HubClient with one timeout for both
 * connect and read, optionally over an SSL context made from a trust store. They also read a force
 * flag from a property map, check global or per-project permissions, format a log line from a
 * failed web response, and turn an item's alias ids into RingId values. Every null @NotNull
 * argument or return value is routed to reportNull, which throws.
 */
package com.jetbrains.teamcity.ring;

import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import jetbrains.buildServer.serverSide.SProject;
import jetbrains.buildServer.serverSide.auth.AuthorityHolder;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.users.PropertyHolder;
import jetbrains.buildServer.users.User;
import jetbrains.buildServer.util.ssl.SSLContextUtil;
import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.client.hub.HubClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingUtil {

  @NotNull
  public static final String FORCE_PROPERTY = "force";
  /**
   * Result of isHttpAuthForced when the key is absent.
   */
  public static final boolean DEFAULT_FORCE = true;

  /**
   * One minute, in the millisecond unit both createHubClient overloads take.
   */
  public static final int DEFAULT_TIMEOUT_MILLIS = 60000;


  /**
   * Create Hub client
   *
   * @param baseUrl hub url
   * @return hub client
   * @deprecated replaced by {@link #createHubClient(String, int, KeyStore)} with SSL support
   */
  @Deprecated
  @NotNull
  public static HubClient createHubClient(@NotNull String baseUrl, int timeoutMillis) {
    if (baseUrl == null) {
      reportNull(0);
    }
    // The same value sets both connect and read timeouts. This builder gets no custom SSL context.
    final HubClient hubClient = HubClient.builder()
                                         .baseUrl(baseUrl)
                                         .connectTimeout(timeoutMillis)
                                         .readTimeout(timeoutMillis)
                                         .build();
    if (hubClient == null) {
      reportNull(1);
    }

    return hubClient;
  }

  @NotNull
  public static HubClient createHubClient(@NotNull String baseUrl, int timeoutMillis, final @Nullable KeyStore trustStore) {
    if (baseUrl == null) {
      reportNull(2);
    }
    // trustStore is passed to SSLContextUtil as given, null included, and the resulting context
    // goes into the JAX-RS ClientBuilder behind the client.
    final HubClient hubClient = HubClient.builder(ClientBuilder.newBuilder().sslContext(SSLContextUtil.createUserSSLContext(trustStore)))
                                         .baseUrl(baseUrl)
                                         .connectTimeout(timeoutMillis)
                                         .readTimeout(timeoutMillis)
                                         .build();
    if (hubClient == null) {
      reportNull(3);
    }

    return hubClient;
  }

  /**
   * An absent key yields true. A present value goes through Boolean.parseBoolean, so only "true"
   * in any case gives true, while "yes" or "" give false.
   */
  public static boolean isHttpAuthForced(@NotNull Map<String, String> properties) {
    if (properties == null) {
      reportNull(4);
    }
    String force = properties.get(FORCE_PROPERTY);
    return force == null ? DEFAULT_FORCE : Boolean.parseBoolean(force);
  }

  /**
   * Needs the server-wide CHANGE_SERVER_SETTINGS permission.
   */
  public static boolean canChangeRingSettings(@NotNull AuthorityHolder authorityHolder) {
    if (authorityHolder == null) {
      reportNull(5);
    }
    return authorityHolder.isPermissionGrantedGlobally(Permission.CHANGE_SERVER_SETTINGS);
  }

  /**
   * Needs EDIT_PROJECT granted for this project's id, not globally.
   */
  public static boolean canChangeProjectRingSettings(@NotNull SProject project, @NotNull AuthorityHolder authorityHolder) {
    if (project == null) {
      reportNull(6);
    }
    if (authorityHolder == null) {
      reportNull(7);
    }
    return authorityHolder.isPermissionGrantedForProject(project.getProjectId(), Permission.EDIT_PROJECT);
  }

  @NotNull
  public static String buildWebApplicationErrorLogMessage(@NotNull final String messagePrefix, @NotNull final WebApplicationException e) {
    if (messagePrefix == null) {
      reportNull(8);
    }
    if (e == null) {
      reportNull(9);
    }
    final Response response = e.getResponse();
    final Response.StatusType statusInfo = response.getStatusInfo();
    String detailedMessage = messagePrefix +
                             e + ". Response: " + statusInfo.getStatusCode() + " " + statusInfo.getReasonPhrase() + ". Details: " +
                             response.readEntity(String.class);
    if (detailedMessage == null) {
      reportNull(10);
    }

    return detailedMessage;
  }


  @NotNull
  public static Set<RingId> getAliasIds(@NotNull final IdItem item) {
    if (item == null) {
      reportNull(11);
    }
    final Iterable<String> aliasIds = item.getAliasIds();
    if (aliasIds == null) {
      // Collections.emptySet() is immutable, unlike the HashSet from the other branch, so callers
      // must not add to the result.
      final Set<RingId> set = Collections.emptySet();
      if (set == null) {
        reportNull(12);
      }
      return set;
    }
    final RingId id = RingId.createFrom(item);
    final Set<RingId> ids = new HashSet<RingId>();
    for (String aliasId : aliasIds) {
      final RingId ringId = RingId.createFrom(aliasId, id);
      if (ringId != null) {
        ids.add(ringId);
      }
    }
    if (ids == null) {
      reportNull(13);
    }
    return ids;
  }

  /**
   * A null server id accepts any holder. Otherwise the stored property is compared ignoring case,
   * so "ABC" matches "abc", and a holder without the property never matches.
   */
  public static boolean isFromTheHub(@NotNull final PropertyHolder propertyHolder, @Nullable String hubServerId) {
    if (propertyHolder == null) {
      reportNull(14);
    }
    return hubServerId == null ||
           hubServerId.equalsIgnoreCase(propertyHolder.getPropertyValue(RingConstants.RING_HUB_SERVER_ID_PROPERTY));

  }

  public static boolean isGuestUser(@NotNull final User user) {
    if (user == null) {
      reportNull(15);
    }
    // id of the built-in guest user
    return user.getId() == -1000L;
  }

  public static boolean isSuperUser(@NotNull final User user) {
    if (user == null) {
      reportNull(16);
    }
    // id of the built-in super user
    return user.getId() == -42L;
  }

  private static void reportNull(int code) {
    String format;
    switch (code) {
      case 1:
      case 3:
      case 10:
      case 12:
      case 13:
        format = "@NotNull method %s.%s must not return null";
        break;
      default:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    Object[] args;
    switch (code) {
      case 1:
      case 3:
      case 10:
      case 12:
      case 13:
        args = new Object[2];
        break;
      default:
        args = new Object[3];
        break;
    }
    switch (code) {
      case 1:
      case 3:
      case 10:
      case 12:
      case 13:
        args[0] = "com/jetbrains/teamcity/ring/RingUtil";
        break;
      case 4:
        args[0] = "properties";
        break;
      case 5:
      case 7:
        args[0] = "authorityHolder";
        break;
      case 6:
        args[0] = "project";
        break;
      case 8:
        args[0] = "messagePrefix";
        break;
      case 9:
        args[0] = "e";
        break;
      case 11:
        args[0] = "item";
        break;
      case 14:
        args[0] = "propertyHolder";
        break;
      case 15:
      case 16:
        args[0] = "user";
        break;
      default:
        args[0] = "baseUrl";
        break;
    }
    switch (code) {
      case 1:
      case 3:
        args[1] = "createHubClient";
        break;
      case 10:
        args[1] = "buildWebApplicationErrorLogMessage";
        break;
      case 12:
      case 13:
        args[1] = "getAliasIds";
        break;
      default:
        args[1] = "com/jetbrains/teamcity/ring/RingUtil";
        break;
    }
    // Return-value codes leave the third slot empty because their format takes two values.
    switch (code) {
      case 1:
      case 3:
      case 10:
      case 12:
      case 13:
        break;
      case 4:
        args[2] = "isHttpAuthForced";
        break;
      case 5:
        args[2] = "canChangeRingSettings";
        break;
      case 6:
      case 7:
        args[2] = "canChangeProjectRingSettings";
        break;
      case 8:
      case 9:
        args[2] = "buildWebApplicationErrorLogMessage";
        break;
      case 11:
        args[2] = "getAliasIds";
        break;
      case 14:
        args[2] = "isFromTheHub";
        break;
      case 15:
        args[2] = "isGuestUser";
        break;
      case 16:
        args[2] = "isSuperUser";
        break;
      default:
        args[2] = "createHubClient";
        break;
    }
    String message = String.format(format, args);
    switch (code) {
      case 1:
      case 3:
      case 10:
      case 12:
      case 13:
        throw new IllegalStateException(message);
      default:
        throw new IllegalArgumentException(message);
    }
  }
}
