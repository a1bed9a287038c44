/*
 * Extends RingSettings with setters, each declaring IOException, and with the getters for filters,
 * match policy, export pack size, client timeout, credentials and request validation that the
 * sync, export and auth code reads.
 */
package com.jetbrains.teamcity.ring;

import com.jetbrains.teamcity.ring.web.auth.InvalidConfigurationException;

import java.io.IOException;
import java.util.Map;

import jetbrains.buildServer.configuration.ChangeListener;
import jetbrains.jetpass.client.resource.RequestValidator;

import org.jetbrains.annotations.NotNull;

public interface RingSettingsEx extends RingSettings {
  /**
   * Besides IOException, a base URL can be rejected with InvalidConfigurationException.
   */
  void setBaseUrl(@NotNull String baseUrl) throws InvalidConfigurationException, IOException;

  void setOptions(@NotNull Map<String, Boolean> options) throws IOException;

  void setServiceCredentials(@NotNull RingId id, @NotNull String secret) throws IOException;

  void forgetServiceCredentials() throws IOException;

  void setUsersFilters(@NotNull String userFilter, @NotNull String userGroupFilter) throws IOException;

  void setSyncOptions(boolean syncUsers,
                      boolean createUsers,
                      boolean deleteUsers,
                      boolean syncGroups,
                      boolean createGroups,
                      boolean deleteGroups,
                      boolean assignUsers,
                      boolean deassignUsers,
                      boolean addSubgroups,
                      boolean removeSubgroups) throws IOException;

  void registerPropertiesFileListener(@NotNull ChangeListener changeListener);

  @NotNull
  String describeSettings();

  @NotNull
  UserMatchPolicy getUserMatchPolicy();

  @NotNull
  String getLoginPageLinkText();

  /**
   * TeamCityToRingExporter sends users in packs of this size; 0 or less sends them all in one
   * request.
   */
  int getUsersExportPackSize();

  @NotNull
  String getHubBaseUrl();

  int getHubClientTimeoutMillis();

  @NotNull
  String getServiceSecret();

  @NotNull
  RequestValidator getRequestValidator();

  @NotNull
  String getUsersFilter();

  /**
   * RingFetcher treats a blank groups filter as no query at all.
   */
  @NotNull
  String getGroupsFilter();

  /**
   * RingFetcher maps each policy to a username: username takes the Hub login, ldapUsername the
   * LDAP user id, verifiedEmail the verified email.
   */
  enum UserMatchPolicy {
    username, ldapUsername, verifiedEmail
  }
}
