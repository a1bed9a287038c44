/*
 * Holds shared constants: the log category names and loggers, the display and placeholder strings
 * for a Hub id, and the plugin property keys under which Hub ids are stored on property holders.
 * AUTH_LOG is taken from Loggers.AUTH rather than built here from AUTH_LOG_CATEGORY.
 */
package com.jetbrains.teamcity.ring;

import com.intellij.openapi.diagnostic.Logger;

import jetbrains.buildServer.log.Loggers;
import jetbrains.buildServer.users.PluginPropertyKey;
import jetbrains.buildServer.users.PropertyKey;

import org.jetbrains.annotations.NotNull;

public interface RingConstants {

  @NotNull
  String LOG_CATEGORY = "jetbrains.buildServer.HUB";

  @NotNull
  Logger LOG = Logger.getInstance(LOG_CATEGORY);

  @NotNull
  String AUTH_LOG_CATEGORY = "jetbrains.buildServer.AUTH";
  @NotNull
  Logger AUTH_LOG = Loggers.AUTH;

  @NotNull
  String RING_PROPERTY_PLUGIN_TYPE = "auth";

  @NotNull
  String RING_PROPERTY_PLUGIN_NAME = "jetbrains.ring";

  @NotNull
  String RING_ID_DISPLAY_NAME = "Hub ID";
  @NotNull
  String RING_ID_PLACE_HOLDER = "<Undefined>";

  @NotNull
  String RING_ID_KEY = "id";

  /**
   * The three keys share the plugin type and name above and differ only in their last part.
   * ExportUtil reads RING_ID_PROPERTY to decide whether a holder still needs exporting.
   */
  @NotNull
  PropertyKey RING_ID_PROPERTY = new PluginPropertyKey(RING_PROPERTY_PLUGIN_TYPE, RING_PROPERTY_PLUGIN_NAME, RING_ID_KEY);

  @NotNull
  PropertyKey MAIN_RING_ID_PROPERTY = new PluginPropertyKey(RING_PROPERTY_PLUGIN_TYPE, RING_PROPERTY_PLUGIN_NAME, "main-id");
  @NotNull
  PropertyKey RING_HUB_SERVER_ID_PROPERTY = new PluginPropertyKey(RING_PROPERTY_PLUGIN_TYPE, RING_PROPERTY_PLUGIN_NAME, "hub-server-id");

  @NotNull
  String LAST_CORE_RING_OPTION_ORDER_ID = "cors.option";

  @NotNull
  String LAST_CORE_USER_EXPORT_DETAILS_PROVIDER_FACTORY_ORDER_ID = "ntdomain";
}
